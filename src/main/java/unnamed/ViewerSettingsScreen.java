package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/** SKELETON - to be written. */
public final class ViewerSettingsScreen implements Screen {

    public ViewerSettingsScreen(BookReader reader, int id) {
    }

    public void onKey(int keyCode) {
    }

    public void onCommand(Command command) {
    }

    public void render(Graphics graphics) {
    }
}
