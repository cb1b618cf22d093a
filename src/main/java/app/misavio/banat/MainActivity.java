package app.misavio.banat;

import com.facebook.common.memory.MemoryTrimmableRegistry;
import com.facebook.common.memory.NoOpMemoryTrimmableRegistry;

/** The settings that AlbumViewActivity reads. */
public class MainActivity {
    // No Amplitude key exists for this build.
    public static String amplitudeID;
    public static String albumServer = "https://photos.example/api/index";
    public static MemoryTrimmableRegistry frescoMemoryTrimmableRegistry = NoOpMemoryTrimmableRegistry.getInstance();
}
