/*
 * Holds the shared-files folder path; load creates that folder, and any missing parents, when
 * absent.
 */
package unnamed;

import java.io.File;

/** The room's shared-files store. */
public class FileStore {
    public String path;
    public RoomContext room;

    public void load() {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }
}
