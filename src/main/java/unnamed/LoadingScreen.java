/*
 * Shows an animated Loading message in the saved page and text colours until BookReader reports
 * the book is loaded, then stops itself.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class LoadingScreen implements Screen{ 

    private MainCanvas display;
    private AppSettings settings = AppSettings.getInstance();
    private int pageColor, textColor; 
    private int h,w;
    private Font font;
    private int ticks;
    private StringBuffer dots;
    private BookReader reader;
    
    public LoadingScreen(BookReader reader, int screenId){
        display = MainCanvas.getInstance();
        pageColor = settings.getInt("PAGECOLOR");        
        textColor = settings.getInt("TEXTCOLOR");
        font = settings.getFont();
        h = display.getHeight();
        w = display.getWidth();
        ticks = 0;
        this.reader = reader;
        dots = new StringBuffer(20);
        dots.append("Loading");
    }
    
    
    /**
     * Implements the state behaviour of this screen
     */
    public final void render(Graphics graphics){
        // Every frame after the first sleeps one second inside render, which paces the animation
        // on the painting thread.
        if (ticks > 0){try {Thread.sleep(1000L);} catch (InterruptedException e) {e.printStackTrace();}}
        
        if (BookReader.isLoaded()){
            display.stop();
            display.repaint();
            return;            
        }
            
        graphics.setColor(pageColor);        
        graphics.fillRect(0,0,w,h);
        dots.append('.');        
        String disp = dots.toString();
        graphics.setColor(textColor);
        graphics.drawString(disp,w/2,h/2,Graphics.TOP|Graphics.HCENTER);
        // A dot is added each frame. After the twelfth dot the length is 19, which exceeds 18, so
        // the text is cut back to Loading with one dot and the next frame shows two.
        if (font.stringWidth(disp) > (w - 10 ) || dots.length() > 18)
            dots.setLength(8);
        ticks++;
        // Requesting a repaint schedules the next frame, which keeps the loop running until
        // loading completes.
        display.repaint();                        
    }
    
    public final void onKey(int k){
    }
    
    public final void onCommand(Command c){}
    
}
