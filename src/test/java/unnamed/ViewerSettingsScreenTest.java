package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/** Job 7: viewer settings toggle SHOWHEADER, Apply stores it, Back returns to the Settings menu. */
public class ViewerSettingsScreenTest {

    @Test
    public void toggleApplyAndBack() throws Exception {
        MainCanvas canvas = Emulator.start();
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return BookReader.isLoaded();
            }
        });
        AppSettings settings = AppSettings.getInstance();
        boolean before = settings.getBoolean("SHOWHEADER");

        // what the Settings menu (index 5) pushes when its entry 106 is opened
        canvas.push(new Integer(5));
        canvas.push(new Integer(106));
        canvas.stop();
        shown(canvas);
        assertTrue(canvas.currentScreen instanceof ViewerSettingsScreen);

        Emulator.press(Canvas.FIRE);
        assertEquals(before, settings.getBoolean("SHOWHEADER"));
        command(canvas, "Apply");
        assertEquals(!before, settings.getBoolean("SHOWHEADER"));

        command(canvas, "Back");
        assertNull(find(canvas, "Apply"));
        shown(canvas);
        Field menus = MainCanvas.class.getDeclaredField("menuItems");
        menus.setAccessible(true);
        assertSame(((Object[]) menus.get(canvas))[5], canvas.currentScreen);
    }

    /**
     * Waits for the emulator's own paint to open the next stacked screen: a second paint from this
     * thread at the same time would pop the stack twice.
     */
    private static void shown(final MainCanvas canvas) {
        canvas.repaint();
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return canvas.currentScreen != null;
            }
        });
    }

    /** Fires the canvas command with that label, as its soft key does. */
    private static void command(MainCanvas canvas, String label) throws Exception {
        canvas.commandAction(find(canvas, label), canvas);
    }

    private static Command find(MainCanvas canvas, String label) throws Exception {
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        Vector commands = (Vector) getCommands.invoke(canvas);
        for (int i = 0; i < commands.size(); i++) {
            if (((Command) commands.elementAt(i)).getLabel().equals(label)) {
                return (Command) commands.elementAt(i);
            }
        }
        return null;
    }
}
