import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A box of items: the wrapped text of the game's message panels (style 2) and the full-screen
 * menu background with its list (style 11). Items of type 0 are list entries that can be
 * selected, items of type 1 are wrapped text; a value above 0 shows as +value beside the item.
 */
public final class TextPanel {

    /**
     * The commands the panel offers, in soft key order.
     */
    public int[] softKeys = new int[2];

    /**
     * The selected list entry, -1 when there is none.
     */
    public int selected = -1;

    private int style;
    private int border;
    private int gap;
    private int width;
    private int height;
    private int[] types;
    private String[] texts;
    private int[] values;
    private String[][] lines;
    private int offset;
    private int scrollDir;
    private int scrollTimer;

    /**
     * @param items the number of item slots; setItem adds more.
     * @param border the space in pixels between the box edge and the text.
     * @param gap the space in pixels between lines.
     */
    public void init(int items, int border, int gap) {
        this.border = border;
        this.gap = gap;
        // The size starts as the screen above the soft keys.
        types = new int[items];
        texts = new String[items];
        values = new int[items];
        width = Engine.getScreenWidth();
        height = Engine.getScreenHeight() - Engine.getSoftKeyHeight();
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setItem(int index, int type, String text, Sprite image, int value) {
        // Grows to index + 1 slots, keeping the earlier items.
        if (index >= texts.length) {
            int[] t = new int[index + 1];
            String[] s = new String[index + 1];
            int[] v = new int[index + 1];
            System.arraycopy(types, 0, t, 0, types.length);
            System.arraycopy(texts, 0, s, 0, texts.length);
            System.arraycopy(values, 0, v, 0, values.length);
            types = t;
            texts = s;
            values = v;
        }
        types[index] = type;
        texts[index] = text;
        values[index] = value;
        // The first list entry added becomes the selection; later ones leave it alone.
        if (selected < 0 && type == 0) {
            selected = index;
        }
        // Cleared so the next paint wraps the texts again.
        lines = null;
    }

    /**
     * @param fit whether the height shrinks to the text.
     */
    public void setSize(int width, int height, boolean fit) {
        this.width = width;
        this.height = height;
        // Wraps at the new width before measuring; with fit, height is the most the box may take.
        layout();
        if (fit) {
            // Example: 5 lines, a font 12 high, gap 2 and border 4 give 5 * 14 + 8 = 78.
            this.height = Math.min(height, contentHeight());
        }
    }

    public void open() {
        offset = 0;
        scrollDir = 0;
        layout();
    }

    private BitmapFont font() {
        // The style picks the font, so it must be set before the text is wrapped.
        return style == 11 ? FontManager.mainFont : FontManager.listFont;
    }

    private int lineHeight() {
        return font().getHeight() + gap;
    }

    private void layout() {
        lines = new String[texts.length][];
        for (int i = 0; i < texts.length; i++) {
            // A null text takes no lines. The wrap width leaves the border free on both sides.
            lines[i] = texts[i] == null ? new String[0] : wrapText(texts[i], font(), width - (border << 1));
        }
    }

    private int contentHeight() {
        int count = 0;
        for (int i = 0; i < lines.length; i++) {
            count += lines[i].length;
        }
        return count * lineHeight() + (border << 1);
    }

    public void update(int ms) {
        // A held up or down key keeps scrolling a line every 200 ms.
        if (scrollDir != 0) {
            scrollTimer -= ms;
            if (scrollTimer <= 0) {
                scroll(scrollDir);
                scrollTimer = 200;
            }
        }
    }

    private void scroll(int dir) {
        if (lines == null) {
            layout();
        }
        // Keeps offset between 0 and the part of the content below the box; a text shorter than
        // the box stays at 0.
        offset = Math.max(0, Math.min(offset + dir * lineHeight(), contentHeight() - height));
    }

    /**
     * Up and down scroll a text longer than the box, or move a list's selection.
     */
    public void keyEvent(int key, int state) {
        // State 0 reads the action; state 1 ends a held scroll.
        int action = state == 0 ? Engine.getGameAction(key) : 0;
        if (state == 1) {
            scrollDir = 0;
        }
        if (action != Canvas.KEY_NUM2 && action != Canvas.KEY_NUM8) {
            return;
        }
        int dir = action == Canvas.KEY_NUM2 ? -1 : 1;
        // With no list entry, up and down scroll the text.
        if (selected < 0) {
            scrollDir = dir;
            scrollTimer = 200;
            scroll(dir);
            return;
        }
        // Skips empty slots and wrapped text; at either end the selection stays where it is.
        for (int i = selected + dir; i >= 0 && i < texts.length; i += dir) {
            if (texts[i] != null && types[i] == 0) {
                selected = i;
                break;
            }
        }
        // Keep the selection in the box.
        int top = border;
        // top is the selected item's first line, measured from the content's top.
        for (int i = 0; i < selected; i++) {
            top += lines[i].length * lineHeight();
        }
        if (top - offset < border) {
            offset = top - border;
        }
        else if (top + lineHeight() - offset > height - border) {
            offset = top + lineHeight() - height + border;
        }
    }

    public void paint(Graphics g) {
        paintAt(g, 0, 0);
    }

    public void paintAt(Graphics g, int x, int y) {
        if (lines == null) {
            layout();
        }
        if (style == 11) {
            // The gradient fills the whole screen whatever x and y are.
            GameScreen.fillGradient(g, x, y, Engine.getScreenWidth(), Engine.getScreenHeight(), 0xfff1c4, 0xf4b860, 4);
        }
        BitmapFont font = font();
        g.setClip(x, y, width, height);
        int ty = y + border - offset;
        for (int i = 0; i < lines.length; i++) {
            for (int k = 0; k < lines[i].length; k++) {
                if (i == selected) {
                    g.setColor(0xffffff);
                    // Every line of the selected item is highlighted.
                    g.fillRect(x + border, ty, width - (border << 1), lineHeight());
                }
                if (types[i] == 0 && style == 11) {
                    font.drawString(g, lines[i][k], x + (width >> 1), ty, Graphics.TOP | Graphics.HCENTER);
                }
                else {
                    font.drawString(g, lines[i][k], x + border, ty, Graphics.TOP | Graphics.LEFT);
                }
                // The value goes only on an item's first line.
                if (k == 0 && values[i] > 0) {
                    font.drawString(g, "+" + values[i], x + width - border, ty, Graphics.TOP | Graphics.RIGHT);
                }
                ty += lineHeight();
            }
        }
        // Restores the full screen, not the clip held before.
        g.setClip(0, 0, Engine.getScreenWidth(), Engine.getScreenHeight());
    }

    public void release() {
        // An empty texts array makes layout give no lines; types and values keep their size.
        texts = new String[0];
        lines = null;
        selected = -1;
    }

    /**
     * Break a text into lines no wider than width, and at the two characters backslash-n.
     */
    public static String[] wrapText(String text, BitmapFont font, int width) {
        Vector result = new Vector();
        int start = 0;
        while (true) {
            int end = text.indexOf("\\n", start);
            String part = end < 0 ? text.substring(start) : text.substring(start, end);
            wrapLine(part, font, width, result);
            if (end < 0) {
                break;
            }
            // Skips both characters of the marker.
            start = end + 2;
        }
        String[] lines = new String[result.size()];
        result.copyInto(lines);
        return lines;
    }

    private static void wrapLine(String text, BitmapFont font, int width, Vector result) {
        while (font.stringWidth(text) > width) {
            // Break at the last space that fits, or inside a word too long for a line.
            int cut = 1;
            // cut stays at least 1, so each pass takes a character even when a single one is too
            // wide.
            while (cut < text.length() && font.stringWidth(text.substring(0, cut + 1)) <= width) {
                cut++;
            }
            // Searching from cut also finds a space right after the prefix that fits. A space at 0
            // is not used, since it would leave an empty line.
            int space = text.lastIndexOf(' ', cut);
            if (space > 0) {
                result.addElement(text.substring(0, space));
                text = text.substring(space + 1);
            }
            else {
                result.addElement(text.substring(0, cut));
                text = text.substring(cut);
            }
        }
        // The rest is always added, so an empty part, as between two markers, gives an empty line.
        result.addElement(text);
    }
}
