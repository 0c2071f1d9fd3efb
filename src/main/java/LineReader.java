/*
 * Wraps a Reader with a character buffer and adds readLine, used here to read resource text line
 * by line. read, read(char[],...) and readLine take characters from buffer between position and
 * limit and call fill to refill it from the source when it runs out, all locking on the same
 * object. When one particular class is present, no buffer is kept and calls pass straight to the
 * source, with readLine handled by readLineUnbuffered. close releases source and buffer;
 * afterwards both read methods and buffered readLine throw IOException.
 */
import java.io.IOException;
import java.io.Reader;

/**
 * Buffered reader with support for reading lines
 */
public final class LineReader extends Reader {
    /**
     * Set to null by close; ensureOpen treats null as closed.
     */
    private Reader source;
    private char[] buffer;
    /**
     * One past the last valid char in buffer; position is the next char to return, and position ==
     * limit means the buffer is empty.
     */
    private int limit;
    private int position;
    private int markIndex = -1;
    private int markLimit = 0;
    /**
     * Buffer size in chars.
     */
    private static int defaultBufferSize = 8192;
    /**
     * Starting StringBuffer capacity for a line; longer lines still grow it.
     */
    private static int defaultLineLength = 80;
    private boolean unbuffered = false;

    private LineReader(Reader source, int bufferSize) {
        super(source);
        if (bufferSize <= 0) {
            throw new IllegalArgumentException("Buffer size <= 0");
        } else {
            this.source = source;
            this.limit = 0;
            this.position = 0;

            // When the named class loads, no buffer is allocated, and reads go straight to the
            // source, readLine one character at a time.
            try {
                Class.forName("com.siemens.mp.game.Sound");
                this.unbuffered = true;
            } catch (Throwable ignored) {
            }

            if (!this.unbuffered) {
                this.buffer = new char[bufferSize];
            }

        }
    }

    public LineReader(Reader reader) {
        this(reader, defaultBufferSize);
    }

    private void ensureOpen() throws IOException {
        if (this.source == null) {
            throw new IOException("Stream closed");
        }
    }

    /**
     * Refills buffer from the source, writing from index 0 when no mark is held. source.read is
     * retried while it returns 0 chars; on -1, limit and position are left alone, so callers still
     * see position >= limit and report end of input.
     */
    private void fill() throws IOException {
        int offset;
        if (this.markIndex <= -1) {
            offset = 0;
        } else {
            int blockOffset = this.position - this.markIndex;
            if (blockOffset >= this.markLimit) {
                this.markIndex = -2;
                this.markLimit = 0;
                offset = 0;
            } else if (this.markLimit <= this.buffer.length) {
                System.arraycopy(this.buffer, this.markIndex, this.buffer, 0, blockOffset);
                this.markIndex = 0;
                offset = blockOffset;
            } else {
                char[] newBuffer = new char[this.markLimit];
                System.arraycopy(this.buffer, this.markIndex, newBuffer, 0, blockOffset);
                this.buffer = newBuffer;
                this.markIndex = 0;
                offset = blockOffset;
            }
        }

        int len;
        while ((len = this.source.read(this.buffer, offset, this.buffer.length - offset)) == 0) {
        }

        if (len > 0) {
            this.limit = offset + len;
            this.position = offset;
        }
    }

    /**
     * Returns the next char or -1 at end, refilling at most once when the buffer is empty.
     */
    public final int read() throws IOException {
        synchronized (this.lock) {
            this.ensureOpen();
            if (this.unbuffered) {
                return this.source.read();
            }
            if (this.position >= this.limit) {
                this.fill();
                if (this.position >= this.limit) {
                    return -1;
                }
            }

            return this.buffer[this.position++];
        }
    }

    /**
     * Returns at most what is buffered: with 10 chars left and len 100 it copies 10 and returns
     * 10, leaving the rest for the next call.
     */
    public final int read(char[] cbuf, int off, int len) throws IOException {
        synchronized (this.lock) {
            this.ensureOpen();
            if (this.unbuffered) {
                return this.source.read(cbuf, off, len);
            }
            if (this.position >= this.limit) {
                // A request at least as large as the buffer, made while the buffer is empty, reads
                // straight into cbuf and skips the copy.
                if (len >= this.buffer.length && this.markIndex <= -1) {
                    return this.source.read(cbuf, off, len);
                }

                this.fill();
            }

            if (this.position >= this.limit) {
                return -1;
            } else {
                int charsToRead = Math.min(len, this.limit - this.position);
                System.arraycopy(this.buffer, this.position, cbuf, off, charsToRead);
                this.position += charsToRead;
                return charsToRead;
            }
        }
    }

    /**
     * Ends a line at "\n", "\r" or "\r\n", and the terminator is not returned. A last line without
     * a terminator is still returned; null comes only at end of input. An empty line returns "",
     * which the question and word readers treat as end of data.
     */
    public final String readLine() throws IOException {
        if (this.unbuffered) {
            return this.readLineUnbuffered();
        } else {
            StringBuffer sb = new StringBuffer(defaultLineLength);
            synchronized (this.lock) {
                this.ensureOpen();

                while (true) {
                    if (this.position >= this.limit) {
                        this.fill();
                    }

                    if (this.position >= this.limit) {
                        if (sb.length() > 0) {
                            return sb.toString();
                        }
                        return null;
                    }

                    boolean lineEnd = false;
                    char c = 0;
                    int maxPos;
                    // Looks for the first '\n' or '\r' among the buffered chars; if none, the
                    // whole chunk is appended and the loop refills and keeps scanning, so lines
                    // longer than the buffer still work.
                    for (maxPos = this.position; maxPos < this.limit; ++maxPos) {
                        if ((c = this.buffer[maxPos]) == '\n' || c == '\r') {
                            lineEnd = true;
                            break;
                        }
                    }

                    sb.append(this.buffer, this.position, maxPos - this.position);
                    this.position = maxPos;
                    if (lineEnd) {
                        ++this.position;
                        // After '\r', a following '\n' is consumed too, refilling first when the
                        // '\r' was the last buffered char, so "\r\n" split across two fills counts
                        // as one terminator.
                        if (c == '\r') {
                            if (this.position >= this.limit) {
                                this.fill();
                            }

                            if (this.position < this.limit && this.buffer[this.position] == '\n') {
                                ++this.position;
                            }
                        }
                        break;
                    }
                }
            }
            return sb.toString();
        }
    }

    /**
     * A second close returns at once.
     */
    public final void close() throws IOException {
        synchronized (this.lock) {
            if (this.source == null) {
                return;
            }

            this.source.close();
            this.source = null;
            this.buffer = null;
        }
    }

    /**
     * Skips every '\r' and stops at '\n'. At end of input, or when the source throws, it returns
     * what was read so far, or null when nothing was.
     */
    private String readLineUnbuffered() {
        StringBuffer sb = new StringBuffer(defaultLineLength);
        int c = -1;

        try {
            while ((c = this.source.read()) != -1) {
                char ch = (char) c;
                if (ch != '\r') {
                    if (ch == '\n') {
                        break;
                    }
                    sb.append(ch);
                }
            }
        } catch (Throwable exception) {
        }
        // An empty line ended by '\n' leaves c at '\n', so it returns "" rather than null.
        return c == -1 && sb.length() == 0 ? null : sb.toString();
    }
}
