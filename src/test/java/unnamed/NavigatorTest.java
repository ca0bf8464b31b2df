package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Navigator (103) and Help (110) with the shipped book: 3 chapters of 3 sections, then 2 help topics. */
public class NavigatorTest {

    @Test
    public void navigatorDescendsToSectionAndOpensViewerThere() throws Exception {
        MainCanvas canvas = MenuTest.open(1);
        assertTrue(canvas.currentScreen instanceof ListScreen);
        // chapter 2 ("Mill Town"), FIRE descends to its sections, section 2 opens the viewer
        Emulator.press(Canvas.LEFT);
        Emulator.press(Canvas.RIGHT);
        Emulator.press(Canvas.FIRE);
        assertTrue(canvas.currentScreen instanceof ListScreen);
        Emulator.press(Canvas.RIGHT);
        Emulator.press(Canvas.FIRE);
        assertTrue(canvas.currentScreen instanceof TextReaderScreen);
        // Section 2 of chapter 2 is record 3 + 1 = 4.
        assertEquals(4, AppSettings.getInstance().getRecordMarks()[0]);
        // Back: the navigator again, at the sections (the field it left from), then chapters, then the menu
        MenuTest.fire("Back");
        assertTrue(canvas.currentScreen instanceof ListScreen);
        MenuTest.fire("Back");
        MenuTest.fire("Back");
        assertTrue(canvas.currentScreen instanceof MenuItem);
    }

    @Test
    public void helpOpensTopicInViewer() throws Exception {
        MainCanvas canvas = MenuTest.open(3);
        assertTrue(canvas.currentScreen instanceof ListScreen);
        // the first topic ("Keys") is the first record after the 9 body records
        Emulator.press(Canvas.UP);
        Emulator.press(Canvas.FIRE);
        assertTrue(canvas.currentScreen instanceof TextReaderScreen);
        // Nine body records are numbered 0 to 8, so the first help topic is record 9.
        assertEquals(9, AppSettings.getInstance().getRecordMarks()[0]);
        assertNull(MenuTest.command("Settings"));
        MenuTest.fire("Back");
        MenuTest.fire("Back");
        assertTrue(canvas.currentScreen instanceof MenuItem);
    }
}
