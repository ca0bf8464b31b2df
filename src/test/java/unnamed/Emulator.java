package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet once per JVM through MicroEmulator's headless start, with
 * the shipped JAD, and drives the running MainCanvas with real key codes.
 */
public final class Emulator {

    private static boolean started;

    private Emulator() {
    }

    public static synchronized MainCanvas start() {
        if (!started) {
            Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                "--propertiesjad", "src/main/jad/TalraRio.jad", "TalraRio.TalraRio_2"});
            started = true;
        }
        return MainCanvas.getInstance();
    }

    /** Starts the MIDlet, waits for the book, and dismisses the splash to the root menu. */
    public static MainCanvas startAtMenu() {
        MainCanvas canvas = start();
        waitFor(new Condition() {
            public boolean holds() {
                return BookReader.isLoaded();
            }
        });
        if (canvas.currentScreen instanceof SplashScreen) {
            paint();
            press(Canvas.FIRE);
        }
        paint();
        return canvas;
    }

    /** Presses the key of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE) and repaints. */
    public static void press(int gameAction) {
        MainCanvas canvas = MainCanvas.getInstance();
        canvas.keyPressed(canvas.getKeyCode(gameAction));
        canvas.keyReleased(canvas.getKeyCode(gameAction));
        paint();
    }

    /** Paints the canvas as the display would, until a screen is shown, and returns the image. */
    public static Image paint() {
        Image image = Image.createImage(MainCanvas.getInstance().getWidth(), MainCanvas.getInstance().getHeight());
        Graphics g = image.getGraphics();
        for (int i = 0; i < 20; i++) {
            // repaint() makes the emulator's event thread paint too: let it finish first, so the
            // two never open a screen (pop the stack) at once
            MainCanvas.getInstance().serviceRepaints();
            MainCanvas.getInstance().paint(g);
            if (!(MainCanvas.getInstance().currentScreen instanceof LoadingScreen)
                && MainCanvas.getInstance().currentScreen != null) break;
        }
        return image;
    }

    public static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitFor(Condition c) {
        for (int i = 0; i < 200 && !c.holds(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
