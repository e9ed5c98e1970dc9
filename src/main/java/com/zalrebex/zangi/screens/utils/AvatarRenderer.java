/*
 * Renders a square avatar bitmap: the key's hash picks one of six background colours, and up to
 * two initials are drawn on it in white, centred. Large avatars are 96 dp, small ones 48 dp.
 */
package com.zalrebex.zangi.screens.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws a placeholder avatar: the initials of the name on a colour that the key picks, so that one
 * person always gets the same colour.
 */
public class AvatarRenderer {
    private static final int[] COLORS = {0xFF4CAF50, 0xFF2196F3, 0xFFFF9800, 0xFF9C27B0, 0xFFF44336, 0xFF009688};

    private final int size;
    private final boolean large;

    public AvatarRenderer(Context context, boolean large) {
        this.large = large;
        float density = context.getResources().getDisplayMetrics().density;
        // At density 2.0 a large avatar is 192 px and a small one 96 px.
        this.size = (int) ((large ? 96 : 48) * density);
    }

    public Bitmap render(String firstName, String lastName, String key) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The remainder lies between -5 and 5, and abs brings it into 0..5; a hash of -7 gives -1,
        // so COLORS[1]. A null key is hashed as an empty string.
        int color = COLORS[Math.abs((key == null ? "" : key).hashCode() % COLORS.length)];
        canvas.drawColor(color);
        String initials = initial(firstName) + initial(lastName);
        // With no initials the avatar is the plain colour.
        if (!initials.isEmpty()) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTextSize(size * (large ? 0.4f : 0.45f));
            Rect bounds = new Rect();
            paint.getTextBounds(initials, 0, initials.length(), bounds);
            // Centres the text's bounds, not its origin: for size 96 and bounds 40 wide with left
            // 2, x = (96 - 40) / 2 - 2 = 26.
            canvas.drawText(initials, (size - bounds.width()) / 2f - bounds.left, (size + bounds.height()) / 2f - bounds.bottom, paint);
        }
        return bitmap;
    }

    private static String initial(String name) {
        // The first character of the trimmed name, upper-cased; a null or blank name gives an
        // empty string.
        return name == null || name.trim().isEmpty() ? "" : name.trim().substring(0, 1).toUpperCase();
    }
}
