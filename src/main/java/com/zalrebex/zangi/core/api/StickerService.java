/*
 * Declares sticker storage and delivery. Packs are addressed by int index, and single stickers by
 * string key or item id, with lookups that resolve names, URLs, local paths and files. Recent
 * stickers come back in two list shapes, RecentStickersItem and RecentStickerEntry. sendSticker
 * takes an Activity and a FileTransferCallback, so sending needs a UI context and reports through
 * the callback.
 */
package com.zalrebex.zangi.core.api;

import android.app.Activity;
import android.content.Context;

import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.project.core.model.http.StickersServiceResultItem;
import com.zalrebex.zangi.core.model.sticker.RecentStickerEntry;
import com.zalrebex.project.core.model.sticker.RecentStickersItem;
import com.zalrebex.zangi.core.model.sticker.Sticker;
import com.zalrebex.zangi.core.model.sticker.StickerPack;
import com.zalrebex.zangi.core.service.transfer.listeners.FileTransferCallback;
import com.zalrebex.zangi.core.services.impl.StickerCacheImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public interface StickerService extends BaseStorage {

    void sendSticker(String jid, String key, String extra, int width, Activity activity, FileTransferCallback sendFile);

    boolean isStickerFavorite(String currentPack);

    boolean isStickerPresent(String currentPack, String currentItem);

    String getStickerName(String stickerName);

    void saveSticker(String sticker, String sticker1, String sticker2);

    /**
     * Packs are addressed by int index here and in getStickersByPack and setPackEnabled, but by
     * StickerPack object in updateStickerPack and removeStickerPack.
     */
    StickerPack getStickerByIndex(int selectedPackIndex);

    StickerCacheImpl.StickerItem getStickerItem(String currentItem);

    String getStickerUrl(String currentItem);

    void updateStickerPack(StickerPack stickerPack);

    void updateRecentSticker(RecentStickersItem recentSticker, boolean isRemovable);

    ArrayList<RecentStickersItem> getRecentStickers();

    ArrayList<RecentStickerEntry> getRecentStickerList();

    /**
     * Takes a long time value as the limit for the removal.
     */
    void removeOldStickers(long time);

    List<Sticker> getStickersByPack(int index);

    void setPackEnabled(int index, boolean enabled);

    void removeStickerPack(StickerPack stickerPack);

    List<StickerPack> getStickerPacks();

    void setPackTime(int key, long time);

    void setPackRecent(int key, boolean isHome);

    boolean isStickerDownloaded(String getKey);

    /**
     * Returns a ServiceResult that wraps a StickersServiceResultItem for the given image URL and
     * key.
     */
    ServiceResult<StickersServiceResultItem> getStickerResult(String imageUrl, String getKey);

    /**
     * The File accessors need a Context, unlike getStickerPath, which returns a String from the
     * key alone.
     */
    File getStickerThumb(String mId, Context context);

    void clearStickerCache();

    File getStickerFile(String key, Context context);

    String getStickerPath(String getKey);

    String getStickerKey(String currentItem);
}
