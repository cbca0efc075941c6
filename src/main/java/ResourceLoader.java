import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Reads the game's resources from the jar. Resource id is pack << 16 | entry and lives at
 * /res/pack/entry.
 */
public final class ResourceLoader {

    private static Hashtable cache = new Hashtable();

    /**
     * The bytes of a resource, or null when the jar has no such resource.
     * @param id the resource id.
     * @param keep whether the bytes are kept for the next load of the same id.
     */
    public static byte[] load(int id, boolean keep) {
        // Hashtable keys must be objects.
        Integer key = new Integer(id);
        byte[] data = (byte[]) cache.get(key);
        if (data != null) {
            return data;
        }
        InputStream in = open(id);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // The first read that gives no bytes ends the copy.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            data = out.toByteArray();
        }
        catch (IOException e) {
            return null;
        }
        if (keep) {
            // Later loads of this id return this same array, so a change to it shows in theirs.
            cache.put(key, data);
        }
        return data;
    }

    public static InputStream open(int id) {
        // Example: pack 30, entry 5 is id 0x1E0005, read from /res/30/5.
        return ResourceLoader.class.getResourceAsStream("/res/" + (id >> 16) + "/" + (id & 0xffff));
    }
}
