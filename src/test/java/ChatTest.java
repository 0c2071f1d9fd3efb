/*
 * Drives the chat feature on the emulated phone against the server at the MIDlet's serverUrl:
 * logging in with a bad name and a taken name, sending and receiving messages, and logging out.
 * Phone starts the MIDlet once per class and finds screens by their localized titles. Each test
 * returns to the main menu afterwards so the next one can choose Chat again. The tests also call
 * the server directly through HttpClient.sendCommand, acting as another chat user with the l, gm,
 * sm and lo commands.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Chat login, messages and logout through the stand-in server. */
public class ChatTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @After
    public void backToTheMenu() {
        Display.getDisplay(Phone.midlet).setCurrent(Phone.midlet.mainMenu);
    }

    private static Vector send(String command, String... params) throws Exception {
        // A single attempt means a failing request shows at once instead of being retried.
        return HttpClient.sendCommand(Phone.midlet.serverUrl, command, params, 1);
    }

    private static void type(Form form, String text) {
        // It sets the text of every TextField on the form and leaves the other items alone.
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof TextField) {
                ((TextField) form.get(i)).setString(text);
            }
        }
    }

    private static Form chatScreen() {
        // It polls until the current screen carries the chat title, then returns that screen as
        // the chat form.
        return Phone.await("the chat screen", () -> Phone.s("menu.chat").equals(Phone.current().getTitle()) ? (Form) Phone.current() : null);
    }

    private static Displayable login(String name) {
        Phone.choose("menu.chat");
        Form login = (Form) Phone.screen("login.title");
        type(login, name);
        Phone.command("menu.ok");
        // The login form is returned so callers can wait for it to come back after an error.
        return login;
    }

    @Test
    public void loginRefusesAShortNameThenShowsTheChatScreen() {
        // A single letter padded with spaces must be refused; a full name is then accepted from
        // the same form.
        Displayable login = login(" a ");
        assertEquals(Phone.s("error.loginValidation"), Phone.text(Phone.screen("error.title")));
        Phone.command("cmd.dismissForm");
        Phone.await("the login form again", () -> Phone.current() == login);
        type((Form) login, "alice");
        Phone.command("menu.ok");
        chatScreen();
    }

    @Test
    public void aTakenNameGetsTheServersVariant() throws Exception {
        // Logging this name in directly first makes it taken, so the app's login must get a
        // different name from the server.
        send("c=l", "", "erin", "");
        login("erin");
        assertEquals("The name erin is taken. You are logged in as erin2.", Phone.text(Phone.screen("error.title")));
        Phone.command("cmd.dismissForm");
        chatScreen();
    }

    @Test
    public void messagesReachTheOtherNameAndComeBack() throws Exception {
        send("c=l", "", "dave", "");
        login("carol");
        Form chat = chatScreen();
        // The first send happens with an empty field, which commandAction ignores, before the real
        // text is typed.
        Phone.command("menu.send");
        type(chat, "hello dave");
        Phone.command("menu.send");
        Vector received = new Vector();
        Phone.await("the message to reach dave", () -> {
            try {
                // Replies are gathered across polls, and the size check below expects exactly one
                // message in total.
                received.addAll(send("c=gm", "", "dave", ""));
            } catch (Exception e) {
                // ask again
            }
            return received.contains("carol: hello dave");
        });
        assertEquals(1, received.size());
        send("c=sm", "", "dave", "", "hi carol");
        // The reply must arrive through the chat screen's own poll thread.
        Phone.await("dave's message", () -> Phone.text(chat).contains("dave: hi carol"));
    }

    @Test
    public void logoutShowsTheMenuAndLetsTheNameGo() throws Exception {
        login("frank");
        chatScreen();
        Phone.command("menu.logout");
        Phone.mainMenu();
        Phone.await("the logout", () -> {
            try {
                // The name comes back unchanged only once the app's logout has freed it; each
                // probe logs out again so the name is free for the next try.
                String name = send("c=l", "", "frank", "").elementAt(0).toString();
                send("c=lo", "", name, "");
                return name.equals("frank");
            } catch (Exception e) {
                return false;
            }
        });
    }
}
