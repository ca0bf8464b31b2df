/*
 * Opens the viewer from the first menu entry, enters its settings and changes two options with
 * keys, checking that nothing reaches AppSettings before Apply. After Apply, SHOWHEADER is false
 * and INDENT_SIZE is 3. Back then shows the viewer with its header off and its first line indented
 * by three spaces, and a second Back returns to a menu.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 7: viewer settings opened from the viewer; Apply stores them and the viewer follows. */
public class ViewerSettingsScreenTest {

    @Test
    public void headerOffAndIndentFromTheViewersSettings() throws Exception {
        MainCanvas canvas = MenuTest.open(0);
        assertEquals(Boolean.TRUE, ViewerTest.field(canvas.currentScreen, "showHeader"));
        MenuTest.fire("Settings");
        assertTrue(canvas.currentScreen instanceof ViewerSettingsScreen);
        AppSettings settings = AppSettings.getInstance();
        // FIRE, DOWN, DOWN, RIGHT is the key path that, by the asserts after Apply, turns the
        // header off and sets the indent to 3.
        Emulator.press(Canvas.FIRE);
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.RIGHT);
        assertTrue("nothing is stored before Apply", settings.getBoolean("SHOWHEADER"));
        MenuTest.fire("Apply");
        assertFalse(settings.getBoolean("SHOWHEADER"));
        assertEquals(3, settings.getInt("INDENT_SIZE"));

        MenuTest.fire("Back");
        TextReaderScreen viewer = (TextReaderScreen) canvas.currentScreen;
        assertEquals(Boolean.FALSE, ViewerTest.field(viewer, "showHeader"));
        char[][] lines = (char[][]) ViewerTest.field(viewer, "lineBuffers");
        // Each line keeps its length in char 0 and its text from char 3.
        assertTrue(new String(lines[0], 3, lines[0][0]).startsWith("   High"));
        MenuTest.fire("Back");
        assertTrue(canvas.currentScreen instanceof MenuItem);
    }
}
