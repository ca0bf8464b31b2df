package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashGivesWayToRootMenu() {
        MainCanvas canvas = Emulator.start();
        assertTrue(canvas.currentScreen instanceof SplashScreen);
        Emulator.paint();
        Emulator.press(Canvas.FIRE);
        assertTrue(canvas.currentScreen instanceof MenuItem);
    }
}
