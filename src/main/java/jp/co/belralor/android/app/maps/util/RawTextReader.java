/*
 * Reads a raw resource into a single string, line by line.
 */
package jp.co.belralor.android.app.maps.util;

import android.content.Context;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class RawTextReader {

    public static String read(Context context, int resId) {
        InputStream is = context.getResources().openRawResource(resId);
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));

        StringBuilder sb = new StringBuilder();
        String line;
        try {
            try {
                while ((line = reader.readLine()) != null) {
                    // readLine drops each terminator, so every line, the last included, ends with
                    // one "\n", and CRLF text comes back with LF only; decoding uses the platform
                    // default charset.
                    sb.append(line + "\n");
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            // On a read failure the user sees a toast, and the text read so far is still returned.
            Toast.makeText(context, "読み込み失敗", Toast.LENGTH_SHORT).show();
        }

        return sb.toString();
    }

}
