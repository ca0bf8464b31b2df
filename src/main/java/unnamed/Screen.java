/*
 * Callbacks each displayed screen implements: key presses, commands and painting.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public interface Screen {

    void onKey(int keyCode);

    void onCommand(Command command);

    void render(Graphics graphics);
}
