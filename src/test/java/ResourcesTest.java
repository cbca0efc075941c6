/*
 * Checks the game's resources by scanning its source for int literals of six or seven digits and
 * reading each as a packed id whose upper bits, id >> 16, name a pack. Ids in text packs must give
 * non-empty text; ids in sprite packs must load with a size and frames. boot builds the literal
 * set once and first removes values that are not ids, so they are not checked as ones. A last test
 * checks a data block, the angle tables and some sound ids.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.BeforeClass;
import org.junit.Test;

public class ResourcesTest {

    private static final TreeSet<Integer> literals = new TreeSet<Integer>();

    @BeforeClass
    public static void boot() throws Exception {
        Harness.start();
        // The literals that are neither texts nor sprites: the dial's colours, the map's sea and
        // a sound.
        Field colors = DialPuzzleScreen.class.getDeclaredField("colorTable");
        colors.setAccessible(true);
        TreeSet<Integer> other = new TreeSet<Integer>();
        // colorTable is a static int array, so it is read with a null owner.
        for (int color : (int[]) colors.get(null)) {
            other.add(color);
        }
        // 2870453 >> 16 is 43, inside sprite packs 40 to 43, so it would be loaded as a sprite.
        other.add(2870453);
        // 524289 >> 16 is 8, a text pack; dataAndSoundsExist checks it as a sound instead.
        other.add(524289);
        // Every int literal of the game's code, comments left out.
        for (File file : new File("src/main/java").listFiles()) {
            // Only line comments are stripped before the scan.
            String code = new String(Files.readAllBytes(file.toPath()), "UTF-8").replaceAll("//[^\n]*", "");
            // Word boundaries keep digits inside longer numbers from matching; literals of five
            // digits, such as 66668, are not picked up.
            Matcher m = Pattern.compile("\\b\\d{6,7}\\b").matcher(code);
            while (m.find()) {
                literals.add(Integer.valueOf(m.group()));
            }
        }
        literals.removeAll(other);
    }

    private static void assertText(int id) {
        String text = Engine.getText(id);
        // A text that starts with '#' or is empty counts as unresolved.
        assertFalse("text " + id, text.startsWith("#") || text.length() == 0);
    }

    @Test
    public void everyTextIdResolves() throws Exception {
        int count = 0;
        for (int id : literals) {
            int pack = id >> 16;
            // 1966080 is 30 << 16, so this range is pack 30 with low parts 0 to 119.
            if (pack == 8 || pack == 14 || pack == 15 || pack == 16 || id >= 1966080 && id < 1966200) {
                assertText(id);
                count++;
            }
        }
        // The floor stops the check from passing when the scan finds almost no text ids.
        assertTrue(count > 150);
        // Every entry of both PlayScreen tables must resolve too, whatever its pack.
        for (String name : new String[]{"gridCodes", "gridTextIds"}) {
            Field field = PlayScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            for (int[] row : (int[][]) field.get(null)) {
                for (int id : row) {
                    assertText(id);
                }
            }
        }
        // Each answer text holds the right answer and two wrong ones.
        assertEquals(3, Engine.getText(4).split("\\\\n").length);
    }

    @Test
    public void everySpriteIdLoads() {
        int count = 0;
        for (int id : literals) {
            if (id >> 16 >= 40 && id >> 16 <= 43) {
                Sprite sprite = GameScreen.loadImage(id);
                assertTrue("sprite " + id, sprite.getWidth() > 0 && sprite.getHeight() > 0 && sprite.getFrameCount() > 0);
                count++;
            }
        }
        // An exact count, so adding or removing a sprite literal in the game's code changes it.
        assertEquals(271, count);
    }

    @Test
    public void dataAndSoundsExist() {
        // Only the block's length, 384, is checked.
        assertEquals(384, Engine.loadData(851969).length);
        // The angle tables: a quarter turn is 64 steps, scaled by 1024.
        assertEquals(0, GameScreen.sin(0));
        assertEquals(1024, GameScreen.cos(0));
        // sin(64), a quarter turn, is 1024; sin(192), three quarters, is -1024.
        assertEquals(1024, GameScreen.sin(64));
        assertEquals(-1024, GameScreen.sin(192));
        for (int id : new int[]{524289, 589824, 655360, 655361, 1376256}) {
            assertNotNull("sound " + id, ResourceLoader.load(id, false));
        }
    }
}
