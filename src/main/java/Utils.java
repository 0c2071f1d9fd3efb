/*
 * Two small static helpers on CLDC types: an in-place shuffle of a Vector that draws from one
 * shared Random, and a string replace that copies the text between matches into a StringBuffer.
 */
import java.util.Random;
import java.util.Vector;

/**
 * Helpers that CLDC lacks: shuffling a vector and replacing text
 */
public final class Utils {
    private static Random random = new Random();

    /**
     * Puts the elements in random order, in place. Each position from the end down swaps with a
     * random position at or before it.
     */
    public static void shuffle(Vector v) {
        for (int i = v.size() - 1; i > 0; --i) {
            // j ranges over 0..i with i included, so an element can stay where it is; with i = 3,
            // j is one of 0, 1, 2 or 3.
            int j = random.nextInt(i + 1);
            Object element = v.elementAt(i);
            v.setElementAt(v.elementAt(j), i);
            v.setElementAt(element, j);
        }
    }

    /**
     * Replaces every occurrence of from in text with to.
     */
    public static String replace(String text, String from, String to) {
        StringBuffer result = new StringBuffer(text.length());
        int start = 0;
        int index;
        while ((index = text.indexOf(from, start)) > -1) {
            result.append(text.substring(start, index)).append(to);
            // The search resumes after the match, so inserted text is never searched again;
            // replacing {0} with {0}{0} changes each original occurrence once.
            start = index + from.length();
        }
        return result.append(text.substring(start)).toString();
    }
}
