package ch.dunes.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;

/**
 * Reads and writes the plain-text part of an SMTP conversation.
 */
final class SmtpStartTlsUtil {

    private SmtpStartTlsUtil() {
    }

    /**
     * Reads one reply, all lines of a multi-line one ("250-..." up to "250 ..."), and returns its
     * three-digit code.
     */
    static int readResponse(BufferedReader reader) throws IOException {
        String line;
        do {
            line = reader.readLine();
            if (line == null) {
                throw new IOException("Connection closed while reading an SMTP reply.");
            }
        } while (line.length() > 3 && line.charAt(3) == '-');
        try {
            return Integer.parseInt(line.substring(0, 3));
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            throw new IOException("Malformed SMTP reply: '" + line + "'", e);
        }
    }

    static void sendCommand(String command, Writer writer) throws IOException {
        writer.write(command);
        writer.flush();
    }
}
