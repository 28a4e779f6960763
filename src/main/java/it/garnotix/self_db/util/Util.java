package it.garnotix.self_db.util;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Util {

    /**
     * The UTF-8 bytes of the text, e.g. a 16-character ASCII key gives 16 bytes.
     */
    public static byte[] stringToByteArray(String string) {
        // Non-ASCII characters give more bytes than characters, e.g. "é" gives 2.
        return string.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * "dd/MM/yyyy, HH:mm:ss: title" on the first line and the message below it; the timestamp is
     * the epoch milliseconds as text.
     */
    public static String composeDatedTitleWithMessage(String timestamp, String title, String message) {
        // A new formatter for each call, because SimpleDateFormat is not thread-safe. It uses the
        // default locale and time zone, so "0" shows the epoch in local time.
        final SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("dd/MM/yyyy, HH:mm:ss", Locale.getDefault());
        return simpleDateFormat.format(new Date(Long.parseLong(timestamp))) + ": " + title + "\n" + message;
    }
}
