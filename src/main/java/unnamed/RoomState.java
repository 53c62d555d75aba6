/*
 * Holds the room's callback target, its owner and the bound conference.
 */
package unnamed;

import com.smiletiger.wps.Conference;

public class RoomState {
    public RoomContext room;
    public ConferenceRoom owner;
    public Conference conference;

    public void setConference(Conference c) {
        conference = c;
    }
}
