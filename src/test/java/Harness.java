import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts the game once a JVM in MicroEmulator's headless host, on a 240x320 screen with records
 * in memory, stops the loop thread, and then drives frames and keys itself.
 */
public final class Harness {

    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;

    private static Graphics graphics;

    public static GameMidlet start() throws Exception {
        if (Engine.midlet == null) {
            org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "240", "320", "GameMidlet"});
            for (int i = 0; i < 100 && (Engine.midlet == null || Engine.midlet.game == null); i++) {
                Thread.sleep(50);
            }
            Engine.midlet.pauseApp();
            Thread.sleep(100);
            graphics = Image.createImage(240, 320).getGraphics();
        }
        return Engine.midlet;
    }

    /**
     * Run frames of the given ticks, each updated and painted.
     */
    public static void frames(int count, int ticks) {
        for (int i = 0; i < count; i++) {
            Engine.frame(ticks);
            graphics.setClip(0, 0, 240, 320);
            Engine.midlet.paint(graphics);
        }
    }

    /**
     * Press and release a key, then run a frame.
     */
    public static void press(int keyCode) {
        Engine.key(keyCode, 0);
        Engine.key(keyCode, 1);
        frames(1, 50);
    }
}
