/*
 * Holds the live state of one conference: who is in it, their connections, chat, questions, video
 * slots, leases, the active speaker and an optional recording file. Users join through addUser
 * either into a main table (slot 0) or into per-slot group tables, and each gets a small temporary
 * id that is indexed separately for lookup. Joining, leaving and flag updates lock on the main
 * user table. Chat, membership and video-slot changes each bump a version counter so pollers can
 * tell what changed. When the last user leaves, chat and questions are cleared, and on the slot-0
 * path the recording is closed too.
 */
package unnamed;

import com.smiletiger.wpcommon.Answer;
import com.smiletiger.wpcommon.FileInfo;
import com.smiletiger.wpcommon.Question;
import com.smiletiger.wpcommon.TextMessage;
import com.smiletiger.wpcommon.UserInfo;
import com.smiletiger.wps.Conference;
import com.smiletiger.wps.DownLinkEvent;
import com.smiletiger.wpsapi.ConferenceEvent;
import com.smiletiger.wpsapi.ConferenceListener;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ConferenceRoom implements RoomContext {
    public Hashtable leases = new Hashtable();

    /**
     * Users added with slot 0, keyed by user key; only these count for membership events,
     * getConnections, getUsers and touchUser.
     */
    private Hashtable groupedUsers = new Hashtable();
    /**
     * Index from temporary id (as an Integer) to the entry, kept in step with both user tables by
     * addUser and removeUser.
     */
    private Hashtable usersByTmpId = new Hashtable();
    public Hashtable userConnections = new Hashtable();
    /**
     * Maps a non-zero slot id (Short) to its own table of users keyed by user key; a table is
     * dropped once its last user leaves.
     */
    private Hashtable slotGroups = new Hashtable();
    public boolean locked = false;
    public DataOutputStream recordStream = null;
    private Vector chatHistory = new Vector();
    private Vector questions = new Vector();
    private Hashtable videoSlots = new Hashtable();
    public int membershipVersion = 0;
    public int chatVersion = 0;
    public int slotVersion = 0;
    public Vector queue = null;
    public Conference conference = null;
    public Vector recentSenders = new Vector();
    public FileStore fileContext = new FileStore();
    public String filesPath;
    public String logPath;
    public UserInfo presenter;
    public String conferenceId;
    public Short shortId;
    public Vector pendingRequests = new Vector();

    /**
     * Opens the recording lazily and returns the same stream until it is closed; returns null if
     * opening failed, so the next call tries again.
     */
    public final DataOutputStream openRecordStream() {
        if (recordStream != null) {
            return recordStream;
        }

        try {
            // The file name is the current time to the second plus a quoted literal suffix, so two
            // opens within one second would pick the same name.
            String fileName =
                (new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss.'ssr'")).format(new Date());
            File base = new File("wvhome/default/record");
            File dir =
                new File("wvhome/default/record/" + conferenceId + "/");
            // Comparing canonical paths keeps the per-conference directory inside the record base,
            // even if the id contains ".." or separators.
            String basePath = base.getCanonicalPath();
            String dirPath = dir.getCanonicalPath();
            if (!dirPath.equals(basePath)
                    && !dirPath.startsWith(basePath + File.separator)) {
                throw new IOException("Invalid record directory: " + conferenceId);
            }
            dir.mkdirs();
            recordStream =
                    new DataOutputStream(new BufferedOutputStream(new FileOutputStream(
                                                         new File(dir, fileName))));

            // The header goes out before any data, so a stream handed out by this method always
            // starts with it.
            RecordingWriter.writeHeader(recordStream);
        } catch (IOException e) {
            // Any failure, including the directory check above, leaves no stream, and callers must
            // handle a null result.
            recordStream = null;
        }

        return recordStream;
    }


    private void closeRecordStream() {
        if (recordStream != null) {
            try {
                recordStream.close();
                recordStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    public Integer lowWaterMark = new Integer(0);
    public Integer highWaterMark = new Integer(0);

    /**
     * Builds the per-conference log and file directories from the URL-encoded id, then loads the
     * stored file list.
     */
    public ConferenceRoom(String conferenceId) {
        this.conferenceId = conferenceId;
        logPath =
                "wvhome/default/conf-logs/" + URLEncoder.encode(conferenceId);

        // Failure to create the log directory is ignored; appendLogLine will then just report each
        // failed write.
        try {
            File f = new File(logPath);
            if (!f.exists()) {
                f.mkdirs();
                Runtime.getRuntime().exec("chmod 777 " + f.getAbsolutePath());
            }
        } catch (Exception ignored) {
        }

        filesPath = "wvhome/default/files/" + URLEncoder.encode(conferenceId);
        // The file store gets its path and owning room before load is called, since loading
        // happens right here.
        fileContext.path = filesPath;
        fileContext.room = this;
        fileContext.load();
        // roomState is declared further down, but field initialisers run before the constructor
        // body, so it is already set here.
        roomState.room = this;

    }

    public RoomState roomState = new RoomState();
    public boolean recordingPaused = false;

    /**
     * Closes the current recording whether pausing or resuming; the next openRecordStream starts a
     * new file.
     */
    public final void setRecordingPaused(boolean b) {
        recordingPaused = b;
        closeRecordStream();
    }

    /**
     * Lists plain files in the conference file directory with display names and sizes; if the
     * directory is missing, list() returns null and the caught exception yields an empty vector.
     */
    public final Vector listFiles() {
        Vector fis = new Vector();
        try {
            File dir = new File(filesPath);
            String[] files = dir.list();
            for (int i = 0; i < files.length; i++) {
                File f = new File(filesPath, files[i]);
                if (!f.isDirectory()) {
                    fis.addElement(new FileInfo(FileNames.displayName(files[i]), f.length()));
                }
            }
        } catch (Exception e) {
        }
        return fis;
    }

    /**
     * Only the first conference set configures roomState and its owner; later calls just replace
     * the reference.
     */
    public final void setConference(Conference c) {
        if (conference == null) {
            roomState.setConference(c);
            roomState.owner = this;
        }
        conference = c;
    }

    public final UserEntry findUserByName(String name) {
        Enumeration users = groupedUsers.elements();
        while (users.hasMoreElements()) {
            UserEntry user = (UserEntry) users.nextElement();
            if (user.info.getUsername().equals(name)) {
                return user;
            }
        }
        return null;
    }

    /**
     * Sums slot-0 users and the users in every slot group.
     */
    public final int countUsers() {
        int n = groupedUsers.size();
        Enumeration slots = slotGroups.elements();
        while (slots.hasMoreElements()) {
            n += ((Hashtable) slots.nextElement()).size();
        }
        return n;
    }

    public final void addConnection(UserConnection connection) {
        userConnections.put(connection.key, connection);
        connection.attach(this);
    }

    /**
     * Goes from temporary id to entry, then by the user key to the connection; null if any step is
     * missing.
     */
    public final UserConnection getConnectionByTmpId(short tmpId) {
        UserEntry e = getUserByTmpId(tmpId);
        if (e == null)
            return null;
        UserInfo u = e.info;
        if (u == null)
            return null;
        return getConnection(u.getKey());
    }

    /**
     * Only slot-0 users are considered, and users without a live connection are skipped.
     */
    public final Vector getConnections() {
        Vector v = new Vector();
        for (Enumeration e = groupedUsers.elements(); e.hasMoreElements();) {
            UserEntry entry = (UserEntry) e.nextElement();
            UserConnection c = getConnection(entry.info.getKey());
            if (c != null) {
                v.addElement(c);
            }
        }
        return v;
    }

    public final UserEntry getUserByTmpId(short tmpId) {
        return (UserEntry) usersByTmpId.get(new Integer(tmpId));
    }

    /**
     * Looks in the slot-0 table first, then in each slot group in Hashtable order, returning the
     * first match.
     */
    public final UserEntry getUserByKey(String key) {
        UserEntry e = null;
        if (groupedUsers.containsKey(key)) {
            e = (UserEntry) groupedUsers.get(key);
        } else {
            Enumeration slots = slotGroups.elements();
            Hashtable h = null;
            while (slots.hasMoreElements()) {
                h = (Hashtable) slots.nextElement();
                if (h.containsKey(key)) {
                    return (UserEntry) h.get(key);
                }
            }
        }
        return e;
    }

    /**
     * Copies only the app-sharing and audio flags from u onto the stored entry; unknown keys are
     * ignored.
     */
    public final void updateUserFlags(UserInfo u) {
        synchronized (groupedUsers) {
            String key = u.getKey();
            UserEntry e = null;
            if (groupedUsers.containsKey(key)) {
                e = (UserEntry) groupedUsers.get(key);
            } else {
                Enumeration slots = slotGroups.elements();
                Hashtable h = null;
                while (slots.hasMoreElements()) {
                    h = (Hashtable) slots.nextElement();
                    if (h.containsKey(key)) {
                        e = (UserEntry) h.get(key);
                        break;
                    }
                }
            }
            if (e != null) {
                e.info.appSharingEnabled = u.appSharingEnabled;
                e.info.audioEnabled = u.audioEnabled;
            }
        }
    }

    /**
     * A key already in the slot-0 table makes this a no-op; otherwise the entry gets a temporary
     * id, a fresh polling time and a place in its table.
     */
    public final void addUser(UserEntry e, short slotId) {
        synchronized (groupedUsers) {
            String key = e.getKey();
            if (groupedUsers.containsKey(key)) {
                return;
            }

            UserConnection c =
                    (UserConnection) userConnections.get(key);
            // Binds an already-registered connection to its entry so the connection can reach its
            // user.
            if (c != null) {
                c.userEntry = e;
            }

            short tmpId = allocateTmpId(slotId);
            e.info.setTmpID(tmpId);
            usersByTmpId.put(new Integer(tmpId), e);
            e.info.setLastPollingTime(System.currentTimeMillis());

            // Only slot-0 joins bump membershipVersion and notify listeners; slot group joins do
            // neither.
            if (slotId == 0) {
                groupedUsers.put(key, e);
                membershipVersion++;
                fireUserJoined(new ConferenceEvent(this, e.info));
            } else {
                Short s = new Short(slotId);
                Hashtable h = (Hashtable) slotGroups.get(s);
                if (h == null) {
                    h = new Hashtable();
                    slotGroups.put(s, h);
                }
                h.put(key, e);
            }
        }
    }

    /**
     * Combines the slot id with the lowest free low value 1..254; e.g. slot 0x0200 with 0x0201
     * taken gives 0x0202, and if all are taken it returns slotId + 255 without checking it.
     */
    private short allocateTmpId(short slotId) {
        for (int i = 1; i < 255; i++) {
            short tmpId = (short) (slotId | i);
            if (!usersByTmpId.containsKey(new Integer(tmpId))) {
                return tmpId;
            }
        }
        return (short) (slotId + 255);
    }

    /**
     * Emptied slot tables are removed in removeUser, so table counts are enough here.
     */
    public final boolean hasUsers() {
        if (groupedUsers.size() == 0 &&
            slotGroups.size() == 0) {
            return false;
        }
        return true;
    }

    /**
     * Keeps the last three distinct senders, most recent last; e.g. [a,b,c] plus a gives [b,c,a],
     * then plus d gives [c,a,d].
     */
    public final void addRecentSender(String key) {
        recentSenders.removeElement(key);
        recentSenders.addElement(key);
        if (recentSenders.size() > 3) {
            recentSenders.removeElementAt(0);
        }
    }

    public final boolean isRecentSender(String key) {
        for (int i = 0; i < recentSenders.size(); i++) {
            String s = (String) recentSenders.elementAt(i);
            if (s.equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Slot-0 users are removed along with their connection, video slots and presenter role, and
     * listeners are told; slot group users are dropped from their table, video slots and presenter
     * role only.
     */
    public final void removeUser(String key) {
        synchronized (groupedUsers) {
            if (groupedUsers.containsKey(key)) {
                UserEntry rec = (UserEntry) groupedUsers.get(key);
                groupedUsers.remove(key);
                usersByTmpId.remove(new Integer(rec.info.getTmpID()));

                UserConnection c =
                        (UserConnection)
                        userConnections.get(key);
                if (c != null) {
                    // The connection is disconnected before it leaves the table, so nothing can
                    // look it up once it is closed.
                    c.disconnect();
                    userConnections.remove(key);
                }

                // Video slots 0 through 8 are checked and any held by this user are cleared, each
                // clear bumping slotVersion.
                for (int ii = 0; ii <= 8; ii++) {
                    VideoSlot vs = getVideoSlot(ii);
                    if (vs != null && key.equals(vs.user.getKey())) {
                        setVideoSlot(ii, null);
                    }
                }

                if (presenter != null && key.equals(presenter.getKey())) {
                    presenter = null;
                }

                if (groupedUsers.size() == 0 &&
                    slotGroups.size() == 0) {
                    clearChatHistory();
                    clearQuestions();
                    closeRecordStream();
                }

                membershipVersion++;
                fireUserLeft(new ConferenceEvent(this, rec.info));

            } else {
                // The loop stops at the first group holding the key, and h and groupKey still
                // point at that group afterwards.
                Enumeration keys = slotGroups.keys();
                Hashtable h = null;
                UserEntry userEntry = null;
                Short groupKey = null;
                while (keys.hasMoreElements()) {
                    groupKey = (Short) keys.nextElement();
                    h = (Hashtable) slotGroups.get(groupKey);
                    if (h.containsKey(key)) {
                        userEntry = (UserEntry) h.get(key);
                        h.remove(key);
                        usersByTmpId.remove(new Integer(userEntry.info.
                                getTmpID()));
                        break;
                    }
                }

                if (userEntry != null) {
                    for (int ii = 0; ii <= 8; ii++) {
                        VideoSlot vs = getVideoSlot(ii);
                        if (vs != null && key.equals(vs.user.getKey())) {
                            setVideoSlot(ii, null);
                        }
                    }
                    if (presenter != null && key.equals(presenter.getKey())) {
                        presenter = null;
                    }
                    // The emptied slot table is removed first, so the check below sees an empty room.
                    if (h.size() == 0) {
                        slotGroups.remove(groupKey);
                    }
                    if (groupedUsers.size() == 0 &&
                        slotGroups.size() == 0) {
                        clearChatHistory();
                        clearQuestions();
                    }
                }
            }
        }
    }

    /**
     * The version also moves on a clear, so pollers notice the change even though no message is
     * left to fetch.
     */
    public final void clearChatHistory() {
        synchronized (chatHistory) {
            chatHistory.removeAllElements();
            chatVersion++;
        }
    }

    public final void addChatMessage(TextMessage m) {
        synchronized (chatHistory) {
            // The oldest message is dropped only once the size passes 500, so the history holds up
            // to 501 messages.
            if (chatHistory.size() > 500) {
                chatHistory.removeElementAt(0);
            }
            // Each message gets the next version, so versions rise strictly along the history;
            // getChatSince relies on this.
            chatVersion++;
            m.setVersion(chatVersion);
            chatHistory.addElement(m);
            // Every message is also appended to the day's log file under the conference log
            // directory.
            appendLogLine(logPath,
                          m.getUserName() + ": " + m.getMessage());
        }
    }

    public final void clearQuestions() {
        synchronized (questions) {
            questions.removeAllElements();
        }
    }

    public final void addQuestion(Question q) {
        synchronized (questions) {
            questions.addElement(q);
        }
    }

    /**
     * The answer is attached to the first question with the same id; an answer with no matching
     * question is dropped.
     */
    public final void addAnswer(Answer a) {
        synchronized (questions) {
            Question q = null;
            for (int i = 0; i < questions.size(); i++) {
                q = (Question) questions.elementAt(i);
                if (q.id.equals(a.id)) {
                    q.addAnswer(a);
                    break;
                }
            }
        }
    }

    public final Vector getQuestions() {
        synchronized (questions) {
            // Callers get a shallow copy, so they can iterate without holding the lock while the
            // Question objects stay shared.
            return (Vector) questions.clone();
        }
    }

    /**
     * A null slot clears slot n; otherwise the slot's user is swapped for the room's own UserInfo,
     * which must exist, after copying its temporary id onto the incoming one.
     */
    public final void setVideoSlot(int n, VideoSlot vs) {
        if (vs == null) {
            Integer slot = new Integer(n);
            if (videoSlots.containsKey(slot)) {
                videoSlots.remove(slot);
            }
        } else {
            Integer slot = new Integer(n);
            UserInfo roomUser = getUserByKey(vs.user.getKey()).info;
            vs.user.setTmpID(roomUser.getTmpID());
            vs.user = roomUser;
            videoSlots.put(slot, vs);

        }
        // Bumped on every call, including clearing an empty slot.
        slotVersion++;
    }

    /**
     * Only slot-0 users have their polling time refreshed; other keys are ignored.
     */
    public final void touchUser(UserInfo u) {
        long now = System.currentTimeMillis();
        UserEntry e = (UserEntry) groupedUsers.get(u.getKey());
        if (e != null) {
            e.info.setLastPollingTime(now);
        }
    }

    public final Vector getGroupKeys() {
        synchronized (groupedUsers) {
            return new Vector(slotGroups.keySet());
        }
    }

    public final Vector getUsers() {
        synchronized (groupedUsers) {
            return new Vector(groupedUsers.values());
        }
    }

    public final VideoSlot getVideoSlot(int n) {
        return (VideoSlot) videoSlots.get(new Integer(n));
    }

    /**
     * Walks back from the newest message and stops at the first one at or below version; e.g.
     * versions 5,6,7 with version 5 gives [6,7] in order.
     */
    public final Vector getChatSince(int version) {
        Vector v = new Vector();
        synchronized (chatHistory) {
            for (int i = chatHistory.size() - 1; i >= 0; i--) {
                TextMessage m = (TextMessage) chatHistory.elementAt(i);
                if (m.getVersion() > version) {
                    v.insertElementAt(m, 0);
                } else {
                    break;
                }
            }
        }
        return v;
    }

    public final UserConnection getConnection(String userKey) {
        return (UserConnection) userConnections.get(userKey);
    }

    public final void handleDownLinkEvent(DownLinkEvent evt) {
    }

    /**
     * Polls a copy of the connection table so connections can be added or removed during polling,
     * and one failing poll does not stop the rest.
     */
    public final void pollConnections() {
        Hashtable clone = (Hashtable) userConnections.clone();
        for (Enumeration e = clone.elements(); e.hasMoreElements(); ) {
            UserConnection c = (UserConnection) e.nextElement();
            try {
                c.poll();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Static and synchronized, so writes from all rooms are serialised; each day gets its own file
     * in dir, opened in append mode per line.
     */
    private static synchronized void appendLogLine(String dir,
            String line) {
        String date = (new SimpleDateFormat("yyyy-MM-dd")).format(new Date());
        String logName = dir + "/" + date;
        try {
            PrintWriter out = new PrintWriter(new FileWriter(logName, true));
            out.println(line);
            out.close();
        } catch (Exception e) {
            System.out.println("Failed to write " + logName);
        }
    }

    private transient Vector conferenceListeners;

    /**
     * Registers the specified listener to receive conference events
     * from this conference object.
     */
    public final synchronized void addConferenceListener(ConferenceListener l) {
        // Copy-on-write: the listener list is never changed in place, so a dispatch already
        // running keeps its own snapshot.
        Vector v = conferenceListeners == null
                ? new Vector(2) : (Vector) conferenceListeners.clone();
        if (!v.contains(l)) {
            v.addElement(l);
            conferenceListeners = v;
        }
    }

    /**
     * Dispatches the specified conference event to registered listeners.
     */
    private void fireUserJoined(ConferenceEvent e) {
        // The field is read once, so a listener added during dispatch is not called for this
        // event.
        if (conferenceListeners != null) {
            Vector listeners = conferenceListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                ((ConferenceListener) listeners.elementAt(i)).userJoined(e);
            }
        }
    }

    /**
     * Dispatches the specified conference event to registered listeners.
     */
    private void fireUserLeft(ConferenceEvent e) {
        if (conferenceListeners != null) {
            Vector listeners = conferenceListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                ((ConferenceListener) listeners.elementAt(i)).userLeft(e);
            }
        }
    }


    public final String toString() {
        return conferenceId;
    }

    // Lease numbers are taken from 0x7f01..0x7ffe; 0x7f00 is returned when none is free.
    public final short allocateLease(long time) {
        for (int i = 1; i < 255; i++) {
            short s = (short) (0x7f00 | i);
            if (!leases.containsKey(new Short(s))) {
                // The allocation time is stored with each lease number; releaseLease frees the
                // number for reuse.
                leases.put(new Short(s), new Long(time));
                return s;
            }
        }
        return 0x7f00;
    }

    public final void releaseLease(short leaseNumber) {
        leases.remove(new Short(leaseNumber));
    }

    /**
     * Records who spoke and when; getActiveSpeaker treats this as valid for two seconds.
     */
    public final void setActiveSpeaker(short participantNumber) {
        this.activeSpeakerId = participantNumber;
        activeSpeakerSince = System.currentTimeMillis();
    }

    public final short getActiveSpeaker() {
        if (this.activeSpeakerId == 0) {
            return 0;
        }
        // The speaker expires 2000 ms after the last setActiveSpeaker; e.g. set at 10000 ms and
        // read at 12001 ms, it resets to 0.
        if (System.currentTimeMillis() - activeSpeakerSince > 2000) {
            activeSpeakerId = 0;
        }
        return activeSpeakerId;
    }

    public String label = "0";
    public short activeSpeakerId = 0;
    public long activeSpeakerSince = 0;
}
