package unnamed;

/** What the room's helpers call back on. */
public interface RoomContext {
    void removeUser(String key);
}
