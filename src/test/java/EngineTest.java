/*
 * Checks three Engine services on the midlet that Harness starts: device key codes mapped to digit
 * key codes, soft keys reaching a screen as its commands, and placeholders filled in a loaded
 * text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

public class EngineTest {

    private static GameMidlet midlet;

    @BeforeClass
    public static void boot() throws Exception {
        // Harness.start boots the game only while Engine.midlet is null, so every test class in
        // the JVM gets the same midlet and its state.
        midlet = Harness.start();
    }

    @Test
    public void arrowsFireAndDigitsGiveTheDigitCodes() {
        Canvas canvas = Engine.canvas;
        // The two arrays are parallel: each action, once mapped, must equal the digit at the same
        // index, so UP gives KEY_NUM2 and FIRE gives KEY_NUM5.
        int[] actions = {Canvas.UP, Canvas.LEFT, Canvas.FIRE, Canvas.RIGHT, Canvas.DOWN};
        int[] digits = {Canvas.KEY_NUM2, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM8};
        for (int i = 0; i < actions.length; i++) {
            // Each action first goes through the canvas to its device key code, the code a real
            // key press delivers.
            assertEquals(digits[i], Engine.getGameAction(canvas.getKeyCode(actions[i])));
            // A digit key maps to itself.
            assertEquals(digits[i], Engine.getGameAction(digits[i]));
        }
        // Keys outside these five, such as 1 or the left soft key (-6), map to 0.
        assertEquals(0, Engine.getGameAction(Canvas.KEY_NUM1));
        assertEquals(0, Engine.getGameAction(Harness.SOFT_LEFT));
    }

    @Test
    public void softKeysReachTheScreenAsTheirCommands() {
        // The main menu's left soft key is Select (0); the rewards list's right one is Back (5).
        assertEquals(GameMidlet.MENU, midlet.screen);
        // Seven presses of 8 move the menu selection from entry 0 to entry 7, the rewards list.
        for (int i = 0; i < 7; i++) {
            Harness.press(Canvas.KEY_NUM8);
        }
        Harness.press(Harness.SOFT_LEFT);
        assertEquals(GameMidlet.REWARDS, midlet.screen);
        // The left soft key keeps the rewards list open; only the right one goes back.
        Harness.press(Harness.SOFT_LEFT);
        assertEquals(GameMidlet.REWARDS, midlet.screen);
        Harness.press(Harness.SOFT_RIGHT);
        assertEquals(GameMidlet.MENU, midlet.screen);
    }

    @Test
    public void formatTextFillsEachPlaceholder() {
        // 1048597 >> 16 is 16, so this text comes from pack 16, one of the packs ResourcesTest
        // resolves.
        String text = Engine.formatText(Engine.getText(1048597), new String[]{"10", "20"});
        assertTrue(text, text.indexOf("10") >= 0 && text.indexOf("20") >= 0);
        // No opening brace left means no placeholder stayed unfilled.
        assertFalse(text, text.indexOf('{') >= 0);
    }
}
