/*
 * Draws the main menu on a canvas and turns key presses into moves of a selection and into a
 * select command. The items are strings in a vector, and only keyPressed changes selectedIndex.
 * paint derives topIndex from the selection so that the selected item stays within the rows that
 * fit below the title image. A selection is delivered to the registered listener as
 * List.SELECT_COMMAND, so the application handles it like any other command.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Main menu: a title image over a list of text items on a background image
 */
public final class MenuScreen extends Canvas {
    private Image titleImage;
    private Image backgroundImage;
    private Vector items = new Vector();
    /**
     * It moves one step per key, and only while the step stays within the items.
     */
    private int selectedIndex = 0;
    /**
     * This is the first item drawn. It is recomputed only in paint, so it changes only when the
     * menu repaints.
     */
    private int topIndex = 0;
    private CommandListener listener;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * Each row has 4 pixels of padding, and the text is drawn 2 pixels below the row top, so it
     * sits centred in the row.
     */
    private int lineHeight = font.getHeight() + 4;

    public final void setTitleImage(Image image) {
        this.titleImage = image;
        repaint();
    }

    public final void setBackgroundImage(Image image) {
        this.backgroundImage = image;
        repaint();
    }

    // Canvas has no getter for its listener, so the menu keeps the one it is given
    public void setCommandListener(CommandListener l) {
        super.setCommandListener(l);
        this.listener = l;
    }

    public final void addItem(String item) {
        this.items.addElement(item);
        repaint();
    }

    public final String getItem(int index) {
        return (String) this.items.elementAt(index);
    }

    public final void setItem(int index, String item) {
        this.items.setElementAt(item, index);
        repaint();
    }

    public final int itemCount() {
        return this.items.size();
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * Paints the background, the title image at the top and as many items under it as fit,
     * scrolled so that the selected one shows.
     */
    protected final void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (this.backgroundImage != null) {
            g.drawImage(this.backgroundImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        int y = 2;
        if (this.titleImage != null) {
            g.drawImage(this.titleImage, getWidth() / 2, y, Graphics.HCENTER | Graphics.TOP);
            y += this.titleImage.getHeight() + 2;
        }
        // These are the rows that fit below the title, at least one. Example: height 200, title
        // ending at y = 50 and line height 20 give 150 / 20 = 7 rows.
        int visible = Math.max(1, (getHeight() - y) / this.lineHeight);
        // It scrolls only as far as needed. Example: with 7 rows, topIndex 0 and the selection
        // moved to 7, topIndex becomes 1, so the selection shows in the last row.
        if (this.selectedIndex < this.topIndex) {
            this.topIndex = this.selectedIndex;
        } else if (this.selectedIndex >= this.topIndex + visible) {
            this.topIndex = this.selectedIndex - visible + 1;
        }
        g.setFont(this.font);
        // Drawing stops at whichever ends first, the items or the visible rows.
        for (int i = this.topIndex; i < this.items.size() && i < this.topIndex + visible; ++i) {
            if (i == this.selectedIndex) {
                g.setColor(0x203060);
                g.fillRect(4, y, getWidth() - 8, this.lineHeight);
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0);
            }
            g.drawString(getItem(i), getWidth() / 2, y + 2, Graphics.HCENTER | Graphics.TOP);
            y += this.lineHeight;
        }
    }

    /**
     * UP or 2 and DOWN or 8 move the selection; FIRE or 5 selects the item.
     */
    protected final void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        // Both the game action and the raw digit key are accepted. At the first or last item the
        // key only causes a repaint.
        if ((action == UP || keyCode == KEY_NUM2) && this.selectedIndex > 0) {
            --this.selectedIndex;
        } else if ((action == DOWN || keyCode == KEY_NUM8) && this.selectedIndex < this.items.size() - 1) {
            ++this.selectedIndex;
        } else if ((action == FIRE || keyCode == KEY_NUM5) && this.listener != null) {
            // The canvas itself is passed as the source; until a listener is set, FIRE does
            // nothing.
            this.listener.commandAction(List.SELECT_COMMAND, this);
        }
        // The canvas repaints after every key, even one that changed nothing.
        repaint();
    }
}
