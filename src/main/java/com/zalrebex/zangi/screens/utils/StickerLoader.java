package com.zalrebex.zangi.screens.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows the stickers kept in the app's sticker folder (files/stickers, where the sticker service
 * downloads them): a pack is a folder there, and a sticker named key is the image key + ".png",
 * or a pack folder's icon.png.
 */
public class StickerLoader {

    /** Height of a sticker whose image is not there yet. */
    private static final int DEFAULT_HEIGHT_DP = 120;

    private final Context context;

    public StickerLoader(Context context) {
        this.context = context;
    }

    private File root() {
        return new File(context.getFilesDir(), "stickers");
    }

    File stickerFile(String key) {
        File file = new File(root(), key);
        return file.isDirectory() ? new File(file, "icon.png") : new File(root(), key + ".png");
    }

    /** The downloaded packs: each folder name under the sticker folder, mapped to that folder. */
    public Map<String, String> getStickerMap() {
        Map<String, String> packs = new HashMap<>();
        File[] dirs = root().listFiles(File::isDirectory);
        if (dirs != null) {
            for (File dir : dirs) {
                packs.put(dir.getName(), dir.getName());
            }
        }
        return packs;
    }

    /** The height in px to show the sticker at: that of its image, else 120 dp. */
    public int getStickerHeight(String key) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(stickerFile(key).getPath(), bounds);
        if (bounds.outHeight > 0) {
            return bounds.outHeight;
        }
        return (int) (DEFAULT_HEIGHT_DP * context.getResources().getDisplayMetrics().density);
    }

    /** Shows the sticker's image in view; the placeholder (0 for none) while it is not there. */
    public void loadSticker(String key, ImageView view, int placeholder) {
        Bitmap bitmap = key == null ? null : BitmapFactory.decodeFile(stickerFile(key).getPath());
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        } else if (placeholder != 0) {
            view.setImageResource(placeholder);
        }
    }
}
