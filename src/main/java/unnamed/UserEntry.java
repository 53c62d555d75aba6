/*
 * Wraps a user's info as the room stores it; the key is read from that info.
 */
package unnamed;

import com.smiletiger.wpcommon.UserInfo;

public class UserEntry {
    public UserInfo info;

    public UserEntry(UserInfo info) {
        this.info = info;
    }

    public String getKey() {
        return info.getKey();
    }
}
