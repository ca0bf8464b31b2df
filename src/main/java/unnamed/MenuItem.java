package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/** SKELETON - to be written. */
public final class MenuItem implements Screen {
    public int actionId;

    public MenuItem(String label, int n, int id) {
    }

    public void addChild(MenuItem child) {
    }

    public void onKey(int keyCode) {
    }

    public void onCommand(Command command) {
    }

    public void render(Graphics graphics) {
    }
}
