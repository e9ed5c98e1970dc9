/*
 * Manages the sticker market and its packs for the session. Downloads go through the inherited
 * file-transfer service, and each one stays in a downloading list until its callback reports an
 * end. The market list, packs, groups, pictures and recent stickers are kept only in memory. Files
 * are stored under a "stickers" folder in the app's files directory, with one folder per pack key.
 * loadFeaturedStickers fetches market.json, and downloadMarketList then parses it into marketList.
 * saveBucketWithAllData reads a pack's list.json into images, and parsJson reads a group file into
 * boxImages. Callers can register callbacks by key or by transfer id to follow a transfer.
 */
package com.zalrebex.project.core.services.impl;

import android.app.Activity;
import android.content.Context;

import com.zalrebex.project.core.model.http.StickerListItem;
import com.zalrebex.project.core.model.http.StickersServiceResultItem;
import com.zalrebex.project.core.model.sticker.Bucket;
import com.zalrebex.project.core.model.sticker.BucketBox;
import com.zalrebex.project.core.model.sticker.BucketBoxImage;
import com.zalrebex.project.core.model.sticker.BucketImage;
import com.zalrebex.project.core.model.sticker.DownloadingItem;
import com.zalrebex.project.core.model.sticker.RecentStickersItem;
import com.zalrebex.project.core.services.ZangiStickerService;
import com.zalrebex.project.core.services.aws.FileTransferInfo;
import com.zalrebex.project.core.services.aws.ZangiFileTransferServiceImpl;
import com.zalrebex.project.core.services.aws.interfaces.AwsEventCallback;
import com.zalrebex.project.core.services.aws.interfaces.IZangiFileTransferService;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.model.http.ServiceResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The sticker market: the market list (market.json) and the packs (each under its bucket id: its
 * list.json and pictures) come from the server's file store (bucket "stickers"), are kept on the
 * device under files/stickers, and the packs, groups, pictures and recently used stickers are held
 * in memory for the session.
 */
public class ZangiStickerServiceImpl extends ZangiFileTransferServiceImpl<FileTransferInfo, String> implements ZangiStickerService {

    /** The pack and picture a sticker message names ("bucketId*picName"). */
    public static class StickerMarketData {
        /**
         * Text before the first '*' of the message info.
         */
        public final String bucketId;
        /**
         * Text after the first '*', which may itself contain further '*' characters.
         */
        public final String picName;

        /**
         * Built by getStickerDataFromInfo from a split message info.
         */
        StickerMarketData(String bucketId, String picName) {
            this.bucketId = bucketId;
            this.picName = picName;
        }
    }

    /**
     * Store bucket for market.json and for single stickers, whose keys take the form
     * "bucketId/picName".
     */
    public static final String STICKER_BUCKET = "stickers";
    /** A pack's list of pictures, beside them under its bucket id. */
    public static final String PACK_LIST = "list.json";
    /**
     * addRecentStickerListItem trims the recent list to this many entries, dropping from the
     * oldest end.
     */
    private static final int RECENT_LIMIT = 30;
    /**
     * Created lazily by getInstance under the class lock.
     */
    private static ZangiStickerServiceImpl instance;

    /**
     * Packs by id; every access happens under the instance lock, like boxes, boxImages and images.
     */
    private final Map<Integer, Bucket> buckets = new LinkedHashMap<>();
    /**
     * Pack groups, read and filtered by their bucketId.
     */
    private final List<BucketBox> boxes = new ArrayList<>();
    /**
     * Group id to its pictures, filled by parsJson, which replaces a group's whole list.
     */
    private final Map<Integer, List<BucketBoxImage>> boxImages = new HashMap<>();
    /**
     * Picture id to picture across all packs, so a picture id that recurs in another pack replaces
     * the earlier entry.
     */
    private final Map<Integer, BucketImage> images = new HashMap<>();
    /**
     * Newest first, at most RECENT_LIMIT entries, guarded by its own lock.
     */
    private final ArrayList<RecentStickersItem> recent = new ArrayList<>();
    /**
     * One entry per started transfer, removed when any ending callback arrives; guarded by its own
     * lock.
     */
    private final ArrayList<DownloadingItem> downloading = new ArrayList<>();
    /**
     * Holds both String keys and Integer transfer ids, which never collide since they are of
     * different types.
     */
    private final Map<Object, AwsEventCallback> callbacks = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Market entries by bucketId in file order; a re-parse replaces entries but never clears the
     * map, so packs missing from a newer market.json stay.
     */
    private final Map<Integer, StickerListItem> marketList = new LinkedHashMap<>();

    public static synchronized ZangiStickerServiceImpl getInstance() {
        if (instance == null) {
            instance = new ZangiStickerServiceImpl();
        }
        return instance;
    }

    /**
     * Creates the folder on each call if it is missing; the result of mkdirs is not checked.
     */
    private static File root() {
        File dir = new File(MainApplication.getMainContext().getFilesDir(), "stickers");
        dir.mkdirs();
        return dir;
    }

    @Override
    public void fetchTransferInfo(FileTransferInfo obj, boolean isDownload, IZangiFileTransferService.FetchTransferListener listener) {
        // The object already carries bucket, key and file, so it is handed straight back as a
        // one-item list.
        listener.onComplete(Collections.singletonList(obj));
    }

    @Override
    public String getId(FileTransferInfo obj) {
        // The transfer's id for the base class is its key, for example "market.json" or
        // "12/smile.png".
        return obj.getKey();
    }

    private void download(String bucket, String key, File to, boolean deleteAfter, AwsEventCallback callback) {
        // The target folder must exist before the transfer writes into it.
        to.getParentFile().mkdirs();
        FileTransferInfo info = new FileTransferInfo();
        info.setAmazonBucketName(bucket);
        info.setBucket(bucket);
        info.setAmazonFilePath(key);
        info.setKey(key);
        info.setFile(to);
        info.setDeleteAfterDownload(deleteAfter);
        // Added before the transfer starts, so IsStickerInDownQueue reports the key at once.
        DownloadingItem item = new DownloadingItem(key, to.getAbsolutePath());
        synchronized (downloading) {
            downloading.add(item);
        }
        // Wraps the caller's callback. Each ending event first removes the item from the queue,
        // then notifies listeners, then drops the registrations. Listeners therefore already see
        // the transfer as finished.
        downloadFile(info, new AwsEventCallback() {
            // The id is stored on the item so registrations by id and
            // getTransferIdFromDownloadingItems can find this transfer.
            public void onCreateId(int id) { item.transferId = id; each(c -> c.onCreateId(id)); }
            public void onProgress(int id, long progress) { each(c -> c.onProgress(id, progress)); }
            public void onComplete(int id, String filePath) { done(item); each(c -> c.onComplete(id, filePath)); forget(); }
            public void onError(int id, Object error) { done(item); each(c -> c.onError(id, error)); forget(); }
            public void onFailed(int id) { done(item); each(c -> c.onFailed(id)); forget(); }
            public void onLowMemory(int id) { done(item); each(c -> c.onLowMemory(id)); forget(); }
            public void onFetchFailed() { done(item); each(AwsEventCallback::onFetchFailed); forget(); }

            /** Drops the callbacks registered for this key or transfer id once the transfer has ended. */
            private void forget() {
                callbacks.remove(key);
                callbacks.remove(item.transferId);
            }

            /** The caller's callback and those registered for this key or transfer id. */
            private void each(java.util.function.Consumer<AwsEventCallback> call) {
                // Calls the caller's callback first, then the one registered by key, then the one
                // registered by id. The by-id callback is skipped if it is the same object as the
                // by-key one, so a callback registered under both is called once.
                if (callback != null) call.accept(callback);
                AwsEventCallback byKey = callbacks.get(key);
                if (byKey != null) call.accept(byKey);
                AwsEventCallback byId = callbacks.get(item.transferId);
                if (byId != null && byId != byKey) call.accept(byId);
            }
        });
    }

    private void done(DownloadingItem item) {
        synchronized (downloading) {
            downloading.remove(item);
        }
    }

    @Override
    public ArrayList<DownloadingItem> getDownloadingItems() {
        synchronized (downloading) {
            return new ArrayList<>(downloading);
        }
    }

    /** Fetches the market list (market.json of the sticker store). */
    @Override
    public void loadFeaturedStickers() {
        // The list is kept at stickers/market.json after download, since deleteAfter is false.
        File list = new File(root(), "market.json");
        download(STICKER_BUCKET, "market.json", list, false, new AwsEventCallbackAdapter() {
            @Override
            public void onComplete(int id, String filePath) {
                // The parse result is discarded; what matters here is that marketList is filled.
                downloadMarketList(list.getAbsolutePath(), "market.json");
            }
        });
    }

    @Override
    public LinkedHashMap sortHashMapByValuesD(HashMap map) {
        // Sorts ascending by value, so {a=3, b=1, c=2} becomes b, c, a. The sort is stable, so
        // equal values keep the map's iteration order. Values must be mutually Comparable, or the
        // sort throws.
        List<Map.Entry> entries = new ArrayList<>(map.entrySet());
        entries.sort((a, b) -> ((Comparable) a.getValue()).compareTo(b.getValue()));
        LinkedHashMap sorted = new LinkedHashMap();
        for (Map.Entry e : entries) {
            sorted.put(e.getKey(), e.getValue());
        }
        return sorted;
    }

    @Override
    public StickerListItem getMarketListItem(int bucketId) {
        // Null until a parsed market list contains this pack.
        return marketList.get(bucketId);
    }

    @Override
    public void downloadProgress() {
        // Progress reaches the callbacks registered for each transfer.
    }

    @Override
    public boolean IsStickerInDownQueue(String key) {
        synchronized (downloading) {
            for (DownloadingItem item : downloading) {
                // Matching is exact on the full key, in the "bucketId/picName" form that
                // isSticlerInProcess builds.
                if (item.key.equals(key)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Reads the downloaded market list: [{"bucketId":..,"key":..,"name":..,"free":..}]. */
    @Override
    public ServiceResult<StickersServiceResultItem> downloadMarketList(String filePath, String amazonMarketObject) {
        StickersServiceResultItem result = new StickersServiceResultItem();
        try {
            JSONArray array = new JSONArray(new String(Files.readAllBytes(new File(filePath).toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                StickerListItem item = new StickerListItem();
                // getInt throws when bucketId is missing, and the whole call then returns FAILED.
                // Entries read before that point are already in marketList.
                item.bucketId = o.getInt("bucketId");
                item.key = o.optString("key");
                item.name = o.optString("name");
                // A pack counts as free when the field is absent.
                item.free = o.optBoolean("free", true);
                result.items.add(item);
                marketList.put(item.bucketId, item);
            }
        } catch (IOException | JSONException e) {
            // A failed read or parse yields FAILED with the exception message and no result.
            return new ServiceResult<>("FAILED", e.getMessage(), null);
        }
        return new ServiceResult<>("SUCCESS", "", result);
    }

    @Override
    public void loadStickersBucket(String amazonBucketName, String amazonMarketObjectKey, String localPath, int size, Activity activity, AwsEventCallback callback) {
        // Starts a download of the given bucket and key to localPath and passes the callback
        // through.
        download(amazonBucketName, amazonMarketObjectKey, new File(localPath), false, callback);
    }

    @Override
    public void registerAwsCallback(int id, AwsEventCallback callback) {
        // The int is boxed to Integer, matching callbacks.get(item.transferId). A later
        // registration for the same id replaces the earlier one, and the entry is dropped when
        // that transfer ends.
        callbacks.put(id, callback);
    }

    @Override
    public void registerAwsCallback(String key, AwsEventCallback callback) {
        // Same as by id, keyed by the object key. The entry is removed when a transfer with that
        // key ends.
        callbacks.put(key, callback);
    }

    @Override
    public void addRecentStickerListItem(RecentStickersItem item, boolean isSaveBucket) {
        synchronized (recent) {
            // Walks backwards so that removals do not shift the indexes still to be checked. Every
            // entry with the same bucketId and name is dropped.
            for (int i = recent.size() - 1; i >= 0; i--) {
                if (recent.get(i).bucketId == item.bucketId && recent.get(i).name.equals(item.name)) {
                    recent.remove(i);
                }
            }
            // The used sticker goes to the front. With 30 entries that do not already contain it,
            // the list reaches 31 and the loop below drops the last one.
            recent.add(0, item);
            while (recent.size() > RECENT_LIMIT) {
                recent.remove(recent.size() - 1);
            }
        }
    }

    @Override
    public ArrayList<RecentStickersItem> getRecentStickersItemArrayList() {
        synchronized (recent) {
            return new ArrayList<>(recent);
        }
    }

    private File bucketDir(String bucketKey) {
        // Only the root folder is created here; the pack folder may not exist.
        return new File(root(), bucketKey);
    }

    @Override
    public String getDownloadedBucketAvatarPath(String bucketKey) {
        // The path is returned whether or not the file exists.
        return new File(bucketDir(bucketKey), "avatar.png").getAbsolutePath();
    }

    @Override
    public String getDownloadedBucketIconPath(String bucketKey) {
        return new File(bucketDir(bucketKey), "icon.png").getAbsolutePath();
    }

    @Override
    public String getDovnloadedBanersPath(String bucketKey) {
        return new File(bucketDir(bucketKey), "banner.png").getAbsolutePath();
    }

    /** Saves the pack with its pictures, read from its downloaded list ([{"id":..,"name":..}]). */
    @Override
    public void saveBucketWithAllData(Bucket bucket) {
        // The pack is saved even when its list turns out to be unreadable.
        saveBucket(bucket);
        // The list is read from the folder named by the numeric pack id.
        File list = new File(bucketDir(String.valueOf(bucket.id)), PACK_LIST);
        try {
            // Parsing finishes before the lock is taken, so an unreadable or malformed file leaves
            // the pack's earlier pictures in place.
            JSONArray array = new JSONArray(new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8));
            synchronized (this) {
                // The pack's old pictures are replaced as a whole. If an entry fails partway
                // through, only the pictures added before it remain.
                images.values().removeIf(i -> i.bucketId == bucket.id);
                for (int i = 0; i < array.length(); i++) {
                    BucketImage image = new BucketImage();
                    image.id = array.getJSONObject(i).optInt("id");
                    image.bucketId = bucket.id;
                    image.name = array.getJSONObject(i).optString("name");
                    images.put(image.id, image);
                }
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, "pack list " + list + " unreadable: " + e.getMessage());
        }
    }

    @Override
    public synchronized void saveBucket(Bucket bucket) {
        buckets.put(bucket.id, bucket);
    }

    @Override
    public synchronized List<Bucket> getAllBuckets() {
        List<Bucket> list = new ArrayList<>(buckets.values());
        // A sorted copy, ascending by sortId, regardless of the order in which packs were saved.
        list.sort((a, b) -> Long.compare(a.sortId, b.sortId));
        return list;
    }

    @Override
    public synchronized Bucket getBucketByKey(int bucketId) {
        return buckets.get(bucketId);
    }

    @Override
    public int getTransferIdFromDownloadingItems(String filePath) {
        synchronized (downloading) {
            for (DownloadingItem item : downloading) {
                // Returns the first item with this path, or -1 when none is queued. Before
                // onCreateId arrives, the id is whatever the item started with.
                if (item.filePath.equals(filePath)) {
                    return item.transferId;
                }
            }
        }
        return -1;
    }

    @Override
    public synchronized void deleteAllBuckets() {
        // Only the in-memory pack data is cleared; the files, marketList and recent stickers stay.
        buckets.clear();
        boxes.clear();
        boxImages.clear();
        images.clear();
    }

    @Override
    public synchronized void deleteBucketByBucketID(long id) {
        // The long id is cast to int for the map key, while boxes and images compare it as a long.
        // Group pictures in boxImages are not touched.
        buckets.remove((int) id);
        boxes.removeIf(b -> b.bucketId == id);
        images.values().removeIf(i -> i.bucketId == id);
    }

    @Override
    public synchronized List<BucketBox> getAllBucketBoxesByBucketId(int bucketId) {
        List<BucketBox> list = new ArrayList<>();
        for (BucketBox box : boxes) {
            if (box.bucketId == bucketId) {
                list.add(box);
            }
        }
        return list;
    }

    @Override
    public synchronized List<BucketBoxImage> getAllBucketBoxImagesByBoxId(int boxId) {
        List<BucketBoxImage> list = boxImages.get(boxId);
        // A copy, or an empty list for an unknown group.
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    @Override
    public synchronized void updateBucketSortId(int bucketId, long sortId) {
        // This and the update methods below do nothing when the pack has not been saved.
        Bucket b = buckets.get(bucketId);
        if (b != null) b.sortId = sortId;
    }

    @Override
    public synchronized void updateBucketIsFake(int bucketId, boolean isFake) {
        Bucket b = buckets.get(bucketId);
        if (b != null) b.isFake = isFake;
    }

    @Override
    public synchronized void updateBucketIsShow(int bucketId, boolean isShow) {
        Bucket b = buckets.get(bucketId);
        if (b != null) b.isShow = isShow;
    }

    @Override
    public synchronized void updateBucketIsDownloaded(int bucketId, boolean isDownloaded) {
        Bucket b = buckets.get(bucketId);
        if (b != null) b.isDownloaded = isDownloaded;
    }

    @Override
    public synchronized void updateBucket(Bucket bucket) {
        // Same effect as saveBucket: the entry for this id is replaced.
        buckets.put(bucket.id, bucket);
    }

    @Override
    public synchronized void updateBucket(int bucketId, String avatarUrl) {
        Bucket b = buckets.get(bucketId);
        if (b != null) b.avatarUrl = avatarUrl;
    }

    @Override
    public synchronized void setBucketSeenByKey(int bucketId, boolean isSeen) {
        Bucket b = buckets.get(bucketId);
        if (b != null) b.isSeen = isSeen;
    }

    @Override
    public boolean isBucketDownloaded(String bucketKey) {
        File dir = bucketDir(bucketKey);
        // Any file in the pack folder counts, even a lone banner or a partly written picture. A
        // missing folder lists as null and gives false.
        String[] files = dir.list();
        return files != null && files.length > 0;
    }

    @Override
    public String getBucketAvatarPath(String bucketKey) {
        return getDownloadedBucketAvatarPath(bucketKey);
    }

    @Override
    public void downloadSingleSticker(String amazonBucketId, String amazonImagePart, String picName) {
        // The picture is fetched from the sticker bucket as "bucketId/picName" and saved under
        // picName in the pack folder.
        downloadSingleSticker(STICKER_BUCKET, amazonBucketId + "/" + picName,
                new File(bucketDir(amazonBucketId), picName).getAbsolutePath(), null, false);
    }

    private static boolean isInside(File dir, File file) {
        try {
            // Canonical paths resolve ".." and symbolic links. The appended separator keeps a
            // sibling such as "stickers2" from matching, and the root itself does not count as
            // inside.
            return file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void deleteBanners() {
        File[] dirs = root().listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                // Tries every entry under the root; where there is no banner, delete simply
                // returns false.
                new File(dir, "banner.png").delete();
            }
        }
    }

    @Override
    public void downloadSingleSticker(String amazonBucketName, String amazonMarketObjectKey, String localPath, AwsEventCallback callback, boolean deleteAfterDownload) {
        // A path outside the root is only logged; no transfer starts and the callback is never
        // called.
        if (!isInside(root(), new File(localPath))) {
            Log.e(TAG, "sticker path outside stickers directory: " + localPath);
            return;
        }
        download(amazonBucketName, amazonMarketObjectKey, new File(localPath), deleteAfterDownload, callback);
    }

    @Override
    public File searchSingleSticker(String picName, Context context) {
        File[] dirs = root().listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                // Returns the first pack folder holding the name, in listFiles order, which is
                // unsorted.
                File f = new File(dir, picName);
                if (f.exists()) {
                    return f;
                }
            }
        }
        return null;
    }

    @Override
    public File searchDefaultSingleSticker(String picName, Context context) {
        // Looks only in the "default" folder under the root.
        File f = new File(new File(root(), "default"), picName);
        return f.exists() ? f : null;
    }

    @Override
    public synchronized BucketImage getBucketImageById(int id) {
        return images.get(id);
    }

    @Override
    public boolean isSticlerInProcess(String amazonBucketId, String picName) {
        // Builds the same key form that the three-argument downloadSingleSticker uses.
        return IsStickerInDownQueue(amazonBucketId + "/" + picName);
    }

    /** Reads a group file of a pack: [{"id":..,"boxId":..,"name":..}]. */
    @Override
    public List<BucketBoxImage> parsJson(String catPath, String amazonBucketId) {
        List<BucketBoxImage> list = new ArrayList<>();
        try {
            // Uses the same JSON reading as the other lists.
            JSONArray array = new JSONArray(new String(Files.readAllBytes(new File(catPath).toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                BucketBoxImage image = new BucketBoxImage();
                image.id = o.optInt("id");
                image.boxId = o.optInt("boxId");
                image.name = o.optString("name");
                list.add(image);
            }
        } catch (IOException | JSONException e) {
            // On failure, returns the pictures parsed so far and leaves boxImages unchanged.
            return list;
        }
        synchronized (this) {
            for (BucketBoxImage image : list) {
                // Each group named in the file is cleared first and then rebuilt, so groups not in
                // the file keep their pictures. Two pictures of group 5 and one of group 7 give
                // lists of 2 and 1.
                boxImages.remove(image.boxId);
            }
            for (BucketBoxImage image : list) {
                List<BucketBoxImage> forBox = boxImages.get(image.boxId);
                if (forBox == null) {
                    forBox = new ArrayList<>();
                    boxImages.put(image.boxId, forBox);
                }
                forBox.add(image);
            }
        }
        return list;
    }

    @Override
    public synchronized List<BucketImage> getAllBucketImagesByBucketId(int bucketId) {
        // Linear scan over pictures from all packs.
        List<BucketImage> list = new ArrayList<>();
        for (BucketImage image : images.values()) {
            if (image.bucketId == bucketId) {
                list.add(image);
            }
        }
        return list;
    }

    @Override
    public synchronized List<BucketBox> getAllBucketBoxes() {
        // A copy, so callers can iterate it outside the lock.
        return new ArrayList<>(boxes);
    }

    /** "bucketId*picName" as sent in a sticker message; null when it is not in that form. */
    @Override
    public StickerMarketData getStickerDataFromInfo(String info) {
        if (info == null) {
            return null;
        }
        int star = info.indexOf('*');
        // "12*smile.png" gives ("12", "smile.png"). "*x", "12*" and "12" give null. "a*b*c" gives
        // ("a", "b*c").
        if (star <= 0 || star == info.length() - 1) {
            return null;
        }
        return new StickerMarketData(info.substring(0, star), info.substring(star + 1));
    }

    /** Empty callback to override only what is needed. */
    public static class AwsEventCallbackAdapter implements AwsEventCallback {
        public void onCreateId(int id) { }
        public void onProgress(int id, long progress) { }
        public void onComplete(int id, String filePath) { }
        public void onError(int id, Object error) { }
        public void onFailed(int id) { }
        public void onLowMemory(int id) { }
        public void onFetchFailed() { }
    }
}
