/*
 * Checks sprite animation and frame data, text wrapping and text-panel scrolling, after
 * Harness.start sets up the environment once for the whole class. The scrolling test paints the
 * panel into an image and compares the pixel arrays from before and after each key event.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class WidgetsTest {

    @BeforeClass
    public static void boot() throws Exception {
        Harness.start();
    }

    @Test
    public void theMapPadlockPlaysOnceAndTheArrowsLoop() {
        Sprite padlock = GameScreen.loadImage(2687023);
        padlock.setAnimation(0, 1, true);
        int ms = 0;
        // The 10000 ms cap stops the test from spinning forever if the animation never reports
        // done.
        while (!padlock.isAnimationDone() && ms < 10000) {
            padlock.animate(50);
            ms += 50;
        }
        assertTrue(padlock.isAnimationDone());
        // After its run the padlock stays on its last frame.
        padlock.animate(1000);
        assertTrue(padlock.isAnimationDone());

        Sprite arrow = GameScreen.loadImage(2752551);
        arrow.setAnimation(0, -1, true);
        // With -1 as the second argument, even 100000 ms of animation leaves the arrow unfinished.
        arrow.animate(100000);
        assertFalse(arrow.isAnimationDone());
    }

    @Test
    public void frameDataStartsWhereTheCurrentFramesShortsBegin() {
        Sprite sprite = new Sprite("3 10 8 5 4 100\n7 -2\n\n1 2 3\n".getBytes(), false);
        sprite.setFrame(2);
        // Frames 2 and 1 both start at index 2, and getFrameData returns all five shorts, 7 and -2
        // followed by 1, 2 and 3.
        assertEquals(2, sprite.getFrameDataStart());
        assertArrayEquals(new short[]{7, -2, 1, 2, 3}, sprite.getFrameData());
        sprite.setFrame(1);
        assertEquals(2, sprite.getFrameDataStart());
    }

    @Test
    public void wrapTextBreaksAtTheWidthAndAtBackslashN() {
        BitmapFont font = FontManager.listFont;
        // The wrap width equals the width of "one two three", so that phrase fills the first line
        // exactly. The "\\n" in the source is a literal backslash and n, which also breaks the
        // line.
        String[] lines = TextPanel.wrapText("one two three four five six\\nseven", font, font.stringWidth("one two three"));
        assertArrayEquals(new String[]{"one two three", "four five six", "seven"}, lines);
        // Two breaks in a row yield an empty line between "a" and "b".
        assertArrayEquals(new String[]{"a", "", "b"}, TextPanel.wrapText("a\\n\\nb", font, 100));
    }

    @Test
    public void aTextPanelScrollsALongTextWithUpAndDown() {
        TextPanel panel = new TextPanel();
        panel.init(1, 1, 3);
        panel.setStyle(2);
        panel.setItem(0, 1, "line one\\nline two\\nline three\\nline four\\nline five\\nline six", null, 0);
        // The panel is two rows tall and holds six lines, so it can scroll.
        panel.setSize(200, 2 * (FontManager.listFont.getHeight() + 3), false);
        panel.open();
        int[] top = pixels(panel);
        panel.keyEvent(Canvas.KEY_NUM8, 0);
        int[] scrolled = pixels(panel);
        assertFalse(java.util.Arrays.equals(top, scrolled));
        panel.keyEvent(Canvas.KEY_NUM8, 1);
        // A single NUM2 after one NUM8 brings back the starting pixels.
        panel.keyEvent(Canvas.KEY_NUM2, 0);
        assertArrayEquals(top, pixels(panel));
        // The top is as far up as it goes.
        panel.keyEvent(Canvas.KEY_NUM2, 0);
        assertArrayEquals(top, pixels(panel));
    }

    private static int[] pixels(TextPanel panel) {
        Image image = Image.createImage(200, 60);
        panel.paintAt(image.getGraphics(), 0, 0);
        int[] rgb = new int[200 * 60];
        // The scan length of 200 matches the image width, so rows are packed one after another
        // into the array.
        image.getRGB(rgb, 0, 200, 0, 0, 200, 60);
        return rgb;
    }
}
