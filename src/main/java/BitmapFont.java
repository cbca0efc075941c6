import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One of the game's fonts. The glyph art is missing, so a device font draws the text in the
 * font's colour.
 */
public final class BitmapFont {

    private Font font;
    private int color;

    /**
     * Always the proportional face; style and size take the Font constants.
     */
    public BitmapFont(int style, int size, int color) {
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, style, size);
        this.color = color;
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        // Font and colour are set on every draw, since the same Graphics also draws the soft key
        // bar in its own font and colour.
        g.setFont(font);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    public void drawChar(Graphics g, char c, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(color);
        g.drawChar(c, x, y, anchor);
    }

    public int stringWidth(String s) {
        return font.stringWidth(s);
    }

    public int charWidth(char c) {
        return font.charWidth(c);
    }

    public int getHeight() {
        return font.getHeight();
    }
}
