/*
 * Reads a bundled asset either as one UTF-8 string or as its separate lines. readStrings builds on
 * readString, so an asset that can't be read and an empty asset both come out as an empty array.
 */
package info.meltanix.core.essentials;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class IOEssentialsAndroid {

    /**
     * Returns the whole text of an asset (UTF-8), or an empty string when it can't be read.
     */
    public static String readString(String name, Context context) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // Copies in 8192-byte chunks until read returns -1, since one read may return fewer
            // bytes than the asset holds.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Decoding happens only after the last chunk, so a multi-byte UTF-8 character split
            // across two chunks stays whole.
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Returns the lines of an asset, or an empty array when it can't be read.
     */
    public static String[] readStrings(Context context, String name) {
        String text = readString(name, context);
        // The split takes both \n and \r\n endings and drops trailing empty strings, so "a\r\nb\n"
        // gives {"a", "b"}. Empty text would split into one empty line, hence the check.
        return text.isEmpty() ? new String[0] : text.split("\r?\n");
    }
}
