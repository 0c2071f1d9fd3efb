/*
 * Drives the HangmanTrivia MIDlet, run headless by MicroEmulator, against an in-process
 * GameServer, acting as the user and reading the screen. start must run first: it binds the server
 * on a free port, points the JVM's HTTP proxy at it, launches the MIDlet and stores both in static
 * fields that every other helper reads. Input goes through DisplayAccess as key and command
 * events. key and settle then wait for a callSerially marker, so a test never reads the screen
 * before the game has handled the event. await polls every 50 ms and fails with a description of
 * the current screen; private game state is read by reflection.
 */
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

/**
 * Starts the stand-in game server and the MIDlet as MicroEmulator runs it, then acts as the user:
 * keys, commands and menu choices, and reads what the screen holds.
 */
final class Phone {
    /**
     * Replaced by restartServer and stopped directly by tests that need the server to be
     * unreachable.
     */
    static HttpServer server;
    static HangmanTrivia midlet;

    static HangmanTrivia start() throws Exception {
        server = GameServer.start(0);
        // The proxy properties are set before the MIDlet starts, so the HTTP connections it opens
        // reach this local server on its free port.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
        // The cast on the next line needs the MIDlet class to come from the same class loader as
        // the tests.
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "--propertiesjad", "target/HangmanTrivia.jad", "HangmanTrivia"});
        // Headless.main can return before a MIDlet exists, so the MIDlet is polled for instead of
        // read once.
        midlet = await("the MIDlet", () -> (HangmanTrivia) MIDletBridge.getCurrentMIDlet());
        return midlet;
    }

    /** Starts the stand-in server again, empty, on the same port. */
    static void restartServer() throws IOException {
        // The port is read before stopping, so the new server binds where the proxy property
        // already points. A new GameServer also starts with no scores or chat logins.
        int port = server.getAddress().getPort();
        server.stop(0);
        server = GameServer.start(port);
    }

    /** Waits up to 30 s for probe to give something other than null or false. */
    static <T> T await(String what, Supplier<T> probe) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            T value = probe.get();
            // The FALSE check lets probes return a Boolean: false keeps waiting just as null does.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            sleep(50);
        }
        fail("timed out waiting for " + what + "; the screen shows " + describe(current()));
        // fail always throws, so this return only satisfies the compiler.
        return null;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrown unchecked so that the polling lambdas and helpers need not declare
            // InterruptedException.
            throw new RuntimeException(e);
        }
    }

    static String s(String key) {
        // Tests compare titles and labels against the game's own string table instead of
        // hard-coding text.
        return HangmanTrivia.strings.get(key);
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Waits for the screen titled with the string of key. */
    static Displayable screen(String key) {
        // The result is the screen as it was at the last of the three current() calls.
        return await(key, () -> current() != null && s(key).equals(current().getTitle()) ? current() : null);
    }

    static MenuScreen mainMenu() {
        return await("the main menu", () -> current() == midlet.mainMenu ? midlet.mainMenu : null);
    }

    static void press(int keyCode) {
        // A press without its release would leave the key held for the game.
        access().keyPressed(keyCode);
        access().keyReleased(keyCode);
    }

    /** Presses and releases a key, and waits until the game has handled it. */
    static void key(int keyCode) {
        press(keyCode);
        settle();
    }

    /** Waits until the events queued so far have been handled. */
    static void settle() {
        CountDownLatch handled = new CountDownLatch(1);
        // callSerially runs the latch only after the events already queued. Once the count reaches
        // 0, a key pressed earlier has been handled.
        Display.getDisplay(midlet).callSerially(handled::countDown);
        await("the events to be handled", () -> handled.getCount() == 0);
    }

    /** Moves the main menu's selection to the item with the string of key, then selects it. */
    static void choose(String key) {
        MenuScreen menu = mainMenu();
        int index = 0;
        // Searches the items by text from index 0, so the first item with that label is the
        // target.
        while (!s(key).equals(menu.getItem(index))) {
            index++;
        }
        while (menu.getSelectedIndex() != index) {
            // '8' moves the selection to a higher index and '2' to a lower one. For example, with
            // selection 1 and target 3, '8' is pressed twice, and each key call settles before the
            // index is read again.
            key(menu.getSelectedIndex() < index ? '8' : '2');
        }
        key('5');
    }

    /** Starts a new game from the main menu and waits until round 1 is ready. */
    static GameCanvas play() {
        choose("menu.newGame");
        GameCanvas game = await("the game", () -> current() instanceof GameCanvas ? (GameCanvas) current() : null);
        // The canvas can appear before round 1 is loaded, so guessing waits until busy is false.
        await("round 1 to start", () -> !game.busy);
        return game;
    }

    /** Steps to the letter with LEFT/RIGHT (4/6), then guesses it with FIRE (5). */
    static void guess(GameCanvas game, char letter) {
        while ((Character) field(game, "currentLetter") != letter) {
            // The current letter is read again after every settled press. For example, from 'A' to
            // 'D' the loop presses '6' until the field reads 'D'.
            key(letter > (Character) field(game, "currentLetter") ? '6' : '4');
        }
        key('5');
    }

    /** Guesses a right letter, quits with Yes and sends the name from the score form. */
    static Form quitWithScore(GameCanvas game, String name) {
        // The answer's first character is always in the answer, so this guess is a right one.
        guess(game, ((String) field(game, "answer")).charAt(0));
        command("menu.quit");
        // Yes is only picked after the confirmation screen titled with the quit string is showing.
        screen("menu.quit");
        command("cmd.yes");
        Form form = (Form) screen("submitscore.title");
        ((TextField) form.get(0)).setString(name);
        command("menu.ok");
        return form;
    }

    /** Picks the command labelled with the string of key on the current screen. */
    static void command(String key) {
        Displayable screen = current();
        try {
            // getCommands is looked up by reflection on Displayable and made accessible, so
            // commands added by the game can be listed.
            Method commands = Displayable.class.getDeclaredMethod("getCommands");
            commands.setAccessible(true);
            for (Object command : (Vector) commands.invoke(screen)) {
                if (s(key).equals(((Command) command).getLabel())) {
                    // The first command whose label matches is sent, as if the user had picked it.
                    access().commandAction((Command) command, screen);
                    return;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Reached only when no command label matched.
        fail("no command " + key + " on " + describe(screen));
    }

    /** The text a form or alert shows. */
    static String text(Displayable screen) {
        if (screen instanceof Alert) {
            return ((Alert) screen).getString();
        }
        StringBuilder text = new StringBuilder();
        // StringItem texts are joined with no separator. Screens that are neither a Form nor an
        // Alert give an empty string.
        for (int i = 0; screen instanceof Form && i < ((Form) screen).size(); i++) {
            Item item = ((Form) screen).get(i);
            if (item instanceof StringItem) {
                text.append(((StringItem) item).getText());
            }
        }
        return text.toString();
    }

    static String describe(Displayable screen) {
        return screen == null ? "nothing" : screen.getClass().getSimpleName() + " '" + screen.getTitle() + "' " + text(screen);
    }

    /** Reads a field the game keeps to itself. */
    static Object field(Object owner, String name) {
        try {
            // getDeclaredField only searches the owner's own class. A field declared in a
            // superclass throws here and ends the test with an AssertionError.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
