package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public class RecordingWriter {
    /** Writes the recording file's header: "SSR", the format version and the start time (ms). */
    public static void writeHeader(DataOutputStream out) throws IOException {
        out.writeBytes("SSR");
        out.writeShort(1);
        out.writeLong(System.currentTimeMillis());
    }
}
