/*
 * Drives the app from launch. The splash is painted twice, then FIRE moves to the root menu, which
 * is read by reflection from the canvas's private menuItems array. The test then sleeps 8.5
 * seconds to check that the menu is still current after the splash timeout.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashGivesWayToRootMenuThatOutlastsTheSplashTimeout() throws Exception {
        MainCanvas canvas = Emulator.start();
        assertTrue(canvas.currentScreen instanceof SplashScreen);
        // the display repaints the splash more than once before a key comes
        Emulator.paint();
        Emulator.paint();
        Emulator.press(Canvas.FIRE);
        Field f = MainCanvas.class.getDeclaredField("menuItems");
        f.setAccessible(true);
        Screen root = ((MenuItem[]) f.get(canvas))[0];
        assertSame(root, canvas.currentScreen);
        // A blank screen gives exactly one colour, so more than one shows that something was
        // drawn.
        assertTrue("the menu paints", colours(Emulator.paint()) > 1);
        Thread.sleep(8500);
        assertSame(root, canvas.currentScreen);
        assertSame(canvas, Emulator.current());
    }

    /**
     * Reads every pixel with scanlength equal to the width so rows pack contiguously, then counts
     * the distinct ARGB values; a 2x2 image with one red pixel gives 2.
     */
    static int colours(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        java.util.HashSet<Integer> seen = new java.util.HashSet<Integer>();
        for (int c : rgb) seen.add(c);
        return seen.size();
    }
}
