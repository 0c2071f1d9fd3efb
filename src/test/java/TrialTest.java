/*
 * Plants a trial start 31 days in the past right after launch, before the splash checks it. The
 * test then expects a notice of 0 days left and expects new game, download, chat and sound-on each
 * to leave the main menu showing, with the sound item unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class TrialTest {
    @Test
    public void anExpiredTrialBlocksNewGameDownloadChatAndSound() throws Exception {
        Phone.start();
        // the trial began 31 days ago; the splash checks it after 3 s
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // 31 days is 2,678,400,000 ms, which is more than the largest int. The L keeps the product
        // in long arithmetic.
        new DataOutputStream(bytes).writeLong(System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000);
        RecordStore trial = RecordStore.openRecordStore("trial", true);
        trial.addRecord(bytes.toByteArray(), 0, bytes.size());
        trial.closeRecordStore();

        Alert notice = Phone.await("the trial notice", () -> Phone.current() instanceof Alert ? (Alert) Phone.current() : null);
        assertEquals("0 days left in your trial.", notice.getString());
        for (String item : new String[]{"menu.newGame", "menu.download", "menu.chat", "menu.soundOn"}) {
            Phone.choose(item);
            // Settles again, so any screen the choice would open is already current before the
            // check.
            Phone.settle();
            assertSame(item, Phone.midlet.mainMenu, Phone.current());
        }
        // Item 4 still reads sound-on, so choosing it did not switch the sound on.
        assertEquals(Phone.s("menu.soundOn"), Phone.midlet.mainMenu.getItem(4));
    }
}
