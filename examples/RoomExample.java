/*
 * Walks a room through its basic flow and prints each step. A listener prints each join and leave.
 * Two users join the main group and exchange two chat lines, and an answer is attached to a
 * question by its id. Bob then leaves. The listener is added before the joins, because userJoined
 * fires as each user is added.
 */
import com.smiletiger.wpcommon.Answer;
import com.smiletiger.wpcommon.Question;
import com.smiletiger.wpcommon.TextMessage;
import com.smiletiger.wpcommon.UserInfo;
import com.smiletiger.wpsapi.ConferenceEvent;
import com.smiletiger.wpsapi.ConferenceListener;
import unnamed.ConferenceRoom;
import unnamed.UserEntry;

/** Opens a room, lets two users join, chat, ask and answer, and lets one leave. */
public class RoomExample {
    public static void main(String[] args) {
        ConferenceRoom room = new ConferenceRoom("example room");
        room.addConferenceListener(new ConferenceListener() {
            public void userJoined(ConferenceEvent e) {
                System.out.println("joined: " + e.getUserInfo().getUsername());
            }

            public void userLeft(ConferenceEvent e) {
                System.out.println("left: " + e.getUserInfo().getUsername());
            }
        });

        // Slot 0 puts the user in the main group, so userJoined fires; Ann gets tmp id 1 and Bob
        // gets 2.
        room.addUser(new UserEntry(new UserInfo("k-ann", "Ann")), (short) 0);
        room.addUser(new UserEntry(new UserInfo("k-bob", "Bob")), (short) 0);
        System.out.println("users: " + room.countUsers() + ", Bob's tmp id: "
                + room.findUserByName("Bob").info.getTmpID());

        room.addChatMessage(new TextMessage("Ann", "Hello, Bob"));
        room.addChatMessage(new TextMessage("Bob", "Hi, Ann"));
        // getChatSince(0) returns every held message as plain Objects; these two carry versions 1
        // and 2.
        for (Object o : room.getChatSince(0)) {
            TextMessage m = (TextMessage) o;
            System.out.println("chat " + m.getVersion() + ": " + m.getUserName() + ": " + m.getMessage());
        }

        room.addQuestion(new Question("q1", "When do we start?"));
        room.addAnswer(new Answer("q1", "At ten."));
        Question q = (Question) room.getQuestions().firstElement();
        System.out.println("question: " + q.text + " answer: " + ((Answer) q.answers.firstElement()).text);

        // Ann is still in the main group, so the room is not reset; userLeft fires and the count
        // drops to 1.
        room.removeUser("k-bob");
        System.out.println("users: " + room.countUsers() + ", chat log in " + room.logPath);
    }
}
