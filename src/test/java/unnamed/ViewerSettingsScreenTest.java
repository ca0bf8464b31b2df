package unnamed;

import static org.junit.Assert.*;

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
        AppSettings settings = AppSettings.getInstance();
        boolean before = settings.getBoolean("SHOWHEADER");

        // the Settings menu (index 5) as the menu leaves it on the stack when it opens 106
        canvas.push(new Integer(5));
        canvas.stop();
        Emulator.paint();
        Screen settingsMenu = canvas.currentScreen;
        canvas.push(new Integer(5));
        canvas.currentScreen = new ViewerSettingsScreen(null, 106);

        Emulator.press(Canvas.FIRE);
        assertEquals(before, settings.getBoolean("SHOWHEADER"));
        command(canvas, "Apply");
        assertEquals(!before, settings.getBoolean("SHOWHEADER"));

        command(canvas, "Back");
        assertNull(find(canvas, "Apply"));
        Emulator.paint();
        assertSame(settingsMenu, canvas.currentScreen);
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
