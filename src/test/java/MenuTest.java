/*
 * Covers startup and the menu screens that work without the server: the trial notice over the main
 * menu, the menu's labels, the sound toggle and its record store, the help and about texts, and
 * restoring the current screen after a pause and resume. The trial notice is read once during
 * setup because it appears only when the MIDlet starts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start, the menu and the screens that need no server. */
public class MenuTest {
    private static String trialNotice;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        // The notice is an Alert, and its text is captured here before any test changes the
        // display.
        trialNotice = Phone.text(Phone.await("the trial notice", () -> Phone.current() instanceof Alert ? Phone.current() : null));
    }

    @Test
    public void startShowsTheMainMenuUnderTheTrialNotice() {
        assertEquals("30 days left in your trial.", trialNotice);
        MenuScreen menu = Phone.mainMenu();
        String[] items = new String[menu.itemCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = menu.getItem(i);
        }
        // Sound is the fifth item, at index 4, which the sound test reads.
        assertArrayEquals(new String[]{"New game", "Download", "High scores", "Chat", "Sound on", "Help", "About", "Exit"}, items);
    }

    @Test
    public void soundFlipsTheLabelAndIsKeptInTheRecordStore() throws Exception {
        Phone.choose("menu.soundOn");
        // The MIDlet rewrites the label, so the test polls until the change shows.
        Phone.await("the label to flip", () -> Phone.s("menu.soundOff").equals(Phone.midlet.mainMenu.getItem(4)));
        assertEquals(1, stored());
        Phone.choose("menu.soundOff");
        Phone.await("the label to flip back", () -> Phone.s("menu.soundOn").equals(Phone.midlet.mainMenu.getItem(4)));
        assertEquals(0, stored());
    }

    private static int stored() throws Exception {
        RecordStore sound = RecordStore.openRecordStore("sound", false);
        try {
            // The first byte of record 1 holds the setting: 1 after turning sound on and 0 after
            // turning it off.
            return sound.getRecord(1)[0];
        } finally {
            sound.closeRecordStore();
        }
    }

    @Test
    public void helpAndAboutShowTheirTextsAndReturn() {
        Phone.choose("menu.help");
        String help = Phone.text(Phone.screen("menu.help"));
        // Backslash-n sequences in the help text must have been turned into real line breaks.
        assertTrue(help, help.contains("\n") && !help.contains("\\n"));
        Phone.command("cmd.dismissForm");
        Phone.choose("menu.about");
        assertTrue(Phone.text(Phone.screen("menu.about")).endsWith("\nversion 1.0.0"));
        Phone.command("cmd.dismissForm");
        Phone.mainMenu();
    }

    @Test
    public void resumeShowsTheScreenThatWasCurrent() throws Exception {
        Phone.choose("menu.help");
        Displayable help = Phone.screen("menu.help");
        // Pausing with help shown and then moving to the menu checks that startApp brings back the
        // screen current at the pause, not the one current at resume.
        MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
        Display.getDisplay(Phone.midlet).setCurrent(Phone.midlet.mainMenu);
        Phone.mainMenu();
        MIDletBridge.getMIDletAccess(Phone.midlet).startApp();
        assertSame(help, Phone.await("the help form again", () -> Phone.current() == help ? help : null));
        Phone.command("cmd.dismissForm");
        Phone.mainMenu();
    }
}
