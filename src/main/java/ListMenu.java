/*
 * Keeps a vertical menu of text labels and draws it with MIDP Graphics as a column of 40x18-pixel
 * cells stacked down from a given point. The selected cell gets a pulsing blue fill and white
 * text, and the others get a fixed fill and black text. Each paint call steps the pulse once, so
 * its speed follows the repaint rate.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ListMenu {
    private String[] items;
    private int selectedIndex;
    private int itemCount;
    private int itemWidth;
    private int itemHeight;

    private final int blackColor = 0xFF000000;
    private final int grayColor = 0xCCFFFFFF;
    private int highlightColor = 0x000000FF; // Blue color
    private boolean highlightRising = true;

    private final int shadowColor = 0xFF000000; // Black color
    private final int whiteColor = 0xFFFFFFFF; // White color

    public ListMenu(String[] items) {
        this.items = items;
        this.selectedIndex = 0;
        this.itemCount = this.items.length;
        this.itemWidth = 40;
        this.itemHeight = 18;
    }

    public void paint(Graphics g, int x, int y) {
        // The clip spans the whole column of cells, so drawing outside the menu is cut off.
        g.setClip(x, y, itemWidth, itemCount * itemHeight);
        for (int i = 0; i < itemCount; i++) {
            g.setColor(0x000000);
            g.drawRect(x, y + i * itemHeight, itemWidth, itemHeight);
            if (selectedIndex == i) {
                // Each call advances the pulse one step.
                g.setColor(nextHighlightColor(true));
            } else {
                g.setColor(nextHighlightColor(false));
            }
            g.fillRect(x, y + i * itemHeight, itemWidth, itemHeight);
            if (selectedIndex == i) {
                g.setColor(whiteColor);
            } else {
                g.setColor(blackColor);
            }
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.drawString(items[i], x + 3, y + i * itemHeight + 2, Graphics.LEFT | Graphics.TOP);
        }
    }

    private int nextHighlightColor(boolean isHighlight) {
        if (!isHighlight) {
            return grayColor;
        }
        // pulse the highlight color up and down between its two bounds
        if (highlightRising) {
            // From 0x0000FF, nine steps of 0x111100 reach 0x9999FF and flip the direction, and
            // nine steps back return to 0x0000FF.
            highlightColor += 0x111100;
            if (highlightColor >= 0x9999FF) {
                highlightRising = false;
            }
        } else {
            highlightColor -= 0x111100;
            if (highlightColor <= 0x0000FF) {
                highlightRising = true;
            }
        }
        // Sets the top byte so the returned value carries full alpha.
        return 0xFF000000 | highlightColor;
    }

public void selectNext() {
        // Stops at the ends of the list rather than wrapping, and stays at 0 for an empty list.
        if (selectedIndex < itemCount - 1) {
            selectedIndex++;
        }
    }

    public void selectPrevious() {
        if (selectedIndex > 0) {
            selectedIndex--;
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public int getItemCount() {
        return itemCount;
    }
}
