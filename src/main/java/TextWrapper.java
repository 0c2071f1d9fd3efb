/*
 * Splits text into lines that fit a pixel width in a given font. setText resets the cursor; each
 * nextLine call then returns the end index of the next line, or -1 once the text is used up, and
 * the caller draws the substring from the previous end to that index.
 */
import javax.microedition.lcdui.Font;

/**
 * Performs text wrapping according to display width and using specified font
 */
public final class TextWrapper {
    private Font font;
    private int maxWidth;
    private String text;
    private int position;

    public final void setText(Font font, String text, int maxWidth) {
        this.font = font;
        this.text = text;
        this.maxWidth = maxWidth;
        this.position = 0;
    }

    /**
     * Extends endPosition over characters above ' ', measures from the line start, records the end
     * while the text fits, and stops at overflow, end of text or '\n'. The result steps one past
     * the last fitting word so the separator goes with this line: for "ab cd ef" where only "ab
     * cd" fits it returns 6, then 8.
     */
    public final int nextLine() {
        int endPosition = this.position;
        int textLength = this.text.length();
        if (this.position >= textLength) {
            return -1;
        } else {
            int startPosition = this.position;

            int textWidth;
            while (true) {
                if (endPosition < textLength && this.text.charAt(endPosition) > ' ') {
                    ++endPosition;
                    continue;
                }

                textWidth = this.font.stringWidth(this.text.substring(startPosition, endPosition));

                // Only a first word that is too wide on its own is cut character by character.
                if (this.position == startPosition && textWidth > this.maxWidth) {
                    while (this.font.stringWidth(this.text.substring(startPosition, --endPosition)) > this.maxWidth) {
                    }

                    // The cut ends before the first character that does not fit, keeping at least
                    // one character; the step past the break below adds it back.
                    this.position = Math.max(endPosition - 1, startPosition);
                    break;
                }

                if (textWidth <= this.maxWidth) {
                    this.position = endPosition;
                }

                if (textWidth > this.maxWidth || endPosition >= textLength || this.text.charAt(endPosition) == '\n') {
                    break;
                }

                endPosition++;
            }

            if (this.position >= textLength) {
                return this.position;
            } else {
                return ++this.position;
            }
        }
    }
}
