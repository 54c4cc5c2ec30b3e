/*
 * Static helpers that read a content URI as text, convert between dp and pixels using the screen
 * density, copy text to the clipboard with a confirming toast, and tint icons for the current
 * theme.
 */
package com.zalneto.terminalnative;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Objects;

public class Utils {

    /**
     * Each line read ends with "\n", whatever terminator it had, so "a\r\nb" becomes "a\nb\n". A
     * null stream from the resolver throws NullPointerException.
     */
    public static String readTextFromUri(Context con, Uri uri) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        try (InputStream inputStream =
                     con.getContentResolver().openInputStream(uri);
             BufferedReader reader = new BufferedReader(
                     new InputStreamReader(Objects.requireNonNull(inputStream)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line).append('\n');
            }
        }
        return stringBuilder.toString();
    }

    public static int dp_to_px(Context con, int val) {
        float density = con.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the truncating cast rounds positive results to the nearest pixel: 3 dp
        // at density 1.5 gives 4.5 + 0.5 = 5.0, so 5.
        return (int) (val * density + 0.5f);
    }

    public static int px_to_dp(Context con, int val) {
        DisplayMetrics metrics = con.getResources().getDisplayMetrics();
        // Same rounding in reverse: 100 px at density 2.625 gives 38.1 + 0.5, which truncates to
        // 38.
        return (int) (val / metrics.density + 0.5f);
    }

    public static void copy_to_clipboard(Context con, String text) {
        ClipboardManager clipboardManager = (ClipboardManager) con.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setText(text);

        // The copied text appears in quotes ahead of the localized label.
        Toast toast = Toast.makeText(con.getApplicationContext(),
                "\"" + text + "\" " + con.getResources().getString(R.string.label_copyed_to_clipboard), Toast.LENGTH_SHORT);
        // The toast is centered, shifted 25 px below the middle.
        toast.setGravity(Gravity.CENTER, 0, 25);
        toast.show();
    }

    public static void setIconMask(Drawable d) {
        // Theme 0 tints dark grey and 1 tints white; SRC_ATOP keeps the icon's alpha. Any other
        // value leaves the drawable untouched.
        switch (Vals.theme) {
            case 0:
                d.setColorFilter(0xFF333333, PorterDuff.Mode.SRC_ATOP);
                break;
            case 1:
                d.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                break;
        }
    }
}
