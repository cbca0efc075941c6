import javax.microedition.lcdui.Graphics;

/**
 * A sprite of frames of one size, with a reference point, frame data and one animation that
 * runs through the frames in order. The pictures are missing: a frame is drawn as a blank
 * placeholder box of its size, with the frame's glyph when the sprite has glyphs.
 *
 * The data is text: a header line "frames width height refX refY frameMs [glyphs]", then one
 * line of shorts for each frame.
 */
public final class Sprite {

    private int width;
    private int height;
    private int refX;
    private int refY;
    private int frameCount;
    private int frameMs;
    private String glyphs;
    private short[] frameData;
    private int[] frameStart;
    private int frame;

    // The animation: runs left (-1 forever), time into the current frame, and done.
    private boolean running;
    private int loops;
    private int elapsed;
    private boolean done;

    // Read position in the data while parsing.
    private byte[] data;
    private int pos;

    /**
     * @param data the sprite resource.
     * @param play whether the animation loops from the start.
     */
    public Sprite(byte[] data, boolean play) {
        this.data = data;
        frameCount = nextInt();
        width = nextInt();
        height = nextInt();
        refX = nextInt();
        refY = nextInt();
        frameMs = nextInt();
        skipSpaces();
        // The glyph string is an optional last token on the header line.
        if (pos < data.length && data[pos] != '\n' && data[pos] != '\r') {
            int start = pos;
            // The token ends at the first byte at or below space, so glyphs hold no spaces; glyph
            // k belongs to frame k.
            while (pos < data.length && data[pos] > ' ') {
                pos++;
            }
            glyphs = new String(data, start, pos - start);
        }
        // Frame k's shorts are on line k + 2; count them first, then read them.
        frameStart = new int[frameCount + 1];
        // Upper bound: every value but the last needs a digit and a separator, so there are at
        // most half as many values as bytes, plus one.
        short[] values = new short[data.length / 2 + 1];
        int count = 0;
        for (int k = 0; k < frameCount; k++) {
            // Steps past the '\n' ending the line before, together with any '\r' ahead of it.
            nextLine();
            frameStart[k] = count;
            while (true) {
                skipSpaces();
                // Frame lines may hold only integers, spaces and tabs; a line ends at '\r' or
                // '\n'.
                if (pos >= data.length || data[pos] == '\n' || data[pos] == '\r') {
                    break;
                }
                values[count++] = (short) nextInt();
            }
        }
        // End marker: frame k's shorts run from frameStart[k] up to frameStart[k + 1].
        frameStart[frameCount] = count;
        frameData = new short[count];
        System.arraycopy(values, 0, frameData, 0, count);
        // The bytes are needed only while parsing.
        this.data = null;
        if (play && frameMs > 0 && frameCount > 1) {
            setAnimation(0, -1, true);
        }
    }

    private void skipSpaces() {
        while (pos < data.length && (data[pos] == ' ' || data[pos] == '\t')) {
            pos++;
        }
    }

    private void nextLine() {
        while (pos < data.length && data[pos] != '\n') {
            pos++;
        }
        pos++;
    }

    private int nextInt() {
        skipSpaces();
        boolean negative = pos < data.length && data[pos] == '-';
        if (negative) {
            pos++;
        }
        int value = 0;
        while (pos < data.length && data[pos] >= '0' && data[pos] <= '9') {
            value = value * 10 + data[pos++] - '0';
        }
        return negative ? -value : value;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRefX() {
        return refX;
    }

    public int getRefY() {
        return refY;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public void setFrame(int index) {
        // index must be below frameCount, since getFrameDataStart reads frameStart with it.
        frame = index;
    }

    /**
     * Draw the current frame with its reference point at x, y.
     */
    public void draw(Graphics g, int x, int y) {
        int left = x - refX;
        int top = y - refY;
        g.setColor(0x808080);
        // Width - 1 and height - 1 make the outline cover exactly width by height pixels.
        g.drawRect(left, top, width - 1, height - 1);
        if (glyphs != null && frame < glyphs.length()) {
            g.setColor(0x000000);
            g.drawChar(glyphs.charAt(frame), left + width / 2, top + (height - g.getFont().getHeight()) / 2,
                Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Start the animation; the game has one, running through all frames.
     * @param animation the animation, 0.
     * @param loops the runs to play, -1 for ever.
     * @param restart whether it starts again from the first frame.
     */
    public void setAnimation(int animation, int loops, boolean restart) {
        // Without restart, the frame and the time spent in it carry on.
        if (restart) {
            frame = 0;
            elapsed = 0;
        }
        this.loops = loops;
        running = true;
        done = false;
    }

    public void animate(int ms) {
        if (!running || frameMs <= 0) {
            return;
        }
        elapsed += ms;
        // A long step can pass several frames: frameMs 100 and ms 250 advance two, with 50 left
        // over.
        while (elapsed >= frameMs && running) {
            elapsed -= frameMs;
            // A run ends when frame reaches frameCount. Only a positive count runs out: loops 2
            // plays twice and stops on the last frame; -1 and 0 loop forever.
            if (++frame < frameCount) {
                continue;
            }
            // The end of a run: loop again, or stop on the last frame once the runs are used up.
            if (loops > 0 && --loops == 0) {
                frame = frameCount - 1;
                running = false;
                done = true;
            }
            else {
                frame = 0;
            }
        }
    }

    public boolean isAnimationDone() {
        return done;
    }

    /**
     * The shorts of all frames in one array; getFrameDataStart gives where the current frame's
     * begin.
     */
    public short[] getFrameData() {
        return frameData;
    }

    public int getFrameDataStart() {
        return frameStart[frame];
    }

    public void release() {
        // Sprites share their resource bytes through ResourceLoader; nothing is held here.
    }
}
