/*
 * Declares the sticker service: fetching the market list and sticker buckets from remote storage,
 * tracking downloads in progress, and persisting buckets, boxes and images locally. Each bucket
 * carries flags such as sort id, fake, shown, downloaded and seen. Callers pass an
 * AwsEventCallback to loads and can register more callbacks per transfer. Recent stickers are kept
 * as a list, and single stickers can be downloaded on demand and later looked up as local files.
 */
package com.zalrebex.project.core.services;

import android.app.Activity;
import android.content.Context;

import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.project.core.model.http.StickerListItem;
import com.zalrebex.project.core.model.http.StickersServiceResultItem;
import com.zalrebex.project.core.model.sticker.Bucket;
import com.zalrebex.project.core.model.sticker.BucketBox;
import com.zalrebex.project.core.model.sticker.BucketBoxImage;
import com.zalrebex.project.core.model.sticker.BucketImage;
import com.zalrebex.project.core.model.sticker.DownloadingItem;
import com.zalrebex.project.core.model.sticker.RecentStickersItem;
import com.zalrebex.project.core.services.aws.interfaces.AwsEventCallback;
import com.zalrebex.project.core.services.impl.ZangiStickerServiceImpl;
import com.zalrebex.zangi.core.api.BaseStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public interface ZangiStickerService extends BaseStorage {

    ArrayList<DownloadingItem> getDownloadingItems();
    void loadFeaturedStickers();

    /**
     * Takes and returns raw HashMap and LinkedHashMap types, so key and value types are unchecked
     * and callers must cast what they read back.
     */
    LinkedHashMap sortHashMapByValuesD(HashMap _HashMap);

    StickerListItem getMarketListItem(int _bucketId);

    void downloadProgress();

    boolean IsStickerInDownQueue(String _key);
    ServiceResult<StickersServiceResultItem> downloadMarketList(String _filePath, String amazonMarketObject);


    void loadStickersBucket(final String _amazonBucketName, final String _amazonMarketObjectKey, final String _loaclPath, int size,
                                   Activity activity, AwsEventCallback callback);

    /**
     * These overloads let a callback be registered under either an int transfer id or a String
     * key.
     */
    void registerAwsCallback(int id, AwsEventCallback callback);
    void registerAwsCallback(String key, AwsEventCallback callback);

    void addRecentStickerListItem(RecentStickersItem _recentStickersItem, boolean isSaveBucket);
    ArrayList<RecentStickersItem> getRecentStickersItemArrayList();
    String getDownloadedBucketAvatarPath(String _bucketKey);
    String getDownloadedBucketIconPath(String _bucketKey);
    String getDovnloadedBanersPath(String _bucketKey);
    void saveBucketWithAllData(Bucket _bucket);
    void saveBucket(Bucket _bucket);
    List<Bucket> getAllBuckets();
    Bucket getBucketByKey(int _bucketId);

    int getTransferIdFromDownloadingItems(String _filePath);

    void deleteAllBuckets();
    void deleteBucketByBucketID(long _id);

    List<BucketBox> getAllBucketBoxesByBucketId(int _bucketId);

    List<BucketBoxImage> getAllBucketBoxImagesByBoxId(int _boxId);
    void updateBucketSortId(int _bucketId, long _sortId);

    void updateBucketIsFake(int _bucketId, boolean _isFake);

    void updateBucketIsShow(int _bucketId, boolean _isShow);

    void updateBucketIsDownloaded(int _bucketId, boolean _isDownloaded);

    void updateBucket(Bucket _bucket);

    void updateBucket(int _bucketId, String _avatarUrl);

    void setBucketSeenByKey(int _bucketId , boolean isSeen);
    boolean isBucketDownloaded(String _bucketKey);
    String getBucketAvatarPath(String _bucketKey);
    /**
     * There are two downloadSingleSticker overloads: this one takes only the bucket id, image part
     * and picture name, while the later one also takes a local path, a callback and a
     * delete-after-download flag.
     */
    void downloadSingleSticker(final String amazonBucketId, final String ampzonImagePart, final String picName);
    void deleteBanners();
    void downloadSingleSticker(final String _amazonBucketName, final String _amazonMarketObjectKey, final String _loaclPath, final AwsEventCallback callback, final boolean deleteAfterDownload);
    File searchSingleSticker(final String picName, final Context _context);
    File searchDefaultSingleSticker(final String picName, final Context _context);
    BucketImage getBucketImageById(int _id);
    boolean isSticlerInProcess(String amazonBucketId, String picName);
    List<BucketBoxImage> parsJson(String catPath, String _amazonBucketId);
    List<BucketImage> getAllBucketImagesByBucketId(int _bucketId);

    List<BucketBox> getAllBucketBoxes();
    /**
     * Returns a type nested in the implementation class ZangiStickerServiceImpl, so this interface
     * depends on that implementation class.
     */
    ZangiStickerServiceImpl.StickerMarketData getStickerDataFromInfo(String _info);
}
