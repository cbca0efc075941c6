import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's one full-screen canvas and the services every screen calls: screen size, the soft
 * key bar, texts, keys, data and sounds. A thread runs the loop: it measures the ticks between
 * frames, updates the front end and repaints; keys reach the front end as they come. The canvas
 * is the nested View, since the static getGameAction the screens call cannot hide Canvas's own.
 */
public final class Engine implements Runnable {

    // The built-in commands and the texts of their labels.
    private static final int[] builtIn = {0, 1, 5, 9, 13, 14, 23};
    /**
     * Paired by index with builtIn, so both arrays must keep the same length and order.
     */
    private static final int[] builtInTextIds = {1966080, 1966081, 1966082, 1966083, 1966084, 1966085, 1966086};

    /**
     * Key codes taken as the left and right soft keys; they send the command set on that side
     * instead of a key.
     */
    private static final int SOFT_LEFT = -6;
    private static final int SOFT_RIGHT = -7;
    private static final int FRAME_MS = 40;

    public static View canvas;
    static GameMidlet midlet;
    private static Hashtable texts;
    private static Hashtable labels = new Hashtable();
    private static Font softKeyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static int leftCommand = -1;
    private static int rightCommand = -1;
    private static Vector players = new Vector();

    private Thread thread;
    private volatile boolean running;

    public Engine(GameMidlet midlet) {
        Engine.midlet = midlet;
        canvas = new View();
        canvas.setFullScreenMode(true);
        for (int i = 0; i < builtIn.length; i++) {
            defineCommand(builtIn[i], builtInTextIds[i], null, 0);
        }
    }

    // -------- Loop --------

    public void start() {
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    public void stop() {
        // Only clears the flag: the loop ends after its current frame and sleep, not at once.
        running = false;
        thread = null;
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            // Ticks include the sleep, so they are about FRAME_MS, more when a frame runs long;
            // the first frame gets close to 0.
            frame((int) (now - last));
            last = now;
            canvas.repaint();
            // Waits for paint to finish, so the frame time measured below includes drawing.
            canvas.serviceRepaints();
            // Sleep for what is left of FRAME_MS, at least 1 ms: a frame taking 15 ms sleeps 25,
            // one taking 60 still sleeps 1.
            long rest = FRAME_MS - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(Math.max(1, rest));
            }
            catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Advance the game by the ticks since the last frame.
     */
    public static void frame(int ticks) {
        // Keys and paint come from the system's thread and update from this loop, so all three
        // lock the midlet and never overlap.
        synchronized (midlet) {
            midlet.update(ticks);
        }
    }

    /**
     * The canvas: it draws the front end with the soft key bar over it and hands on the keys.
     */
    public static final class View extends Canvas {

        protected void paint(Graphics g) {
            synchronized (midlet) {
                midlet.paint(g);
            }
            // The front end may leave a narrower clip; the bar is drawn over the whole screen.
            g.setClip(0, 0, getWidth(), getHeight());
            paintSoftKeys(g);
        }

        private void paintSoftKeys(Graphics g) {
            // The bar is the bottom getSoftKeyHeight pixels; labels sit 2 pixels below its top and
            // 3 from the sides.
            int h = getSoftKeyHeight();
            int y = getHeight() - h;
            g.setFont(softKeyFont);
            g.setColor(0x303030);
            if (leftCommand >= 0) {
                g.drawString(label(leftCommand), 3, y + 2, Graphics.TOP | Graphics.LEFT);
            }
            if (rightCommand >= 0) {
                g.drawString(label(rightCommand), getWidth() - 3, y + 2, Graphics.TOP | Graphics.RIGHT);
            }
        }

        protected void keyPressed(int keyCode) {
            key(keyCode, 0);
        }

        protected void keyReleased(int keyCode) {
            key(keyCode, 1);
        }
    }

    private static String label(int command) {
        Integer textId = (Integer) labels.get(new Integer(command));
        // A command without a label draws as an empty string.
        return textId == null ? "" : getText(textId.intValue());
    }

    // -------- Keys --------

    /**
     * Hand a key to the front end: a soft key press as its command with state 3, other keys as
     * presses (0) and releases (1).
     */
    public static void key(int keyCode, int state) {
        // -2 marks a key that is not a soft key; a soft key with no command (-1) is dropped.
        int command = keyCode == SOFT_LEFT ? leftCommand : keyCode == SOFT_RIGHT ? rightCommand : -2;
        synchronized (midlet) {
            if (command == -2) {
                midlet.keyEvent(keyCode, state);
            }
            else if (command >= 0 && state == 0) {
                midlet.keyEvent(command, 3);
            }
        }
    }

    /**
     * The digit code of a key: up, left, fire, right and down give 50, 52, 53, 54 and 56 like the
     * keys 2, 4, 5, 6 and 8; other keys give 0.
     */
    public static int getGameAction(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM8:
                return keyCode;
            case SOFT_LEFT:
            case SOFT_RIGHT:
                return 0;
        }
        int action;
        try {
            // getGameAction throws IllegalArgumentException for a code that is not a valid key;
            // that counts as no key.
            action = canvas.getGameAction(keyCode);
        }
        catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case Canvas.UP:
                return Canvas.KEY_NUM2;
            case Canvas.LEFT:
                return Canvas.KEY_NUM4;
            case Canvas.FIRE:
                return Canvas.KEY_NUM5;
            case Canvas.RIGHT:
                return Canvas.KEY_NUM6;
            case Canvas.DOWN:
                return Canvas.KEY_NUM8;
            default:
                return 0;
        }
    }

    // -------- Soft keys --------

    public static void defineCommand(int id, int textId, Object unused, int priority) {
        // Defining an id again replaces its label; the text is looked up at each draw.
        labels.put(new Integer(id), new Integer(textId));
    }

    /**
     * @param position 1 left, 3 right, 0 the first free side from the left.
     */
    public static void setSoftKey(int command, int position) {
        // && binds before ||: position 0 takes the left side if free, else the right if free, else
        // changes nothing. Other positions change nothing.
        if (position == 1 || position == 0 && leftCommand < 0) {
            leftCommand = command;
        }
        else if (position == 3 || position == 0 && rightCommand < 0) {
            rightCommand = command;
        }
    }

    public static void clearSoftKeys() {
        leftCommand = -1;
        rightCommand = -1;
    }

    public static int getScreenWidth() {
        return canvas.getWidth();
    }

    public static int getScreenHeight() {
        return canvas.getHeight();
    }

    public static int getSoftKeyHeight() {
        // Font height plus 2 pixels above and below the label.
        return softKeyFont.getHeight() + 4;
    }

    // -------- Texts --------

    public static int getLanguage() {
        return 0;
    }

    /**
     * The text of an id, from /texts.txt: one "id=text" a line, # starts a comment.
     */
    public static String getText(int id) {
        // Read once, on the first call. After a failed read texts stays non-null, so the file is
        // not read again and missing ids give "#" and the id.
        if (texts == null) {
            texts = new Hashtable();
            try {
                InputStream in = Engine.class.getResourceAsStream("/texts.txt");
                // A missing file gives a null stream, and the failure lands in the catch below.
                InputStreamReader reader = new InputStreamReader(in, "UTF-8");
                StringBuffer line = new StringBuffer();
                for (int c = reader.read(); c >= 0; c = reader.read()) {
                    if (c != '\n') {
                        // \r is dropped so CRLF lines read like LF ones. The last line needs no
                        // newline, since it is added after the loop.
                        if (c != '\r') {
                            line.append((char) c);
                        }
                        continue;
                    }
                    addText(line.toString());
                    line.setLength(0);
                }
                addText(line.toString());
                reader.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        String text = (String) texts.get(new Integer(id));
        return text == null ? "#" + id : text;
    }

    private static void addText(String line) {
        int eq = line.indexOf('=');
        // The key must be non-empty and the line must not start with #. The value is everything
        // after the first =, untrimmed, so it may hold = itself.
        if (eq > 0 && line.charAt(0) != '#') {
            texts.put(Integer.valueOf(line.substring(0, eq).trim()), line.substring(eq + 1));
        }
    }

    /**
     * Put args[i] in place of each {i} in the text.
     */
    public static String formatText(String text, String[] args) {
        for (int i = 0; i < args.length; i++) {
            String mark = "{" + i + "}";
            // The search goes on after the inserted argument, so an argument holding its own mark
            // is not replaced again: "{0} and {0}" with "x" gives "x and x". An earlier argument
            // holding a later mark is replaced in that mark's pass.
            for (int at = text.indexOf(mark); at >= 0; at = text.indexOf(mark, at + args[i].length())) {
                text = text.substring(0, at) + args[i] + text.substring(at + mark.length());
            }
        }
        return text;
    }

    // -------- Data and sounds --------

    public static byte[] loadData(int id) {
        return ResourceLoader.load(id, false);
    }

    /**
     * Play a sound resource.
     * @param loops the times to play it, -1 for ever.
     */
    public static void playMusic(int id, int loops) {
        try {
            InputStream in = ResourceLoader.open(id);
            // Every sound resource is opened as WAV. The player is kept so stopSounds can close
            // it; any failure leaves nothing playing and nothing kept.
            Player player = Manager.createPlayer(in, "audio/x-wav");
            player.setLoopCount(loops);
            player.start();
            players.addElement(player);
        }
        catch (Throwable e) {
            // A machine without sound output plays nothing.
        }
    }

    public static void stopSounds() {
        for (int i = 0; i < players.size(); i++) {
            // Each close has its own try, so one failing does not stop the rest.
            try {
                ((Player) players.elementAt(i)).close();
            }
            catch (Throwable e) {
                // Already closed.
            }
        }
        players.removeAllElements();
    }

    public static void openPauseMenu() {
        midlet.openPauseMenu();
    }
}
