/*
 * Unit tests that need no phone screens, for Tokenizer, Utils.replace and Utils.shuffle,
 * LineReader, and Localizer loading the Groups strings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;
import java.util.Vector;

import org.junit.Test;

/**
 * The rules under the jobs that need no phone: splitting, replacing, shuffling, reading lines and
 * loading strings.
 */
public class PartsTest {
    @Test
    public void tokenizerCountsOnlyTheTokensLeftAndSkipsRunsOfDelimiters() {
        Tokenizer tokens = new Tokenizer();
        // The empty field inside || is skipped rather than returned, so only three tokens follow
        // the first.
        tokens.setString("Question?|one||T=two|three", "|");
        assertEquals("Question?", tokens.nextToken());
        assertEquals(3, tokens.countTokens());
        assertEquals("one", tokens.nextToken());
        assertEquals("T=two", tokens.nextToken());
        assertEquals("three", tokens.nextToken());
        assertEquals(0, tokens.countTokens());
    }

    @Test
    public void replaceReplacesEveryOccurrence() {
        // The first case turns escaped newlines into real ones; the second replaces both
        // occurrences, including one followed by more text.
        assertEquals("a\nb\nc", Utils.replace("a\\nb\\nc", "\\n", "\n"));
        assertEquals("bob is bob2", Utils.replace("{0} is {0}2", "{0}", "bob"));
        assertEquals("none here", Utils.replace("none here", "{1}", "x"));
    }

    @Test
    public void shuffleReordersAndKeepsEveryElement() {
        Vector v = new Vector();
        for (int i = 0; i < 50; i++) {
            v.addElement(Integer.valueOf(i));
        }
        Vector original = (Vector) v.clone();
        Utils.shuffle(v);
        // This fails only if all 50 elements keep their order, which one shuffle makes very
        // unlikely.
        assertNotEquals(original, v);
        assertEquals(50, v.size());
        for (int i = 0; i < 50; i++) {
            assertEquals(true, v.contains(Integer.valueOf(i)));
        }
    }

    @Test
    public void lineReaderEndsLinesAtEveryTerminatorAndKeepsEmptyOnes() throws Exception {
        // The input covers \r\n, a lone \r and a lone \n. The two newlines in a row give an empty
        // line, and text without a final terminator still yields its line.
        LineReader reader = new LineReader(new StringReader("a\r\nb\rc\n\nlast"));
        for (String line : new String[]{"a", "b", "c", "", "last"}) {
            assertEquals(line, reader.readLine());
        }
        // null marks the end of the input.
        assertNull(reader.readLine());
    }

    @Test
    public void localizerReadsOnPastAnEmptyLine() {
        // Both keys must load, so reading has to carry on past the empty line that the test's name
        // describes.
        Localizer strings = Localizer.load("Groups", false);
        assertEquals("One", strings.get("first"));
        assertEquals("Two", strings.get("second"));
    }
}
