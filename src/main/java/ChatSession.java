/*
 * Runs the chat part of the game on one form, whose item 0 is always the message field and whose
 * later items are received messages. A background thread polls the server with the gm command
 * every three seconds and appends each reply line. The send command posts the field's text on its
 * own thread, and the logout command stops polling by clearing the shared monitor field, which the
 * poll thread checks each round and between messages. start must run before monitorMessages so
 * that the polls carry the current name.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Chat through the game server: the chat screen, sending and polling messages
 */
public final class ChatSession implements CommandListener {
    /**
     * Only items from index 1 on are ever deleted, so the field stays at index 0 for the form's
     * whole life.
     */
    Form chatScreen;                 // chat screen: the message field, then the messages

    private HangmanTrivia midlet;
    private String serverUrl;
    /**
     * It is compared with size() - 1, so it counts messages only and not the field; with 20 the
     * form holds at most 21 items.
     */
    private int maxChatBuffersSize;  // how many messages the screen keeps
    private String appVersion;
    private String chatName;         // name the server gave
    private TextField messageField;
    private Command sendCommand;
    private Command logoutCommand;
    /**
     * It is volatile so that the poll thread sees the null written on logout. Each poll thread
     * compares it with itself, so a later monitorMessages call also ends the earlier thread.
     */
    private volatile Thread monitor; // the running message monitor, null after logout

    public ChatSession(HangmanTrivia midlet, String serverUrl, int maxMessageSize, int maxChatBuffersSize, String appVersion) {
        this.midlet = midlet;
        this.serverUrl = serverUrl;
        this.maxChatBuffersSize = maxChatBuffersSize;
        this.appVersion = appVersion;
        chatScreen = new Form(HangmanTrivia.strings.get("menu.chat"));
        // maxMessageSize caps what can be typed, so a sent text is never longer than that.
        messageField = new TextField(HangmanTrivia.strings.get("chat.message"), null, maxMessageSize, TextField.ANY);
        chatScreen.append(messageField);
        sendCommand = new Command(HangmanTrivia.strings.get("menu.send"), Command.OK, 1);
        logoutCommand = new Command(HangmanTrivia.strings.get("menu.logout"), Command.BACK, 2);
        chatScreen.addCommand(sendCommand);
        chatScreen.addCommand(logoutCommand);
        chatScreen.setCommandListener(this);
    }

    // shows the chat screen for a new login, without the messages of an earlier one
    public final void start(String chatName) {
        this.chatName = chatName;
        // Deleting index 1 over and over shifts the later items down, so this removes every
        // message and keeps the field.
        while (chatScreen.size() > 1) {
            chatScreen.delete(1);
        }
        messageField.setString("");
        Display.getDisplay(midlet).setCurrent(chatScreen);
    }

    // asks the server for new messages every few seconds until logout
    public final void monitorMessages() {
        monitor = new Thread() {
            public final void run() {
                // The loop ends once logout sets monitor to null or a newer monitor replaces it;
                // the thread is not interrupted, so it can finish a request that is already
                // running.
                while (monitor == this) {
                    try {
                        // Each reply line is one message, and each round gets three attempts. Any
                        // failure, a non-200 reply included, is dropped until the next round.
                        Vector lines = HttpClient.sendCommand(serverUrl, "c=gm", new String[]{appVersion, chatName, midlet.gameTitle}, 3);
                        // Checking monitor again per line means a logout in the middle of a batch
                        // stops adding its remaining lines.
                        for (int i = 0; i < lines.size() && monitor == this; i++) {
                            addMessage(lines.elementAt(i).toString());
                        }
                    } catch (Throwable t) {
                        // try again on the next round
                    }
                    try {
                        // The pause follows every round, whether it worked or not, so a failing
                        // server is asked at most once per round plus the retries.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        // ask again now
                    }
                }
            }
        };
        monitor.start();
    }

    // adds a message under the field, dropping the oldest past maxChatBuffersSize
    private void addMessage(String message) {
        chatScreen.append(new StringItem(null, message + "\n"));
        // Example: with a limit of 2 and messages A and B shown, appending C gives size 4. 4 - 1 >
        // 2, so index 1 (A) is deleted, which leaves B and C.
        while (chatScreen.size() - 1 > maxChatBuffersSize) {
            chatScreen.delete(1);
        }
    }

    public final void commandAction(Command cmd, Displayable s) {
        if (cmd == sendCommand) {
            // The text is read here before the send thread starts; an empty field sends nothing.
            final String text = messageField.getString();
            if (text == null || text.length() == 0) {
                return;
            }
            // send on a separate thread
            new Thread() {
                public final void run() {
                    try {
                        HttpClient.sendCommand(serverUrl, "c=sm", new String[]{appVersion, chatName, midlet.gameTitle, text}, 3);
                        // The field is cleared only after the server accepted the text, so a
                        // failed send keeps it for another try.
                        messageField.setString("");
                    } catch (Throwable t) {
                        Alert alert = new Alert(HangmanTrivia.strings.get("error.title"), HangmanTrivia.strings.get("error.unableToConnect") + ": " + t, null, AlertType.ERROR);
                        // FOREVER keeps the error up until it is dismissed, and then the chat
                        // screen returns.
                        alert.setTimeout(Alert.FOREVER);
                        Display.getDisplay(midlet).setCurrent(alert, chatScreen);
                    }
                }
            }.start();
        } else if (cmd == logoutCommand) {
            // Clearing monitor first makes the poll thread stop at its next check, before the
            // MIDlet's logout runs.
            monitor = null;
            midlet.logout();
        }
    }
}
