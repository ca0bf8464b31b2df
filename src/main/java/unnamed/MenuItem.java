package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A menu entry. A menu with children is a screen: its label is the title bar and its children are
 * buttons; FIRE opens the focused child. A leaf opens the screen actionId.
 */
public final class MenuItem implements Screen {
    public int actionId;
    private String label;
    private int id;
    private MenuItem[] children;
    private int count;
    private int focus;
    // The root (id 0) exits, a submenu goes back; added when shown, removed when left.
    private Command command;
    private boolean shown;

    public MenuItem(String label, int n, int id) {
        this.label = label;
        this.id = id;
        children = new MenuItem[n];
        command = (id == 0) ? new Command("Exit", Command.EXIT, 1) : new Command("Back", Command.BACK, 1);
    }

    public void addChild(MenuItem child) {
        children[count++] = child;
    }

    public void onKey(int keyCode) {
        MainCanvas canvas = MainCanvas.getInstance();
        int action = canvas.getGameAction(keyCode);
        if (action == Canvas.UP && focus > 0) {
            focus--;
        } else if (action == Canvas.DOWN && focus < count - 1) {
            focus++;
        } else if (action == Canvas.FIRE) {
            // This menu's index comes back once the opened entry stops.
            MenuItem child = children[focus];
            canvas.push(new Integer(id));
            canvas.push(new Integer(child.count == 0 ? child.actionId : child.id));
            leave(canvas);
        }
    }

    /**
     * Back on a submenu returns to its parent, pushed when it was opened; Exit on the root stops
     * with an empty stack, so the next paint exits.
     */
    public void onCommand(Command command) {
        if (command == this.command) {
            leave(MainCanvas.getInstance());
        }
    }

    private void leave(MainCanvas canvas) {
        canvas.removeCommand(command);
        shown = false;
        canvas.stop();
    }

    /**
     * Colours and font are read on every render, so a change in Colors or Font shows at once.
     */
    public void render(Graphics graphics) {
        MainCanvas canvas = MainCanvas.getInstance();
        if (!shown) {
            canvas.addCommand(command);
            shown = true;
        }
        AppSettings settings = AppSettings.getInstance();
        int page = settings.getInt("PAGECOLOR");
        int text = settings.getInt("TEXTCOLOR");
        int border = settings.getInt("BORDERCOLOR");
        int header = settings.getInt("HEADERCOLOR");
        Font font = settings.getFont();
        int width = canvas.getWidth();
        int rowHeight = font.getHeight() + 4;
        graphics.setColor(page);
        graphics.fillRect(0, 0, width, canvas.getHeight());
        ProgressItem item = new ProgressItem(0, 0, width, rowHeight, header, text, border, 8, header, header, font, 0);
        item.setText(label, 1);
        item.draw(graphics);
        for (int i = 0; i < count; i++) {
            item = new ProgressItem(0, (i + 1) * (rowHeight + 2) + 2, width, rowHeight, page, text, border, 0,
                settings.getInt("SELECTCOLOR"), settings.getInt("FOCUSCOLOR"), font, 2);
            item.setText(children[i].label, 0);
            item.hovered = (i == focus);
            item.draw(graphics);
        }
    }
}
