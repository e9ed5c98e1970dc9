package com.zalrebex.project.screens.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws a letter tile: the text's initials in white on a square of colour. Text of one or two
 * characters (initials) is drawn as given, longer text by its first character.
 */
public class InitialsAvatarBitmap {
    private static final int[] COLORS = {0xFF4CAF50, 0xFF2196F3, 0xFFFF9800, 0xFF9C27B0, 0xFFF44336, 0xFF009688};

    private final boolean large;

    public InitialsAvatarBitmap(Context context, boolean large) {
        this.large = large;
    }

    /**
     * A tile of size pixels. key is an opaque colour (a negative int, such as a resolved colour
     * resource), used as is, or an id that picks one colour of a fixed set, the same for each id.
     */
    public Bitmap getLetterTile(String text, long key, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(key < 0 ? (int) key : COLORS[(int) (key % COLORS.length)]);
        String letters = text == null ? "" : text.trim();
        if (letters.length() > 2) {
            letters = letters.substring(0, 1);
        }
        letters = letters.toUpperCase();
        if (!letters.isEmpty()) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTextSize(size * (large ? 0.4f : 0.45f));
            Rect bounds = new Rect();
            paint.getTextBounds(letters, 0, letters.length(), bounds);
            canvas.drawText(letters, (size - bounds.width()) / 2f - bounds.left, (size + bounds.height()) / 2f - bounds.bottom, paint);
        }
        return bitmap;
    }
}
