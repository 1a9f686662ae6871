package analytics2;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The event cache file that the older SDK left in the app's files folder, read once for the V3
 * upload.
 */
public class EventCacheFile {
    static final String FILE_NAME = "eas_event_cache";
    private static EventCacheFile instance;
    private final File file;

    private EventCacheFile(Context context) {
        file = new File(context.getFilesDir(), FILE_NAME);
    }

    public static synchronized EventCacheFile getInstance(Context context) {
        if (instance == null) {
            instance = new EventCacheFile(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns the file's text and empties the file; "" when there is none.
     */
    public synchronized String readData() {
        if (!file.exists()) {
            return "";
        }
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            new FileOutputStream(file).close();
            return text;
        } catch (Exception e) {
            return "";
        }
    }
}
