/*
 * Runs the application's single full-screen canvas as a stack-driven screen switcher. init stores
 * the display, book session and app, and then start builds the menu tree, shows a splash screen
 * with index 0 left on the stack, and makes the canvas current. Whenever currentScreen is null,
 * the next paint pops one stack entry and opens it, either as a menu item or as a screen built by
 * id; an empty stack or a null result exits the app. Key and command events go to the current
 * screen and then trigger a repaint, so clearing currentScreen and pushing an entry gets the next
 * screen opened.
 */
package unnamed;

import TalraRio.TalraRio_2;

import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends Canvas implements CommandListener {

    /**
     * Shared instance returned by getInstance; init must be called on it before start, since start
     * uses display and paint uses app.
     */
    private static final MainCanvas instance = new MainCanvas();
    private Display display;
    private String rootName;
    private boolean compact;
    private BookReader session;
    private TalraRio_2 app;
    private String title1;
    private String title2;
    private String title3;
    private String rootLabel;
    public Screen currentScreen;
    private boolean bookLoaded = false;
    private int repeatCount;
    /**
     * When true, held direction keys are replayed as presses; popAndOpen and createScreen set it.
     */
    private boolean keyRepeatEnabled;
    private int errorCount;
    /**
     * paint exits the app once more than this many failures to open a screen happen in a row.
     */
    private int maxErrors = 4;
    private Stack screenStack = new Stack();
    private MenuItem[] menuItems;

    public MainCanvas() {
        hasRepeatEvents();
    }

    public final void push(Object entry) {
        this.screenStack.push(entry);
    }

    public final boolean isEmpty() {
        return this.screenStack.empty();
    }

    public final void start() {
        // menuItems must exist before anything pops a menu index, such as the 0 pushed below.
        this.buildMenu();

        try {
            this.setCommandListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Menu index 0, the root item, waits under the splash screen and is opened once
        // currentScreen is cleared.
        this.push(new Integer(0));
        this.currentScreen = new SplashScreen(this.title1, this.title2, this.title3, this.rootName, 101);
        this.errorCount = 0;
        this.display.setCurrent(this);
    }

    public final void stop() {
        this.currentScreen = null;
    }

    // Stack entries are screen ids (>= 100) or menu item indices (< 100); anything else ends the app.
    private void popAndOpen() {
        if (!this.screenStack.empty()) {
            Object entry = this.screenStack.pop();
            int id;

            if (entry instanceof Integer) {
                // Ids from 100 up go through createScreen. Smaller values index menuItems, whose
                // slots 3, 4 and 10 stay null; that leaves currentScreen null, so paint exits.
                if ((id = ((Integer) entry).intValue()) >= 100) {
                    this.keyRepeatEnabled = false;
                    this.currentScreen = this.createScreen(id);
                    return;
                }

                this.currentScreen = this.menuItems[id];
                this.keyRepeatEnabled = true;
            } else {
                this.app.exit();
            }
        }
    }

    public final void init(Display display, String rootName, boolean compact, BookReader session, TalraRio_2 app, MIDlet midlet, String title1, String title2, String title3, String rootLabel) {
        this.display = display;
        this.rootName = rootName;
        this.compact = compact;
        this.session = session;
        this.app = app;
        this.title1 = title1;
        this.title2 = title2;
        this.title3 = title3;
        this.rootLabel = rootLabel;
    }

    public static MainCanvas getInstance() {
        return instance;
    }

    public final void paint(Graphics graphics) {
        if (this.currentScreen == null) {
            if (this.screenStack.empty()) {
                this.app.exit();
                return;
            }

            // Peeked before popping so the entry can be pushed back and retried if opening it
            // throws.
            Object pending = this.screenStack.peek();
            // Asks for about 100 KiB of free memory before a screen is built.
            ensureMemory(102400);

            try {
                this.popAndOpen();
            } catch (Throwable error) {
                ++this.errorCount;

                // With maxErrors at 4, the fifth failure in a row exits; a successful render
                // resets the count.
                if (this.errorCount > this.maxErrors) {
                    this.app.exit();
                    return;
                }

                this.currentScreen = null;

                if (pending != null) {
                    this.screenStack.push(pending);
                }

                System.gc();

                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The alert shows the error for 10 seconds and then returns to this canvas;
                // repaint requests another paint, which retries the restored entry.
                showAlert(" prepareRenderable ", error.toString(), this, 10000);
                this.repaint();
                return;
            }
        }

        // Still null when the popped entry produced no screen, such as an unknown id, a null menu
        // slot or a non-Integer entry.
        if (this.currentScreen == null) {
            this.app.exit();
        } else {
            this.errorCount = 0;
            this.currentScreen.render(graphics);
        }
    }

    public final void keyPressed(int keyCode) {
        if (this.currentScreen != null) {
            this.currentScreen.onKey(keyCode);
            this.repaint();
        }
    }

    public final void keyReleased(int keyCode) {
        // Resets the count that keyRepeated increments.
        this.repeatCount = 0;
    }

    public final void keyRepeated(int keyCode) {
        if (this.currentScreen != null) {
            int gameAction;
            // Only UP, DOWN, LEFT and RIGHT repeat, and only on screens that enabled repeat.
            boolean isDirection = (gameAction = getGameAction(keyCode)) == UP || gameAction == DOWN || gameAction == LEFT || gameAction == RIGHT;

            if (isDirection && this.keyRepeatEnabled) {
                // Replayed through keyPressed, so the screen sees each repeat as an ordinary press
                // followed by a repaint.
                this.keyPressed(keyCode);
            }

            ++this.repeatCount;
        }
    }

    public final void pointerDragged(int x, int y) {
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (this.currentScreen != null) {
            this.currentScreen.onCommand(command);
            this.repaint();
        }
    }

    private void buildMenu() {
        this.menuItems = new MenuItem[11];
        // The third constructor argument matches the array slot each item is stored in, and the
        // actionId values equal the ids createScreen handles.
        MenuItem root = new MenuItem(this.rootLabel, 4, 0);
        this.menuItems[0] = root;
        MenuItem item;
        item = new MenuItem(" Viewer", 1, 1);
        item.actionId = 102;
        root.addChild(item);
        this.menuItems[1] = item;
        item = new MenuItem(" Navigator", 1, 2);
        item.actionId = 103;
        root.addChild(item);
        this.menuItems[2] = item;
        MenuItem settings = new MenuItem(" Settings", 3, 5);
        root.addChild(settings);
        this.menuItems[5] = settings;
        item = new MenuItem(" Viewer Settings", 1, 6);
        item.actionId = 106;
        settings.addChild(item);
        this.menuItems[6] = item;
        item = new MenuItem(" Font", 1, 7);
        item.actionId = 107;
        settings.addChild(item);
        this.menuItems[7] = item;
        item = new MenuItem(" Colors", 1, 8);
        item.actionId = 108;
        settings.addChild(item);
        this.menuItems[8] = item;
        item = new MenuItem(" Help", 1, 9);
        item.actionId = 110;
        root.addChild(item);
        this.menuItems[9] = item;
    }

    private Screen createScreen(int screenId) {
        // Checks the book once, waits a second and checks again; once loaded, bookLoaded stays
        // true and later calls skip both the check and the wait.
        if (!this.bookLoaded) {
            this.bookLoaded = BookReader.isLoaded();
            if (!this.bookLoaded) {
                // give loading a moment before checking again
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            this.bookLoaded = BookReader.isLoaded();
        }

        // Screens 102, 103, 106 and 110 need the loaded book and are deferred without it; 107 and
        // 108 are built either way; other ids give null, which makes paint exit.
        switch (screenId) {
            case 102:
                return this.bookLoaded ? new TextReaderScreen(this.session, this.app, this.compact, 102) : this.deferScreen(screenId);
            case 103:
                if (!this.bookLoaded) {
                    return this.deferScreen(screenId);
                }
                // The navigator list, like the theme chooser, turns key repeat back on after
                // popAndOpen cleared it for screens.
                this.keyRepeatEnabled = true;
                return new ListScreen(this.session, 103);
            case 106:
                return this.bookLoaded ? new ViewerSettingsScreen(this.session, 106) : this.deferScreen(screenId);
            case 107:
                return new FontChooser(107);
            case 108:
                this.keyRepeatEnabled = true;
                return new ThemeChooser(108);
            case 110:
                return this.bookLoaded ? new ListScreen(this.session, 110) : this.deferScreen(screenId);
            default:
                return null;
        }
    }

    private Screen deferScreen(int screenId) {
        // Re-queues the requested id, so the next paint after currentScreen is cleared tries the
        // same id again. For example, asking for 102 before loading shows screen 100 with 102 on
        // top of the stack.
        this.screenStack.push(new Integer(screenId));
        return new LoadingScreen(this.session, 100);
    }

    private static void ensureMemory(int minFree) {
        // Collects garbage and pauses 200 ms only when free memory is below minFree.
        if (Runtime.getRuntime().freeMemory() < minFree) {
            System.gc();

            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
            }
        }

    }

    private void showAlert(String alertTitle, String message, Displayable next, int timeout) {
        Alert alert = new Alert(alertTitle, message, null, AlertType.INFO);
        alert.setTimeout(timeout);
        // setCurrent(alert, next) shows the alert for timeout milliseconds and then switches to
        // next.
        this.display.setCurrent(alert, next);
    }
}
