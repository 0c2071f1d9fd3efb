/*
 * Checks that Exit asks first, that No leaves the MIDlet running and that Yes ends it, seen as the
 * emulator no longer holding a context for the MIDlet.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitAsksFirstAndYesEndsTheMidlet() throws Exception {
        Phone.start();
        Phone.choose("menu.exit");
        Phone.screen("menu.exit");
        Phone.command("cmd.no");
        Phone.choose("menu.exit");
        Phone.screen("menu.exit");
        assertNotNull(MIDletBridge.getMIDletContext(Phone.midlet));
        Phone.command("cmd.yes");
        assertNull(MIDletBridge.getMIDletContext(Phone.midlet));
    }
}
