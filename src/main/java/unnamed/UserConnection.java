package unnamed;

/** A user's connection to the room, keyed by the user's key. */
public class UserConnection {
    // A user whose last poll is older than this is dropped from the room.
    static final long POLL_TIMEOUT = 60000;

    public String key;
    public UserEntry userEntry;
    private RoomContext room;

    public UserConnection(String key) {
        this.key = key;
    }

    public void attach(RoomContext room) {
        this.room = room;
    }

    public void disconnect() {
        room = null;
    }

    public void poll() {
        if (room == null || userEntry == null) {
            return;
        }
        if (System.currentTimeMillis() - userEntry.info.getLastPollingTime() > POLL_TIMEOUT) {
            room.removeUser(key);
        }
    }
}
