import javax.microedition.lcdui.Graphics;

public final class DigitRenderer {
    private int refX;

    private int refY;

    byte[] digits;

    Sprite sprite;

    private int cachedValue;

    public DigitRenderer(Sprite sprite) {
        this.sprite = sprite;
        // Offsets are read once here.
        this.refX = this.sprite.getRefX();
        this.refY = this.sprite.getRefY();
    }

    public final void draw(Graphics g, int x, int y, int value) {
        if (sprite == null) {
            return;
        }

        byte[] d = toDigits(value);

        y += refY;
        for (int i = 0; i < d.length; ++i) {
            // each digit is drawn with the sprite frame of the same index
            sprite.setFrame(d[i]);
            sprite.draw(g, x + refX, y);

            // Advance by this frame's width plus a one-pixel gap.
            x += sprite.getWidth() + 1;
        }
    }

    // splits the decimal form of the value into digits, reusing the last result
    final byte[] toDigits(int value) {
        // cachedValue starts at 0, so the null check forces the first build; callers share the
        // returned array.
        if ((value == cachedValue) && (digits != null))
            return digits;

        char[] chars = Integer.toString(value).toCharArray();
        // For 305 this gives {3, 0, 5}.
        byte[] result = new byte[chars.length];
        for (int i = 0; i < chars.length; ++i) {
            result[i] = (byte) Character.digit(chars[i], 10);
        }
        cachedValue = value;
        digits = result;
        return digits;
    }
}
