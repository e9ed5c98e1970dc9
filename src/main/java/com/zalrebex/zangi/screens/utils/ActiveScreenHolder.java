package com.zalrebex.zangi.screens.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import com.zalrebex.zangi.MainApplication;

/**
 * Loads images into views off the main thread: a subclass decodes the data (processBitmap), the
 * result is kept in a memory cache shared by all loaders and shown if the view still waits for
 * it. It also holds the screen that is shown on top at the moment (current), so that others can
 * close it.
 */
public abstract class ActiveScreenHolder {

    /** A screen shown on top that others may close. */
    public interface ActiveScreen {
        void close();

        void dismiss();
    }

    /** The memory cache of decoded images, by key. */
    public static class BitmapCache {
        private LruCache<String, Bitmap> cache;

        BitmapCache(float memoryFraction) {
            resize(memoryFraction);
        }

        synchronized void resize(float memoryFraction) {
            int kb = (int) (Runtime.getRuntime().maxMemory() / 1024 * memoryFraction);
            LruCache<String, Bitmap> next = new LruCache<String, Bitmap>(Math.max(kb, 1)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return Math.max(value.getByteCount() / 1024, 1);
                }
            };
            if (cache != null) {
                for (java.util.Map.Entry<String, Bitmap> e : cache.snapshot().entrySet()) {
                    next.put(e.getKey(), e.getValue());
                }
            }
            cache = next;
        }

        public synchronized void cacheBitmap(String key, Bitmap bitmap) {
            if (key != null && bitmap != null) {
                cache.put(key, bitmap);
            }
        }

        public synchronized Bitmap getBitmap(String key) {
            return key == null ? null : cache.get(key);
        }
    }

    private static final BitmapCache bitmapCache = new BitmapCache(0.1f);
    private static ActiveScreen current;

    protected final Context context;
    protected final int reqSize;
    private int placeholder;

    public ActiveScreenHolder(Context context, int reqSize) {
        this.context = context;
        this.reqSize = reqSize;
    }

    public ActiveScreenHolder(Context context) {
        this(context, 0);
    }

    public static BitmapCache getInstance() {
        return bitmapCache;
    }

    /** Sizes the shared cache to the given share of the memory. */
    public static void addImageCache(FragmentManager fragmentManager, float memoryFraction) {
        bitmapCache.resize(memoryFraction);
    }

    public static ActiveScreen current() {
        return current;
    }

    public static ActiveScreen getCurrent() {
        return current;
    }

    public static void setCurrent(ActiveScreen screen) {
        current = screen;
    }

    /** Decodes the data to a bitmap; null when it can't. Runs off the main thread. */
    protected abstract Bitmap processBitmap(Object data);

    public void setPlaceholder(int resId) {
        placeholder = resId;
    }

    public void loadThumbnail(Object data, ImageView view, int placeholderRes) {
        loadImage(data, view, placeholderRes);
    }

    /** Shows the cached image at once, else the placeholder until the decoded image is ready. */
    public void loadImage(Object data, ImageView view, int placeholderRes) {
        if (data == null || view == null) {
            return;
        }
        final String key = String.valueOf(data);
        Bitmap cached = bitmapCache.getBitmap(key);
        view.setTag(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        int res = placeholderRes != 0 ? placeholderRes : placeholder;
        if (res != 0) {
            view.setImageResource(res);
        }
        MainApplication.getExecutor().submit(() -> {
            Bitmap bitmap = processBitmap(data);
            bitmapCache.cacheBitmap(key, bitmap);
            if (bitmap != null) {
                MainApplication.getMainHandler().post(() -> {
                    if (key.equals(view.getTag())) {
                        view.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }
}
