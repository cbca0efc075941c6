import javax.microedition.lcdui.Graphics;

/**
 * A burst of sparks that fly out from a point and fall back; each of the four types has its own
 * colours.
 */
public final class ParticleEffect {

    private static final int COUNT = 24;
    private static final int[][] colors = {{0xffd700, 0xff8c00}, {0xff4f7b, 0xffffff}, {0x4fc3ff, 0x2050ff},
        {0x7cff4f, 0xffff60}};

    // Positions and speeds in 1/1024 pixel units; speeds per 100 ms.
    private int[] x;
    private int[] y;
    private int[] dx;
    private int[] dy;
    private int type;
    private int age;
    private int originX;
    private int originY;

    public void start(int type, int x, int y) {
        this.type = type;
        originX = x;
        originY = y;
        this.x = new int[COUNT];
        this.y = new int[COUNT];
        dx = new int[COUNT];
        dy = new int[COUNT];
        age = 0;
        for (int i = 0; i < COUNT; i++) {
            // Pixels become 1/1024 units: x = 5 starts the spark at 5120.
            this.x[i] = x << 10;
            this.y[i] = y << 10;
            int angle = GameScreen.randomInt(256);
            int speed = 2 + GameScreen.randomInt(6);
            dx[i] = GameScreen.cos(angle) * speed;
            // Negated because screen y grows downward, so a positive sine sends the spark up.
            dy[i] = -GameScreen.sin(angle) * speed;
        }
    }

    public void update(int ms) {
        if (x == null) {
            return;
        }
        age += ms;
        for (int i = 0; i < COUNT; i++) {
            // Multiplying before dividing keeps the fraction of short frames: dx 3000 over 16 ms
            // moves 480 units.
            this.x[i] += dx[i] * ms / 100;
            this.y[i] += dy[i] * ms / 100;
            // Gravity pulls each spark down by a pixel per 100 ms each 100 ms.
            dy[i] += 1024 * ms / 100;
        }
        // The burst repeats every two seconds from where it started.
        if (age > 2000) {
            // A restart allocates fresh arrays and picks new random directions.
            start(type, originX, originY);
        }
    }

    public void paint(Graphics g) {
        if (x == null) {
            return;
        }
        for (int i = 0; i < COUNT; i++) {
            g.setColor(colors[type][i & 1]);
            // Back to whole pixels; the offset of 1 centres the 3 by 3 dot on the spark.
            g.fillRect((x[i] >> 10) - 1, (y[i] >> 10) - 1, 3, 3);
        }
    }

    public void release() {
        x = null;
        y = null;
        dx = null;
        dy = null;
    }
}
