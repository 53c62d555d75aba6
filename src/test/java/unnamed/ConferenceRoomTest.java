/*
 * Exercises ConferenceRoom through its public methods and fields: folders, membership, polling,
 * chat, questions, video slots, recording, files, conference binding, leases, active speaker and
 * recent senders. A shared listener appends join and leave strings to events, so tests can assert
 * which events fired and in what order. room() builds each room with a unique id and registers
 * that listener. join() adds a user whose name is the upper-cased key. Slot 0 means the main
 * group, which fires events; a nonzero slot such as 0x0100 puts the user in a separate group keyed
 * by that value.
 */
package unnamed;

import com.smiletiger.wpcommon.Answer;
import com.smiletiger.wpcommon.FileInfo;
import com.smiletiger.wpcommon.Question;
import com.smiletiger.wpcommon.TextMessage;
import com.smiletiger.wpcommon.UserInfo;
import com.smiletiger.wps.Conference;
import com.smiletiger.wpsapi.ConferenceEvent;
import com.smiletiger.wpsapi.ConferenceListener;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.*;

public class ConferenceRoomTest {
    /**
     * Holds "joined <key>" and "left <key>" in firing order; JUnit creates a new instance per test
     * method, so each test starts with an empty list.
     */
    private final Vector events = new Vector();

    private final ConferenceListener listener = new ConferenceListener() {
        public void userJoined(ConferenceEvent e) {
            // The listener records keys rather than names, so assertions read "joined ann", not
            // "joined ANN".
            events.addElement("joined " + e.getUserInfo().getKey());
        }

        public void userLeft(ConferenceEvent e) {
            events.addElement("left " + e.getUserInfo().getKey());
        }
    };

    // Each room gets its own id, so runs do not share folders.
    private ConferenceRoom room(String name) {
        ConferenceRoom r = new ConferenceRoom(name + "-" + System.nanoTime());
        r.addConferenceListener(listener);
        return r;
    }

    private UserEntry join(ConferenceRoom r, String key, int slot) {
        // Because the username is the upper-cased key, findUserByName("ANN") finds the user keyed
        // "ann".
        UserEntry e = new UserEntry(new UserInfo(key, key.toUpperCase()));
        r.addUser(e, (short) slot);
        return e;
    }

    @Test
    public void openMakesLogAndFilesFoldersUnderTheEncodedId() {
        ConferenceRoom r = room("open/room");
        // Only "/" needs replacing: the rest of an id from room() is letters, digits and dashes,
        // which URL encoding leaves as they are.
        String encoded = r.conferenceId.replace("/", "%2F");
        assertTrue(new File("wvhome/default/conf-logs/" + encoded).isDirectory());
        assertTrue(new File("wvhome/default/files/" + encoded).isDirectory());
        // The room registers itself as roomState's callback target when it is constructed.
        assertSame(r, r.roomState.room);
    }

    @Test
    public void joinMainGroupAndSlotTable() {
        ConferenceRoom r = room("join");
        // The same listener is now registered twice, yet the event log below holds each join only
        // once.
        r.addConferenceListener(listener);
        UserEntry ann = join(r, "ann", 0);
        join(r, "bob", 0);
        // The first user in group 0x0100 gets tmp id 0x0101, while main-group users count up from
        // 1.
        UserEntry sam = join(r, "sam", 0x0100);
        assertEquals(1, ann.info.getTmpID());
        assertEquals(0x0101, sam.info.getTmpID());
        // Only the main-group joins bump membershipVersion and fire userJoined, so three joins
        // give 2 and two events.
        assertEquals(2, r.membershipVersion);
        assertEquals("[joined ann, joined bob]", events.toString());

        // A second entry with an existing key is ignored: the version stays 2, and ann's original
        // entry, named ANN, stays in place.
        UserEntry again = new UserEntry(new UserInfo("ann", "other"));
        r.addUser(again, (short) 0);
        assertEquals(2, r.membershipVersion);
        assertSame(ann, r.getUserByKey("ann"));
        assertSame(sam, r.getUserByKey("sam"));
        assertSame(sam, r.getUserByTmpId((short) 0x0101));
        // Name lookup searches only the main group, so SAM, who joined 0x0100, is not found.
        assertSame(ann, r.findUserByName("ANN"));
        assertNull(r.findUserByName("SAM"));
        // getUsers lists the main group (ann and bob) and getGroupKeys the other groups (0x0100 is
        // 256), while countUsers counts all three users.
        assertEquals(2, r.getUsers().size());
        assertEquals("[256]", r.getGroupKeys().toString());
        assertEquals(3, r.countUsers());
        assertTrue(r.hasUsers());

        // updateUserFlags finds the user by key and copies both flags onto the room's own
        // UserInfo, here for a user outside the main group.
        UserInfo flags = new UserInfo("sam", "SAM");
        flags.appSharingEnabled = true;
        flags.audioEnabled = true;
        r.updateUserFlags(flags);
        assertTrue(sam.info.appSharingEnabled && sam.info.audioEnabled);

        // touchUser refreshes the poll time only for main-group users: ann's moves off 0, but
        // sam's stays at 0.
        ann.info.setLastPollingTime(0);
        sam.info.setLastPollingTime(0);
        r.touchUser(new UserInfo("ann", "ANN"));
        r.touchUser(new UserInfo("sam", "SAM"));
        assertTrue(ann.info.getLastPollingTime() > 0);
        assertEquals(0, sam.info.getLastPollingTime());
    }

    @Test
    public void leaveOfTheLastMainUserResetsTheRoom() {
        ConferenceRoom r = room("leave");
        // A connection added before the join receives its entry when ann joins, and is removed and
        // detached from the room when she leaves.
        UserConnection c = new UserConnection("ann");
        r.addConnection(c);
        UserEntry ann = join(r, "ann", 0);
        r.setVideoSlot(3, new VideoSlot(new UserInfo("ann", "ANN")));
        r.presenter = ann.info;
        r.addChatMessage(new TextMessage("ANN", "hi"));
        r.addQuestion(new Question("q1", "why?"));
        // A recording is opened so the test can check that the reset drops it: recordStream is
        // null afterwards.
        assertNotNull(r.openRecordStream());

        // Ann is the only main-group user, so her leaving resets the room: her connection, the
        // video slot, the presenter, tmp id 1, the chat, the questions and the recording all go,
        // and userLeft fires.
        r.removeUser("ann");
        assertFalse(r.hasUsers());
        assertNull(r.getConnection("ann"));
        assertNull(r.getVideoSlot(3));
        assertNull(r.presenter);
        assertNull(r.getUserByTmpId((short) 1));
        assertEquals(0, r.getChatSince(0).size());
        assertEquals(0, r.getQuestions().size());
        assertNull(r.recordStream);
        assertEquals("[joined ann, left ann]", events.toString());
        // The disconnected connection no longer calls back on the room.
        join(r, "ann", 0).info.setLastPollingTime(0);
        c.poll();
        assertTrue(r.hasUsers());
    }

    @Test
    public void leaveOfTheLastSlotUserResetsChatAndQuestionsSilently() {
        ConferenceRoom r = room("leave-slot");
        // Both users join group 0x0200, so no events fire and membershipVersion stays at 0.
        join(r, "sam", 0x0200);
        join(r, "tom", 0x0200);
        r.setVideoSlot(0, new VideoSlot(new UserInfo("sam", "SAM")));
        r.addChatMessage(new TextMessage("SAM", "hi"));
        r.addQuestion(new Question("q1", "why?"));

        // Tom leaving keeps the chat, because sam is still in the group.
        r.removeUser("tom");
        assertEquals(1, r.getChatSince(0).size());
        // When the group's last user leaves, the group, sam's video slot, the chat and the
        // questions are cleared, and no userLeft event fires.
        r.removeUser("sam");
        assertFalse(r.hasUsers());
        assertNull(r.getVideoSlot(0));
        assertEquals(0, r.getGroupKeys().size());
        assertEquals(0, r.getChatSince(0).size());
        assertEquals(0, r.getQuestions().size());
        assertEquals(0, r.membershipVersion);
        assertEquals(0, events.size());
    }

    @Test
    public void connectionsAndPolling() {
        ConferenceRoom r = room("poll");
        UserConnection annC = new UserConnection("ann");
        UserConnection bobC = new UserConnection("bob");
        r.addConnection(annC);
        r.addConnection(bobC);
        // Three connections are registered, but getConnections is expected to report 2; sam joins
        // group 0x0100 rather than the main group.
        r.addConnection(new UserConnection("sam"));
        UserEntry ann = join(r, "ann", 0);
        join(r, "bob", 0);
        join(r, "sam", 0x0100);
        assertSame(ann, annC.userEntry);
        assertSame(annC, r.getConnection("ann"));
        // Bob, the second main-group user, holds tmp id 2, and an unused tmp id such as 9 yields
        // null.
        assertSame(bobC, r.getConnectionByTmpId((short) 2));
        assertNull(r.getConnectionByTmpId((short) 9));
        assertEquals(2, r.getConnections().size());

        // 61000 ms in the past exceeds UserConnection's 60000 ms limit, so the next poll removes
        // ann, drops her connection and fires userLeft, while bob stays.
        ann.info.setLastPollingTime(System.currentTimeMillis() - 61000);
        r.pollConnections();
        assertNull(r.getUserByKey("ann"));
        assertNull(r.getConnection("ann"));
        assertNotNull(r.getUserByKey("bob"));
        assertEquals("[joined ann, joined bob, left ann]", events.toString());
    }

    @Test
    public void chatVersionsCapAndLog() throws Exception {
        ConferenceRoom r = room("chat");
        // Of 502 messages the room keeps 501: m1 is dropped, and the versions run from 1 to 502.
        for (int i = 1; i <= 502; i++) {
            r.addChatMessage(new TextMessage("ANN", "m" + i));
        }
        Vector all = r.getChatSince(0);
        assertEquals(501, all.size());
        assertEquals("m2", ((TextMessage) all.firstElement()).getMessage());
        // getChatSince(n) returns the messages with a version above n, so 500 gives versions 501
        // and 502.
        Vector since = r.getChatSince(500);
        assertEquals(2, since.size());
        assertEquals(501, ((TextMessage) since.elementAt(0)).getVersion());

        // The chat log is a file under logPath named by the current date in yyyy-MM-dd form, with
        // one "user: message" line per message.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        List lines = Files.readAllLines(new File(r.logPath, day).toPath());
        assertEquals("ANN: m502", lines.get(lines.size() - 1));

        // Clearing empties the history but does not reset the version counter: the next message
        // gets 504, not 1.
        r.clearChatHistory();
        assertEquals(0, r.getChatSince(0).size());
        r.addChatMessage(new TextMessage("ANN", "after"));
        assertEquals(504, ((TextMessage) r.getChatSince(0).firstElement()).getVersion());
    }

    @Test
    public void questionsAndAnswers() {
        ConferenceRoom r = room("questions");
        Question q1 = new Question("q1", "why?");
        Question q1b = new Question("q1", "again?");
        // Both questions share id q1; the answer goes only to the first one added, and an answer
        // with an unknown id is dropped.
        r.addQuestion(q1);
        r.addQuestion(q1b);
        r.addAnswer(new Answer("q1", "because"));
        r.addAnswer(new Answer("none", "lost"));
        assertEquals(1, q1.answers.size());
        assertEquals(0, q1b.answers.size());

        // getQuestions returns a copy, so emptying it leaves the room's two questions in place.
        Vector copy = r.getQuestions();
        copy.removeAllElements();
        assertEquals(2, r.getQuestions().size());
        r.clearQuestions();
        assertEquals(0, r.getQuestions().size());
    }

    @Test
    public void videoSlotHoldsTheRoomsUserInfo() {
        ConferenceRoom r = room("video");
        UserEntry ann = join(r, "ann", 0);
        UserInfo incoming = new UserInfo("ann", "ANN");
        // The room swaps in its own UserInfo for key ann and writes her tmp id 1 back onto the
        // incoming object.
        r.setVideoSlot(2, new VideoSlot(incoming));
        assertSame(ann.info, r.getVideoSlot(2).user);
        assertEquals(1, incoming.getTmpID());
        // Passing null clears the slot; the two sets leave slotVersion at 2.
        r.setVideoSlot(2, null);
        assertNull(r.getVideoSlot(2));
        assertEquals(2, r.slotVersion);
    }

    @Test
    public void recordingWritesHeaderAndStaysInsideTheRecordFolder() throws Exception {
        ConferenceRoom r = room("record");
        long before = System.currentTimeMillis();
        // A second open returns the same stream, and pausing drops it, leaving recordStream null.
        DataOutputStream out = r.openRecordStream();
        assertSame(out, r.openRecordStream());
        r.setRecordingPaused(true);
        assertNull(r.recordStream);

        // Exactly one .ssr file is created, and its header matches RecordingWriter.writeHeader:
        // "SSR", the short 1, then a start time no earlier than before.
        File[] files = new File("wvhome/default/record/" + r.conferenceId).listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".ssr"));
        DataInputStream in = new DataInputStream(new FileInputStream(files[0]));
        byte[] magic = new byte[3];
        in.readFully(magic);
        assertEquals("SSR", new String(magic, "US-ASCII"));
        assertEquals(1, in.readShort());
        assertTrue(in.readLong() >= before);
        in.close();

        // An id made of ../ parts, which would resolve outside the record folder, gets no stream.
        assertNull(new ConferenceRoom("../../escape").openRecordStream());
    }

    @Test
    public void listFilesShowsDisplayNamesAndSkipsFolders() throws Exception {
        ConferenceRoom r = room("files");
        // Stored names are URL-decoded for display: "my+notes%2Btxt" becomes "my notes+txt", with
        // "+" turning into a space and %2B into a plus.
        FileWriter w = new FileWriter(new File(r.filesPath, "my+notes%2Btxt"));
        w.write("hello");
        w.close();
        // "100%" cannot be decoded, so FileNames.displayName keeps it as stored; its size is 0
        // because nothing is written.
        new FileWriter(new File(r.filesPath, "100%")).close();
        // Folders are skipped, so only the two files are listed.
        new File(r.filesPath, "sub").mkdir();

        Vector files = r.listFiles();
        assertEquals(2, files.size());
        String names = "";
        for (int i = 0; i < files.size(); i++) {
            FileInfo f = (FileInfo) files.elementAt(i);
            names += "[" + f.name + " " + f.size + "]";
        }
        assertTrue(names, names.contains("[my notes+txt 5]"));
        assertTrue(names, names.contains("[100% 0]"));

        // A folder that does not exist yields an empty list rather than an error.
        r.filesPath = r.filesPath + "/missing";
        assertEquals(0, r.listFiles().size());
    }

    @Test
    public void conferenceBindsRoomStateOnce() {
        ConferenceRoom r = room("conference");
        Conference first = new Conference();
        Conference second = new Conference();
        // Only the first conference is bound into roomState; the second replaces just the room's
        // own conference field.
        r.setConference(first);
        r.setConference(second);
        assertSame(first, r.roomState.conference);
        assertSame(r, r.roomState.owner);
        assertSame(second, r.conference);
    }

    @Test
    public void leasesRunOutAndAreReleased() {
        ConferenceRoom r = room("leases");
        assertEquals(0x7f01, r.allocateLease(5));
        // Together with the first call, this loop hands out 254 leases, so the next call returns
        // 0x7f00.
        for (int i = 2; i < 255; i++) {
            r.allocateLease(5);
        }
        assertEquals(0x7f00, r.allocateLease(5));
        // A released lease is handed out again by the next allocation.
        r.releaseLease((short) 0x7f07);
        assertEquals(0x7f07, r.allocateLease(5));
    }

    @Test
    public void activeSpeakerExpires() {
        ConferenceRoom r = room("speaker");
        r.setActiveSpeaker((short) 3);
        assertEquals(3, r.getActiveSpeaker());
        // Moving the start time back by 2001 ages the speaker past the limit, so getActiveSpeaker
        // reads 0 again.
        r.activeSpeakerSince -= 2001;
        assertEquals(0, r.getActiveSpeaker());
    }

    @Test
    public void recentSendersKeepTheLastThree() {
        ConferenceRoom r = room("senders");
        join(r, "a", 0);
        // Adding b a second time takes no extra place, so after a, b, c the sender a is still
        // among the last three; adding d pushes a out. Tracking senders leaves membership alone,
        // so a stays a user.
        r.addRecentSender("a");
        r.addRecentSender("b");
        r.addRecentSender("b");
        r.addRecentSender("c");
        assertNotNull(r.getUserByKey("a"));
        assertTrue(r.isRecentSender("a"));
        r.addRecentSender("d");
        assertFalse(r.isRecentSender("a"));
        assertTrue(r.isRecentSender("b") && r.isRecentSender("d"));
    }
}
