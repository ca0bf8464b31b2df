package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import TalraRio.TalraRio_2;

/** Menus, Font and Colors, driven by keys from the root menu; the exit test must run last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /** The canvas's command with this label, as the emulator shows it on a soft key. */
    static Command command(String label) throws Exception {
        // getCommands is not public on Displayable, so it is reached by reflection.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector commands = (Vector) m.invoke(MainCanvas.getInstance());
        for (int i = 0; i < commands.size(); i++) {
            if (((Command) commands.elementAt(i)).getLabel().equals(label)) return (Command) commands.elementAt(i);
        }
        return null;
    }

    static Image fire(String label) throws Exception {
        Command c = command(label);
        assertNotNull(label, c);
        Emulator.command(c);
        return Emulator.paint();
    }

    /** From the root menu, FIRE on entry path[0], then on entry path[1] of the submenu it opens. */
    static MainCanvas open(int... path) {
        MainCanvas canvas = Emulator.startAtMenu();
        for (int i = 0; i < path.length; i++) {
            // Four UP presses are expected to bring the cursor to the first entry of each menu
            // used here before counting DOWN presses.
            for (int k = 0; k < 4; k++) Emulator.press(Canvas.UP);
            for (int k = 0; k < path[i]; k++) Emulator.press(Canvas.DOWN);
            Emulator.press(Canvas.FIRE);
        }
        return canvas;
    }

    @Test
    public void colorsApplyStoresThemeAndMenusShowIt() throws Exception {
        // Entry 2 of the root menu opens the settings menu; its entry 2 opens Colors, and entry 1
        // opens Font.
        MainCanvas canvas = open(2, 2);
        assertTrue(canvas.currentScreen instanceof ThemeChooser);
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.DOWN);
        fire("Apply");
        AppSettings settings = AppSettings.getInstance();
        assertEquals(2, settings.getInt("THEME_ID"));
        assertEquals(0xffffff, settings.getInt("TEXTCOLOR"));
        assertEquals(0x000080, settings.getInt("PAGECOLOR"));
        fire("Back");
        Image menu = fire("Back");
        int[] pixel = new int[1];
        // The bottom-left pixel shows the page color. The mask drops the alpha byte.
        menu.getRGB(pixel, 0, 1, 0, menu.getHeight() - 1, 1, 1);
        assertEquals(0x000080, pixel[0] & 0xffffff);
    }

    @Test
    public void fontApplyStoresOneChoicePerColumn() throws Exception {
        MainCanvas canvas = open(2, 1);
        assertTrue(canvas.currentScreen instanceof FontChooser);
        // the cursor starts on the face column; DOWN then FIRE picks Monospace, RIGHT moves to Bold
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.FIRE);
        Emulator.press(Canvas.RIGHT);
        // Apply without FIRE takes the focused cell too
        fire("Apply");
        Font font = AppSettings.getInstance().getFont();
        assertEquals(Font.FACE_MONOSPACE, font.getFace());
        assertEquals(Font.STYLE_BOLD, font.getStyle());
        fire("Back");
        fire("Back");
    }

    /**
     * The name sorts last under NAME_ASCENDING. That matters because after the exit Emulator.start
     * does not launch the MIDlet again.
     */
    @Test
    public void menusOpenSubmenuGoBackAndExitFromRoot() throws Exception {
        MainCanvas canvas = open();
        Screen root = canvas.currentScreen;
        assertTrue(root instanceof MenuItem);
        open(2);
        Screen settings = canvas.currentScreen;
        assertTrue(settings instanceof MenuItem && settings != root);
        // Exit is offered only on the root menu, and Back only below it.
        assertNull(command("Exit"));
        fire("Back");
        assertSame(root, canvas.currentScreen);
        assertNull(command("Back"));
        // not Emulator.command: its paint would wait for a display that the exit has closed
        canvas.commandAction(command("Exit"), canvas);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !(MIDletBridge.getCurrentMIDlet() instanceof TalraRio_2);
            }
        });
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof TalraRio_2);
    }
}
