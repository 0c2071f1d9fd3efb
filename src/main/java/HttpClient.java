/*
 * Sends the game's commands to the server as form-encoded HTTP POSTs and returns the reply as a
 * vector of text lines. sendCommand builds the body as command&p1=..&p2=.., encoding each
 * parameter with encode, and passes it to fetchLines, retrying a fixed number of times. fetchLines
 * opens the connection, writes the body, requires a 200 response and reads the body through
 * LineReader. showProgress is a separate helper that puts a form with an endlessly running gauge
 * on the display.
 */
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

/**
 * Talks to the game server over HTTP
 */
public final class HttpClient {

    /**
     * GETs url, or POSTs postData with contentType when postData is not null, and returns the
     * lines of the response body, empty ones included. A response code other than 200 throws.
     */
    static Vector fetchLines(String url, String postData, String contentType) throws IOException {
        HttpConnection connection = null;
        LineReader reader = null;
        try {
            connection = (HttpConnection) Connector.open(url);
            if (postData != null) {
                // The length header must count UTF-8 bytes, not chars, so the body is encoded
                // first; for example, é is one char but two bytes.
                byte[] data = postData.getBytes("UTF-8");
                connection.setRequestMethod(HttpConnection.POST);
                connection.setRequestProperty("Content-Type", contentType);
                connection.setRequestProperty("Content-Length", Integer.toString(data.length));
                OutputStream out = connection.openOutputStream();
                out.write(data);
                out.close();
            }
            int code = connection.getResponseCode();
            if (code != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP response " + code);
            }
            // The body is always decoded as UTF-8, whatever charset the response declares.
            reader = new LineReader(new InputStreamReader(connection.openInputStream(), "UTF-8"));
            Vector lines = new Vector();
            String line;
            while ((line = reader.readLine()) != null) {
                lines.addElement(line);
            }
            return lines;
        } finally {
            // Errors from either close are caught and ignored, so they cannot replace the
            // exception or the result of the try block.
            try {
                reader.close();
            } catch (Throwable t) {
                // Do nothing
            }
            try {
                connection.close();
            } catch (Throwable t) {
                // Do nothing
            }
        }
    }

    /**
     * POSTs the command followed by &p1=...&p2=... for the params in order, trying up to attempts
     * times, and returns the response lines. The last failure is thrown.
     */
    static Vector sendCommand(String url, String command, String[] params, int attempts) throws IOException {
        StringBuffer data = new StringBuffer(command);
        for (int i = 0; i < params.length; i++) {
            // Parameters are numbered from 1, and the command itself is not encoded. For example,
            // c=sm with {"v", "n", "t", "hi there"} gives c=sm&p1=v&p2=n&p3=t&p4=hi+there.
            data.append("&p").append(i + 1).append('=').append(encode(params[i]));
        }
        IOException failure = null;
        // Every IOException is retried, a non-200 reply included; other exceptions escape at once.
        for (int i = 0; i < attempts; i++) {
            try {
                return fetchLines(url, data.toString(), "application/x-www-form-urlencoded");
            } catch (IOException e) {
                failure = e;
            }
        }
        // Only the exception from the last attempt reaches the caller.
        throw failure;
    }

    // shows a form with the text and a running gauge
    static void showProgress(String title, String text, Display display) {
        Form progress = new Form(title);
        progress.append(text);
        progress.append(new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
        display.setCurrent(progress);
    }

    // URL-encodes the UTF-8 bytes of a parameter
    private static String encode(String value) throws IOException {
        byte[] bytes = value.getBytes("UTF-8");
        StringBuffer encoded = new StringBuffer(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF maps the signed byte to 0..255. Without it, byte 0xC3 would become
            // char 0xFFC3, and c >> 4 would fall outside the digit string.
            char c = (char) (bytes[i] & 0xFF);
            // Letters, digits and - _ . * are copied as they are. Every other byte is escaped,
            // including each byte of a multibyte character.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.*".indexOf(c) > -1) {
                encoded.append(c);
            } else if (c == ' ') {
                encoded.append('+');
            } else {
                // Example: byte 0xC3 gives c = 195; 195 >> 4 = 12 gives C and 195 & 15 = 3 gives
                // 3, so the output is %C3.
                encoded.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return encoded.toString();
    }
}
