/**
 * Splits text into tokens, the runs of characters between delimiter characters
 */
public final class Tokenizer {
    private String text;
    private String delimiters;
    /**
     * This is where the next search starts; nextToken leaves it just past the token it returned.
     */
    private int position;

    public final void setString(String text, String delimiters) {
        this.text = text;
        this.delimiters = delimiters;
        this.position = 0;
    }

    /**
     * Returns the next token, or "" when none is left.
     */
    public final String nextToken() {
        // It skips delimiters first, then the token's characters. When only delimiters remain,
        // start and position both reach the text length and the result is empty.
        int start = skip(this.position, true);
        this.position = skip(start, false);
        return this.text.substring(start, this.position);
    }

    /**
     * Counts the tokens not yet returned.
     */
    public final int countTokens() {
        int count = 0;
        int index = skip(this.position, true);
        while (index < this.text.length()) {
            ++count;
            // It skips the token, then the delimiters after it, so a run such as || counts as one
            // gap; position is not moved.
            index = skip(skip(index, false), true);
        }
        return count;
    }

    // moves past delimiters (or past token characters) from index
    private int skip(int index, boolean delimiter) {
        // The delimiter flag flips the test, so one loop serves both kinds of skip.
        while (index < this.text.length() && (this.delimiters.indexOf(this.text.charAt(index)) > -1) == delimiter) {
            ++index;
        }
        return index;
    }
}
