package unnamed;

import java.net.URLDecoder;

public class FileNames {
    /** Stored names are URL-encoded as the room encodes its id; a name that does not decode stays. */
    public static String displayName(String stored) {
        try {
            return URLDecoder.decode(stored);
        } catch (IllegalArgumentException e) {
            return stored;
        }
    }
}
