package jp.obtarel.shellappclient;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {

    /**
     * "bgm.mp3" gives "bgm". A name without an extension is returned as it is, and null stays null.
     */
    public static String stripExtensionFromFileName(String fileName) {
        // Only the last dot counts: "a.b.mp3" gives "a.b".
        if (fileName == null || fileName.lastIndexOf('.') < 0) {
            return fileName;
        }
        return fileName.substring(0, fileName.lastIndexOf('.'));
    }

    /**
     * Reads the whole stream as UTF-8 and closes it.
     */
    public static String readStream(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = is.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // Decoded once at the end, so a multi-byte character split across two reads stays
            // whole.
            return out.toString("UTF-8");
        } finally {
            // Closed even when a read fails.
            is.close();
        }
    }

    public static String readAsset(Context context, String name) throws IOException {
        return readStream(context.getAssets().open(name));
    }
}
