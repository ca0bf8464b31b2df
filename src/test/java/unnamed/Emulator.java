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

    /**
     * The MIDlet starts once per JVM. After it exits, later calls return without starting it
     * again.
     */
    private static boolean started;

    private Emulator() {
    }

    public static synchronized MainCanvas start() {
        if (!started) {
            // The system class loader lets the tests and the MIDlet share the same classes and
            // statics, such as MainCanvas.getInstance(). RMS in memory keeps settings from
            // surviving the JVM.
            Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                "--propertiesjad", "src/main/jad/TalraRio.jad", "TalraRio.TalraRio_2"});
            started = true;
        }
        return MainCanvas.getInstance();
    }

    /** Starts the MIDlet and waits for its book to load. */
    public static MainCanvas startLoaded() {
        MainCanvas canvas = start();
        // waitFor gives up without an error after about 10 seconds, so callers check the condition
        // themselves afterwards.
        waitFor(new Condition() {
            public boolean holds() {
                return BookReader.isLoaded();
            }
        });
        return canvas;
    }

    /** Starts the MIDlet, waits for the book, and dismisses the splash to the root menu. */
    public static MainCanvas startAtMenu() {
        MainCanvas canvas = startLoaded();
        // Only the first start shows the splash; later calls find the menu or whatever screen the
        // last test left.
        if (canvas.currentScreen instanceof SplashScreen) {
            paint();
            press(Canvas.FIRE);
        }
        paint();
        return canvas;
    }

    /** Presses the key of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE) and repaints. */
    public static void press(final int gameAction) {
        final MainCanvas canvas = MainCanvas.getInstance();
        onEventThread(new Runnable() {
            public void run() {
                // Press and release run in one event-thread task, so no paint falls between them.
                canvas.keyPressed(canvas.getKeyCode(gameAction));
                canvas.keyReleased(canvas.getKeyCode(gameAction));
            }
        });
        paint();
    }

    /** Fires a command of the canvas as the soft keys do, and repaints. */
    public static void command(final javax.microedition.lcdui.Command command) {
        onEventThread(new Runnable() {
            public void run() {
                MainCanvas.getInstance().commandAction(command, MainCanvas.getInstance());
            }
        });
        paint();
    }

    /**
     * Paints the canvas as the display does, until a screen other than the loading screen is
     * shown, and returns the image.
     */
    public static Image paint() {
        final MainCanvas canvas = MainCanvas.getInstance();
        final Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        onEventThread(new Runnable() {
            public void run() {
                Graphics g = image.getGraphics();
                // The first paints may show the loading screen, so paint repeats up to 20 times
                // until another screen is current.
                for (int i = 0; i < 20; i++) {
                    canvas.paint(g);
                    if (!(canvas.currentScreen instanceof LoadingScreen) && canvas.currentScreen != null) break;
                }
            }
        });
        return image;
    }

    /** Runs on the emulator's event thread, where it also paints, so the two never overlap. */
    private static void onEventThread(final Runnable task) {
        final Throwable[] failure = new Throwable[1];
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    failure[0] = t;
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            // Waits at most 30 seconds. Once it is reached, a failure from the event thread is
            // rethrown on the test's thread so its assertion errors fail the test.
            done.await(30, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        if (failure[0] instanceof RuntimeException) throw (RuntimeException) failure[0];
        if (failure[0] instanceof Error) throw (Error) failure[0];
    }

    public static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    public interface Condition {
        boolean holds();
    }

    /**
     * Polls every 50 ms up to 200 times, about 10 seconds. It returns early when the condition
     * holds or the thread is interrupted, and reports neither.
     */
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
