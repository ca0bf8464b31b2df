/*
 * Draws one rectangular widget that can act as a labelled button, a progress bar or an arrow
 * marker. setText fits and places the label against the current width, font and border flags, and
 * stores offsets that draw uses later. It must therefore run before a label is shown and again
 * after the font changes, which setFont does. draw saves the Graphics color, stroke and font,
 * paints the background in the style chosen by style, then the arrow or the label, and restores
 * the saved state. Every draw reads the public pressed, hovered, percent, arrowMode and visible
 * fields to pick colors and shapes.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ProgressItem {

    private int left;
    private int top;
    private int width;
    private int height;
    private int textColor;
    private int backColor;
    private int borderColor;
    private int fillColor;
    private int highlightColor;
    private String text;
    public boolean pressed;
    public boolean hovered;
    public int actionId;
    /**
     * Bit flags for edges: 1 is top, 2 left, 4 right and 8 bottom; each set edge takes one pixel
     * off the text and arrow area.
     */
    private int borderFlags;
    /**
     * 0 shows the label, 1 draws an upward arrow and 2 a downward one; other values draw neither.
     */
    public int arrowMode;
    private int align;
    private Font font;
    /**
     * Label offsets from left and top, set by setText.
     */
    private int textX;
    private int textY;
    private int textWidth;
    /**
     * 100 means no progress bar; lower values are drawn as a partial fill.
     */
    public int percent;
    private int style;
    public boolean visible;

    public ProgressItem(int left, int top, int width, int height, int backColor, int textColor, int borderColor, int borderFlags, int fillColor, int highlightColor, Font font, int style) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.backColor = backColor;
        this.borderColor = borderColor;
        this.textColor = textColor;
        this.borderFlags = borderFlags;
        this.fillColor = fillColor;
        this.highlightColor = highlightColor;
        this.font = font;
        this.style = style;
        this.hovered = false;
        this.pressed = false;
        this.percent = 100;
        this.arrowMode = 0;
        this.visible = true;
    }

    public final void draw(Graphics graphics) {
        if (this.visible) {
            int savedColor = graphics.getColor();
            int savedStroke = graphics.getStrokeStyle();
            Font savedFont = graphics.getFont();
            graphics.setStrokeStyle(Graphics.SOLID);
            if (this.style == 0) {
                this.drawRect(graphics);
            } else if (this.style == 1) {
                this.drawRoundRect(graphics);
            } else if (this.style == 2) {
                this.drawCapsule(graphics);
            }

            graphics.setColor(this.textColor);
            graphics.setFont(this.font);
            if (this.arrowMode != 0) {
                if (this.arrowMode == 1 || this.arrowMode == 2) {
                    this.drawArrow(graphics);
                }
            } else if (this.text != null) {
                graphics.drawString(this.text, this.left + this.textX, this.top + this.textY, Graphics.TOP | Graphics.LEFT);
            }

            graphics.setColor(savedColor);
            graphics.setStrokeStyle(savedStroke);
            graphics.setFont(savedFont);
        }
    }

    private void drawRect(Graphics graphics) {
        // Pressed or partial items use fillColor; a full, unpressed item uses highlightColor when
        // hovered and backColor otherwise.
        if (!this.pressed && this.percent == 100) {
            if (this.hovered) {
                graphics.setColor(this.highlightColor);
            } else {
                graphics.setColor(this.backColor);
            }
        } else {
            graphics.setColor(this.fillColor);
        }

        int fillWidth = this.width;
        // Only 0 to 99 shrinks the fill, so 40 percent of 150 pixels gives 60; any other value
        // fills the full width. The unfilled part is left unpainted.
        if (this.percent < 100 && this.percent >= 0) {
            fillWidth = this.percent * this.width / 100;
        }

        graphics.fillRect(this.left, this.top, fillWidth, this.height);
        if (this.borderFlags != 0) {
            graphics.setColor(this.borderColor);
            if ((this.borderFlags & 1) != 0) {
                graphics.drawLine(this.left, this.top, this.left + this.width - 1, this.top);
            }

            if ((this.borderFlags & 2) != 0) {
                graphics.drawLine(this.left, this.top, this.left, this.top + this.height - 1);
            }

            if ((this.borderFlags & 4) != 0) {
                graphics.drawLine(this.left + this.width - 1, this.top, this.left + this.width - 1, this.top + this.height - 1);
            }

            if ((this.borderFlags & 8) != 0) {
                graphics.drawLine(this.left, this.top + this.height - 1, this.left + this.width - 1, this.top + this.height - 1);
            }
        }

    }

    private void drawRoundRect(Graphics graphics) {
        int x = this.left;
        int w = this.width;
        int y = this.top;
        int h = this.height;
        // With any border set, the whole box is painted in borderColor and the rounded shape is
        // inset one pixel, so borderColor shows around and outside it.
        if (this.borderFlags == 0) {
            graphics.setColor(this.backColor);
        } else {
            ++x;
            ++y;
            w -= 2;
            h -= 2;
            graphics.setColor(this.borderColor);
        }

        graphics.fillRect(this.left, this.top, this.width, this.height);
        if (this.percent != 100) {
            graphics.setColor(this.backColor);
            // The arc size equals the height, so both ends are half circles; for w 100 and percent
            // 25 the fill is 25 pixels wide.
            graphics.fillRoundRect(x, y, w, h, h, h);
            int progressWidth = this.percent * w / 100;
            graphics.setColor(this.fillColor);
            graphics.fillRoundRect(x, y, progressWidth, h, h, h);
        } else {
            if (this.pressed) {
                graphics.setColor(this.fillColor);
            } else if (this.hovered) {
                graphics.setColor(this.highlightColor);
            } else {
                graphics.setColor(this.backColor);
            }

            // centered text: shrink the highlight to the text plus a margin on each side
            if (this.align == 1 && this.textX >= h && this.textX + this.textWidth + h <= this.width) {
                x = this.left + this.textX - h;
                w = this.textWidth + 2 * h;
            }

            graphics.fillRoundRect(x, y, w, h, h, h);
        }
    }

    private void drawCapsule(Graphics graphics) {
        graphics.setColor(this.backColor);
        graphics.fillRect(this.left, this.top, this.width, this.height);
        // An idle item shows only its background; the highlight needs text, because stringWidth is
        // taken on it.
        if (this.pressed) {
            graphics.setColor(this.fillColor);
        } else if (this.hovered) {
            graphics.setColor(this.highlightColor);
        } else {
            return;
        }

        int textEnd = this.textX + this.font.stringWidth(this.text);
        graphics.fillRect(this.left, this.top, textEnd + 1, this.height);
        // The circle of diameter height is centred near textEnd, so its right half rounds the end
        // of the bar. An odd height such as 11 gives radius 5 and shifts the circle one pixel
        // right.
        int radius = this.height / 2;
        int arcX = this.left + textEnd + 1 - radius;

        if (2 * radius != this.height) {
            ++arcX;
        }

        graphics.fillArc(arcX, this.top, this.height, this.height, 0, 360);
    }

    private void drawArrow(Graphics graphics) {
        int direction = 1;
        if (this.arrowMode == 2) {
            direction = -1;
        }

        int innerTop = this.top;
        int innerBottom = this.top + this.height - 1;
        int innerLeft = this.left;
        int innerRight = this.left + this.width - 1;
        if ((this.borderFlags & 1) != 0) {
            ++innerTop;
        }

        if ((this.borderFlags & 2) != 0) {
            ++innerLeft;
        }

        if ((this.borderFlags & 4) != 0) {
            --innerRight;
        }

        if ((this.borderFlags & 8) != 0) {
            --innerBottom;
        }

        int halfWidth;
        // halfWidth is half the inner width rounded up: 9 pixels give 5, so the tip sits on column
        // innerLeft + 4, the centre.
        if (2 * (halfWidth = (innerRight - innerLeft + 1) / 2) < innerRight - innerLeft + 1) {
            ++halfWidth;
        }

        int startY = innerTop + 1;
        int step = 1;
        if (direction < 0) {
            startY = innerBottom - 1;
            step = -1;
        }

        // Three tips one row apart give a chevron three pixels thick; step makes the rows spread
        // downward for mode 1 and upward for mode 2.
        drawArrowTip(graphics, innerLeft + halfWidth - 1, startY, halfWidth - 1, step);
        drawArrowTip(graphics, innerLeft + halfWidth - 1, startY + step, halfWidth - 1, step);
        drawArrowTip(graphics, innerLeft + halfWidth - 1, startY + step + step, halfWidth - 1, step);
    }

    /**
     * Draws the apex pixel and then size - 1 rows, each one pixel further out on both sides, so
     * size 4 spans 7 columns over 4 rows.
     */
    private static void drawArrowTip(Graphics graphics, int x, int y, int size, int step) {
        graphics.fillRect(x, y, 1, 1);
        int offset = 0;
        int row = 1;

        while (row < size) {
            y += step;
            ++offset;
            graphics.fillRect(x + offset, y, 1, 1);
            graphics.fillRect(x - offset, y, 1, 1);
            ++row;
        }

    }

    /**
     * Copies the label and its computed offsets as they are, without refitting them to this item's
     * width or font; always returns true.
     */
    public final boolean copyTextFrom(ProgressItem other) {
        this.text = other.text;
        this.textX = other.textX;
        this.textY = other.textY;
        this.textWidth = other.textWidth;
        return true;
    }

    public final boolean setText(String text, int align) {
        this.text = text;
        this.align = align;
        int innerLeft = 1;
        // Leaves one pixel of padding on each side, plus one more for each vertical border; with
        // width 50 and flags 2 and 4, innerLeft is 2 and available is 46.
        int available = this.width - 2;
        if ((this.borderFlags & 2) != 0) {
            ++innerLeft;
            --available;
        }

        if ((this.borderFlags & 4) != 0) {
            --available;
        }

        while(true) {
            this.textWidth = this.font.stringWidth(this.text);
            // An empty string has width 0, so the loop ends whenever available is not negative.
            if (this.textWidth <= available) {
                if (align == 1) {
                    this.textX = innerLeft + (available - this.textWidth) / 2;
                } else if (align == 2) {
                    if ((this.borderFlags & 4) != 0) {
                        // Right alignment leaves one pixel at the right edge, or two with a right
                        // border.
                        this.textX = this.width - this.textWidth - 1 - 1;
                    } else {
                        this.textX = this.width - this.textWidth - 1;
                    }
                } else {
                    this.textX = innerLeft;
                }

                int innerHeight = this.height;
                int innerTop = 0;
                if ((this.borderFlags & 1) != 0) {
                    ++innerTop;
                    --innerHeight;
                }

                if ((this.borderFlags & 8) != 0) {
                    --innerHeight;
                }

                int spare = innerHeight - this.font.getHeight();
                if (spare > 0) {
                    // An odd amount of spare space puts the extra pixel above the text:
                    // innerHeight 15 with a 12-pixel font gives spare 3 and textY innerTop + 2.
                    if (2 * (spare / 2) == spare) {
                        this.textY = innerTop + spare / 2;
                    } else {
                        this.textY = innerTop + spare / 2 + 1;
                    }
                } else {
                    this.textY = innerTop;
                }

                return true;
            }

            // drop characters from the end until the text fits
            this.text = this.text.substring(0, this.text.length() - 1);
        }
    }

    public final void setColors(int backColor, int textColor, int borderColor, int fillColor, int highlightColor) {
        this.backColor = backColor;
        this.textColor = textColor;
        this.borderColor = borderColor;
        this.fillColor = fillColor;
        this.highlightColor = highlightColor;
    }

    public final void setFont(Font font) {
        this.font = font;
        // Re-fits the current text, which an earlier fit may already have shortened.
        if (this.text != null) this.setText(this.text, this.align);
    }
}
