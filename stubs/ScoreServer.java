import java.util.Vector;

/**
 * Stand-in for the game's online score server, which can't be had here: it keeps each
 * submitted score and prints it.
 */
public final class ScoreServer {

    public static final Vector submitted = new Vector();

    public static void submit(int variant, int score) {
        submitted.addElement(new int[]{variant, score});
        System.out.println("Score submitted: variant " + variant + ", " + score + " points");
    }
}
