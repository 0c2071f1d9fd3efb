/*
 * Checks high scores, score upload and trivia-set downloads end to end against GameServer. The
 * MIDlet is launched once per class. Before each test the server is restarted empty, and the test
 * waits for the main menu; after each test the menu is forced back onto the display, so a failed
 * test leaves no other screen behind. Scores are uploaded directly with HttpClient or through the
 * game's quit flow, and downloads are checked through the "triviaset" record store and the
 * questions a new game draws.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** High scores, score upload and trivia downloads through the stand-in server. */
public class ServerTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Before
    public void emptyServer() throws Exception {
        // A fresh server drops the scores uploaded by earlier tests.
        Phone.restartServer();
        Phone.mainMenu();
    }

    @After
    public void backToTheMenu() {
        Display.getDisplay(Phone.midlet).setCurrent(Phone.midlet.mainMenu);
    }

    private static String highScores() {
        Phone.choose("menu.scores");
        String text = Phone.text(Phone.screen("menu.scores"));
        // Dismisses the scores form, so the next menu choice starts from the main menu.
        Phone.command("cmd.dismissForm");
        return text;
    }

    private static void upload(String name, int points) throws Exception {
        // Sent as the game's own ss command. GameServer stores p2 as the name, under the game p3,
        // with p5 as the points.
        HttpClient.sendCommand(Phone.midlet.serverUrl, "c=ss", new String[]{Phone.midlet.appVersion, name, Phone.midlet.gameTitle, "1", Integer.toString(points)}, 1);
    }

    @Test
    public void highScoresSayThereAreNoneThenListTheBestFirst() throws Exception {
        assertEquals(Phone.s("scores.noScores"), highScores());
        upload("ann", 10);
        upload("bob", 30);
        // GameServer sorts by points, highest first, so bob's 30 comes before ann's 10.
        assertEquals("1) bob 30\n2) ann 10\n", highScores());
    }

    @Test
    public void highScoresWithTheServerDownShowTheErrorThenTheMenu() {
        Phone.server.stop(0);
        Phone.choose("menu.scores");
        Alert alert = Phone.await("the error", () -> Phone.current() instanceof Alert ? (Alert) Phone.current() : null);
        assertTrue(alert.getString().startsWith(Phone.s("error.unableToConnect") + ": "));
        // Dismissing the alert must lead back to the main menu, which the next line waits for.
        Phone.access().commandAction(Alert.DISMISS_COMMAND, alert);
        Phone.mainMenu();
    }

    @Test
    public void quitUploadsThePointsUnderTheName() throws Exception {
        Phone.quitWithScore(Phone.play(), " carol ");
        Phone.mainMenu();
        // The game sends the score after the menu is back, so the test polls the server's list
        // until it is non-empty. Connection errors count as not yet.
        Phone.await("the upload", () -> {
            try {
                return HttpClient.sendCommand(Phone.midlet.serverUrl, "c=s", new String[]{"", "", Phone.midlet.gameTitle}, 1).size() > 0;
            } catch (Exception e) {
                return false;
            }
        });
        // The name was typed as " carol " and is expected without its spaces.
        assertEquals("1) carol 10\n", highScores());
    }

    private static List downloads() {
        Phone.choose("menu.download");
        return Phone.await("the download list", () -> Phone.current() instanceof List ? (List) Phone.current() : null);
    }

    private static void download(List list, int index) {
        list.setSelectedIndex(index, true);
        Phone.command("menu.select");
    }

    private static String question() {
        // Starts a game only to read the text of its current question, then returns to the menu.
        String question = (String) Phone.field(Phone.field(Phone.play(), "question"), "question");
        Display.getDisplay(Phone.midlet).setCurrent(Phone.midlet.mainMenu);
        // The "|" makes the contains check match only where the question text is followed by a
        // "|".
        return question + "|";
    }

    @Test
    public void aDownloadedSetIsStoredAndPlayedUntilReset() throws Exception {
        List list = downloads();
        // Row 0 is the reset entry, and rows 1 to 3 are the sets, in server order.
        assertEquals(Arrays.asList(Phone.s("download.reset"), "Geography", "Science", "History"),
                Arrays.asList(list.getString(0), list.getString(1), list.getString(2), list.getString(3)));
        download(list, 1);
        Phone.await("the download", () -> Phone.s("download.complete").equals(Phone.text(Phone.current())));
        Phone.command("cmd.dismissForm");
        String set = new String(Files.readAllBytes(Paths.get("stubs/hangmantrivia/trivia1.txt")), StandardCharsets.UTF_8);
        RecordStore stored = RecordStore.openRecordStore("triviaset", false);
        // The downloaded set must be stored unchanged as record 1 of "triviaset".
        assertEquals(set, new String(stored.getRecord(1), StandardCharsets.UTF_8));
        stored.closeRecordStore();
        assertTrue(set.contains(question()));

        // Choosing the reset row deletes the stored set, so new games draw from the bundled
        // /trivia resource again.
        download(downloads(), 0);
        Phone.mainMenu();
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("triviaset"));
        String bundled = new String(getClass().getResourceAsStream("/trivia").readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(bundled.contains(question()));
    }

    @Test
    public void aSetTheServerLacksShowsTheDownloadError() {
        // Row 3 is History, which GameServer has no file for, so the download ends in the error
        // alert.
        download(downloads(), 3);
        Alert alert = Phone.await("the error", () -> Phone.current() instanceof Alert ? (Alert) Phone.current() : null);
        assertTrue(alert.getString().startsWith(Phone.s("error.unableToDownload") + ": "));
    }
}
