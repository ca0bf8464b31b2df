package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Edits what the viewer reads: the header bar (SHOWHEADER), whether RIGHT moves a screen or a
 * record (RIGHT_PAGE) and the first-line indent (INDENT_SIZE). UP/DOWN move between them,
 * LEFT/RIGHT/FIRE change the focused one, Apply stores them.
 */
public final class ViewerSettingsScreen implements Screen {

    private MainCanvas canvas;
    private AppSettings settings;
    private FontPicker list;
    private Command backCommand;
    private Command applyCommand;
    private String[] labels = new String[3];
    private int[] indexRange = {0, 2};
    private StringBuffer title = new StringBuffer("Viewer Settings");
    private boolean showHeader;
    private boolean rightPage;
    private int indent;

    public ViewerSettingsScreen(BookReader reader, int id) {
        backCommand = new Command("Back", Command.BACK, 1);
        applyCommand = new Command("Apply", Command.OK, 1);
        canvas = MainCanvas.getInstance();
        settings = AppSettings.getInstance();
        showHeader = settings.getBoolean("SHOWHEADER");
        rightPage = settings.getBoolean("RIGHT_PAGE");
        indent = settings.getInt("INDENT_SIZE");
        createList(0);
        canvas.addCommand(backCommand);
        canvas.addCommand(applyCommand);
    }

    /**
     * The picker is rebuilt with the current values as its labels, focused on the given entry.
     */
    private void createList(int focus) {
        labels[0] = "Header: " + (showHeader ? "on" : "off");
        labels[1] = "Right key: " + (rightPage ? "screen" : "record");
        labels[2] = "Indent: " + indent;
        list = new FontPicker(3, labels, indexRange, title, null, null,
            canvas.getHeight(), canvas.getWidth(), focus);
    }

    public final void onCommand(Command cmd) {
        if (cmd == applyCommand) {
            settings.setBoolean("SHOWHEADER", showHeader);
            settings.setBoolean("RIGHT_PAGE", rightPage);
            settings.setInt("INDENT_SIZE", indent);
        } else if (cmd == backCommand) {
            canvas.removeCommand(backCommand);
            canvas.removeCommand(applyCommand);
            canvas.stop();
        }
    }

    public final void onKey(int code) {
        int action = canvas.getGameAction(code);
        if (action == Canvas.UP || action == Canvas.DOWN) {
            list.move(action);
        } else if (action == Canvas.LEFT || action == Canvas.RIGHT || action == Canvas.FIRE) {
            int focus = list.value;
            if (focus == 0) {
                showHeader = !showHeader;
            } else if (focus == 1) {
                rightPage = !rightPage;
            } else {
                // indents of 0 to 9 characters; LEFT counts down, wrapping at 0
                indent = (indent + (action == Canvas.LEFT ? 9 : 1)) % 10;
            }
            createList(focus);
        }
    }

    public final void render(Graphics g) {
        list.draw(g);
    }
}
