/*
 * Names the user shown in one of the room's video slots.
 */
package unnamed;

import com.smiletiger.wpcommon.UserInfo;

public class VideoSlot {
    public UserInfo user;

    public VideoSlot(UserInfo user) {
        this.user = user;
    }
}
