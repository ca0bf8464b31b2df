/*
 * Shows a full-screen splash. The constructor loads an image resource and makes this canvas
 * current, and paint fills the screen black and centres the image.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas {

    private Image splash;

    public SplashCanvas( final Display display ) {

        try {
            splash = Image.createImage("/TalraRio/TalraRio.png");
        }catch( java.lang.Throwable e ) {System.out.println(e.toString()); return;}
        display.setCurrent( this );
    }

    public final void paint(final Graphics g ) {
        this.setFullScreenMode( true );
        final int height = this.getHeight();
        final int width = this.getWidth();
        g.setColor(0x000000);
        g.fillRect(0,0,width,height );
        g.drawImage( splash, width/2, height/2, Graphics.VCENTER|Graphics.HCENTER );
    }

}
