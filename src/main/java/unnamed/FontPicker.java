package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** SKELETON - to be written. */
public final class FontPicker {
    public int value;
    public Grid grid = new Grid();

    public static final class Grid {
        public boolean scrollable;
    }

    public FontPicker(int mode, String[] labels, int[] range, StringBuffer text, Font sampleFont,
            Font labelFont, int height, int width, int initial) {
    }

    public void draw(Graphics g) {
    }

    public void move(int action) {
    }

    public void select(int from, int to) {
    }

    public void setText(StringBuffer text) {
    }

    public void setColors(int back, int text, int border, int fill, int highlight) {
    }

    public void setSampleFont(Font font) {
    }

    public void clearSelection() {
    }

    public void deselect(int index) {
    }

    public boolean isSelected(int index) {
        return false;
    }
}
