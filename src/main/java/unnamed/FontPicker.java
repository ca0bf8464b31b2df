package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A grid of cells for the values range[0]..range[1], shown as labels or as numbers, with one line
 * of text. Mode 0 is a key picker (as many columns as fit, the key line above), 2 the font grid (3
 * columns, a header row that cannot be chosen, the text below in the sample font), 3 a list with
 * a sample line below, 4 a list of help lines under a title. Cells are ProgressItem buttons: the
 * focused one is hovered and framed, selected ones are pressed.
 */
public final class FontPicker {
    public int value;
    public Grid grid = new Grid();

    public static final class Grid {
        public boolean scrollable;
    }

    private static final int ARROW_WIDTH = 9;

    private int mode;
    private String[] labels;
    private int[] range;
    private StringBuffer text;
    private Font sampleFont;
    private Font font;
    private int width;
    private int height;
    private int count;
    private int cursor;
    private boolean[] selected;
    private int columns;
    private int cellWidth;
    private int rowHeight;
    private int rows;
    private int visibleRows;
    private int topRow;
    private int gridTop;
    private int textTop;
    private int textHeight;
    private int backColor;
    private int textColor;
    private int borderColor;
    private int fillColor;
    private int highlightColor;

    public FontPicker(int mode, String[] labels, int[] range, StringBuffer text, Font sampleFont,
            Font labelFont, int height, int width, int initial) {
        AppSettings settings = AppSettings.getInstance();
        this.mode = mode;
        this.labels = labels;
        this.range = range;
        this.text = text;
        this.width = width;
        this.height = height;
        font = (labelFont != null) ? labelFont : settings.getFont();
        this.sampleFont = (sampleFont != null) ? sampleFont : font;
        count = range[1] - range[0] + 1;
        selected = new boolean[count];
        cursor = initial - range[0];
        value = initial;
        setColors(settings.getInt("PAGECOLOR"), settings.getInt("TEXTCOLOR"), settings.getInt("BORDERCOLOR"),
            settings.getInt("SELECTCOLOR"), settings.getInt("FOCUSCOLOR"));

        // The text line is above the grid for key and help pages, below it for the samples.
        rowHeight = font.getHeight() + 4;
        textHeight = this.sampleFont.getHeight() + 4;
        if (mode == 0 || mode == 4) {
            gridTop = textHeight;
        } else {
            textTop = height - textHeight;
        }
        visibleRows = (height - textHeight) / rowHeight;
        if (visibleRows < 1) visibleRows = 1;
        layout(width);
        if (rows > visibleRows) {
            grid.scrollable = true;
            layout(width - ARROW_WIDTH);
        }
        scroll();
    }

    private void layout(int available) {
        if (mode == 2) {
            columns = 3;
        } else if (mode == 0) {
            int widest = 0;
            for (int i = 0; i < count; i++) {
                int w = font.stringWidth(cellText(i));
                if (w > widest) widest = w;
            }
            columns = available / (widest + 6);
            if (columns > count) columns = count;
            if (columns < 1) columns = 1;
        } else {
            columns = 1;
        }
        cellWidth = available / columns;
        rows = (count + columns - 1) / columns;
    }

    private String cellText(int i) {
        if (labels == null) return String.valueOf(range[0] + i);
        return (labels[i] == null) ? "" : labels[i];
    }

    public void draw(Graphics g) {
        g.setColor(backColor);
        g.fillRect(0, 0, width, height);
        ProgressItem item = new ProgressItem(0, textTop, width, textHeight, backColor, textColor, borderColor,
            (gridTop > 0) ? 8 : 1, fillColor, highlightColor, (mode == 2) ? sampleFont : font, 0);
        item.setText(text.toString(), (mode == 2 || mode == 3) ? 1 : 0);
        item.draw(g);
        for (int r = topRow; r < topRow + visibleRows && r < rows; r++) {
            for (int c = 0; c < columns && r * columns + c < count; c++) {
                int i = r * columns + c;
                int flags = 0;
                if (i == cursor) {
                    flags = 15;
                } else if (mode == 2 && r == 0) {
                    flags = 8;
                }
                item = new ProgressItem(c * cellWidth, gridTop + (r - topRow) * rowHeight, cellWidth, rowHeight,
                    backColor, textColor, borderColor, flags, fillColor, highlightColor, font, 0);
                item.setText(cellText(i), (columns > 1) ? 1 : 0);
                item.hovered = (i == cursor);
                item.pressed = selected[i];
                item.draw(g);
            }
        }
        if (grid.scrollable) {
            // Arrow mode 1 draws its tip at the top, mode 2 at the bottom.
            drawArrow(g, 1, gridTop, topRow > 0);
            drawArrow(g, 2, gridTop + (visibleRows - 1) * rowHeight, topRow + visibleRows < rows);
        }
    }

    private void drawArrow(Graphics g, int arrowMode, int top, boolean visible) {
        ProgressItem arrow = new ProgressItem(width - ARROW_WIDTH, top, ARROW_WIDTH, rowHeight, backColor, textColor,
            borderColor, 0, fillColor, highlightColor, font, 0);
        arrow.arrowMode = arrowMode;
        arrow.visible = visible;
        arrow.draw(g);
    }

    /**
     * UP and DOWN move a row, LEFT and RIGHT a cell; a move off the grid (or onto the font grid's
     * header row) is ignored.
     */
    public void move(int action) {
        int next = cursor;
        if (action == Canvas.UP) {
            next -= columns;
        } else if (action == Canvas.DOWN) {
            next += columns;
        } else if (action == Canvas.LEFT) {
            next--;
        } else if (action == Canvas.RIGHT) {
            next++;
        }
        if (next >= ((mode == 2) ? columns : 0) && next < count) {
            cursor = next;
        }
        value = range[0] + cursor;
        scroll();
    }

    private void scroll() {
        int row = cursor / columns;
        if (row < topRow) {
            topRow = row;
        } else if (row >= topRow + visibleRows) {
            topRow = row - visibleRows + 1;
        }
    }

    public void select(int from, int to) {
        for (int i = from; i <= to; i++) {
            selected[i] = true;
        }
    }

    public void setText(StringBuffer text) {
        this.text = text;
    }

    public void setColors(int back, int text, int border, int fill, int highlight) {
        backColor = back;
        textColor = text;
        borderColor = border;
        fillColor = fill;
        highlightColor = highlight;
    }

    public void setSampleFont(Font font) {
        sampleFont = font;
    }

    public void clearSelection() {
        for (int i = 0; i < count; i++) {
            selected[i] = false;
        }
    }

    public void deselect(int index) {
        selected[index] = false;
    }

    public boolean isSelected(int index) {
        return selected[index];
    }
}
