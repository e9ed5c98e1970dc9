/*
 * Decodes gallery image thumbnails for the ActiveScreenHolder base, which receives the context and
 * requested size.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.content.Context;
import android.graphics.Bitmap;

import com.zalrebex.zangi.core.utils.BitmapUtils;
import com.zalrebex.zangi.screens.sms.gallery.model.ImageEntry;
import com.zalrebex.zangi.screens.utils.ActiveScreenHolder;

import java.io.IOException;

public class ImageThumbnailLoader extends ActiveScreenHolder {
    public ImageThumbnailLoader(Context ctx, int reqSize) {
        super(ctx, reqSize);
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        Bitmap bitmap = null;
        if (data instanceof ImageEntry) {
            ImageEntry entry = (ImageEntry) data;
            if (entry != null) {
                try {
                    // The decode size is the larger side, so a 4000x3000 image gives 4000; data
                    // that is not an ImageEntry, or a failed read, yields null.
                    bitmap = BitmapUtils.decodeThumbnail(entry.getPath(), Math.max(entry.getWidth(), entry.getHeight()));
                } catch (IOException ex) {

                }
            }
        }
        return bitmap;
    }
}
