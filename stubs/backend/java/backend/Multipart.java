// Part of the test stand-in for the app's backend (stubs/backend): a multipart/form-data parser.
package backend;

import java.nio.charset.*;
import java.util.*;
import java.util.regex.*;

/** Splits a multipart/form-data body into its parts, by part name. */
final class Multipart {
    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=(\"([^\"]*)\"|[^;\\s]+)");
    private static final Pattern NAME = Pattern.compile("(?i)(?:^|;)\\s*name=(\"([^\"]*)\"|[^;]*)");
    private static final Pattern FILENAME = Pattern.compile("(?i)(?:^|;)\\s*filename=(\"([^\"]*)\"|[^;]*)");

    static final class Part {
        final String name;
        final String filename;
        final String contentType;
        final byte[] data;

        Part(String name, String filename, String contentType, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.data = data;
        }

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private Multipart() {
    }

    static boolean isMultipart(String contentType) {
        return contentType != null && contentType.toLowerCase().startsWith("multipart/form-data");
    }

    static Map<String, Part> parse(byte[] body, String contentType) {
        String boundary = param(BOUNDARY, contentType);
        if (boundary == null || boundary.isEmpty()) throw new IllegalArgumentException("multipart body without a boundary");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new LinkedHashMap<>();
        int pos = indexOf(body, delimiter, 0);
        if (pos < 0) throw new IllegalArgumentException("multipart body without its boundary");
        pos += delimiter.length;
        while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            pos = skipLineEnd(body, pos);
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            if (headerEnd < 0) throw new IllegalArgumentException("multipart part without a header end");
            String name = null;
            String filename = null;
            String type = null;
            for (String line : new String(body, pos, headerEnd - pos, StandardCharsets.UTF_8).split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String key = line.substring(0, colon).trim().toLowerCase();
                String value = line.substring(colon + 1).trim();
                if (key.equals("content-disposition")) {
                    name = param(NAME, value);
                    filename = param(FILENAME, value);
                } else if (key.equals("content-type")) {
                    type = value;
                }
            }
            int dataStart = headerEnd + 4;
            int dataEnd = indexOf(body, nextDelimiter, dataStart);
            if (dataEnd < 0) throw new IllegalArgumentException("multipart part without a closing boundary");
            // A repeated part name keeps only the last part, although multipart/form-data allows
            // several parts with one name. A part whose Content-Disposition has no name is
            // dropped.
            if (name != null) parts.put(name, new Part(name, filename, type, Arrays.copyOfRange(body, dataStart, dataEnd)));
            pos = dataEnd + nextDelimiter.length;
        }
        return parts;
    }

    private static String param(Pattern pattern, String header) {
        Matcher m = pattern.matcher(header);
        if (!m.find()) return null;
        return m.group(2) != null ? m.group(2) : m.group(1).trim();
    }

    private static int skipLineEnd(byte[] body, int pos) {
        while (pos < body.length && (body[pos] == ' ' || body[pos] == '\t')) {
            pos++;
        }
        if (pos < body.length && body[pos] == '\r') pos++;
        if (pos < body.length && body[pos] == '\n') pos++;
        return pos;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int k = Math.max(from, 0); k <= hay.length - needle.length; k++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[k + j] != needle[j]) continue outer;
            }
            return k;
        }
        return -1;
    }
}
