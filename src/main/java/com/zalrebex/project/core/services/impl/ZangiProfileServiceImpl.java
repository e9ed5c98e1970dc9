/*
 * Keeps user and contact profiles (names plus an image hash) in step between the server, local
 * storage and avatar files on disk. Server lookups compare the server's image hash with the stored
 * one, put a numeric state on the Profile and, when that state is 1, start a small-image download
 * through fileTransferService; the download callbacks write the state back and broadcast the
 * change. Local pictures from Facebook, Google or the gallery are scaled, written to the temp
 * directory and uploaded, big file first and then small, and the last upload callback pushes names
 * and hash with editOrAddProfile. servergetlist and downloadingProfiles stop duplicate requests
 * for the same number while one is running, and start() replays stored profiles by their state
 * after a delay.
 */
package com.zalrebex.project.core.services.impl;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.managers.AvatarManager;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.UserProfileObject;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.dataaccess.dao.ContactNumberFactory;
import com.zalrebex.zangi.core.services.impl.BaseService;
import com.zalrebex.zangi.core.utils.EventBus;
import com.zalrebex.project.core.services.IZangiProfileService;
import com.zalrebex.project.core.services.ProfileUpdatedListener;
import com.zalrebex.project.core.services.aws.ProfileTransferServiceImpl;
import com.zalrebex.project.core.services.aws.ZangiFileTransferServiceImpl;
import com.zalrebex.project.core.services.aws.interfaces.AwsEventCallback;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.utils.ZangiFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps profile names and avatar images of the user and of contacts in step with the server. It
 * fetches profile data over HTTP, moves avatar files through the file transfer service, saves
 * profiles through the storage service and announces changes by broadcast and EventBus.
 * The state codes set here are read back by the monitor thread in start().
 */
public class ZangiProfileServiceImpl extends BaseService implements IZangiProfileService {

    /**
     * Values carried in the PROFILE_PICTURE_TYPE extra. editOrAddProfile sends offline when the
     * server call gave no result or no body, result_ok when the body reads "true" and result_nok
     * otherwise; a finished small upload sends upload_ok.
     */
    public static enum broadcastenum {
        offline,
        result_nok,
        result_ok,
        upload_ok,
        upload_nok,
    }

    private final String TAG = ZangiProfileServiceImpl.class.getCanonicalName();

    /**
     * Set by start() and cleared by stop(). The monitor thread reads it after its sleep and again
     * before each profile, so calling stop() during the wait or the loop ends the replay early.
     */
    private boolean isStarted = false;

    /**
     * Transfer ids reported by onCreateId of downloads, removed in the completion and failure
     * callbacks. onComplete reads the size while its own id is still in the list, so a size of 1
     * means no other download is pending. For example, with three pending downloads the
     * completions see sizes 3, 2 and 1, and only the last one refreshes the contact cache.
     */
    private CopyOnWriteArrayList<Integer> downloadingItems = new CopyOnWriteArrayList<Integer>();
    /**
     * Maps a profile key to the id of its running upload. The upload onComplete acts only if the
     * reported id is among the values, then removes the entry for that key.
     */
    private Map<String, Integer> uploadingItems = new ConcurrentHashMap<String, Integer>();
    /**
     * Numbers whose server profile fetch is running. The fetch methods return at once when the
     * number is listed, and each task adds the number when it starts and removes it at the end.
     */
    private CopyOnWriteArrayList<String> servergetlist = new CopyOnWriteArrayList<String>();
    /**
     * A plain HashMap, guarded by synchronizing on the map itself in the four map methods. Keys
     * are stored with every '+' removed, so "+123" and "123" refer to the same entry.
     */
    private final Map<String, Profile> profileMap = new HashMap<String, Profile>();

    public static final String TEMP_DIR = "temp";
    /**
     * AVATAR_BIG and AVATAR_SMALL are appended to a directory to form file paths, for example the
     * temp dir plus "/image.png". SMALL_SIZE and BIG_SIZE are the same names without slash or
     * extension; they serve as remote object names and as the switch that picks which remote path
     * a transfer sets.
     */
    public static final String AVATAR_BIG = "/image.png";
    public static final String AVATAR_SMALL = "/avatar.png";
    public static final String SMALL_SIZE = "avatar";
    public static final String BIG_SIZE = "image";
    public static final String CONTACT_DEF_IMAGE = "contactdefimage";

    /**
     * The replay thread made by start(). A new one is created only when none exists or the
     * previous one has finished.
     */
    private Thread monitorThread;

    /**
     * Numbers with a download running from the three-argument downloadProfilesBucketFromAmazon. A
     * second request for the same number is dropped until one of that download's callbacks removes
     * the entry.
     */
    private CopyOnWriteArrayList<String> downloadingProfiles = new CopyOnWriteArrayList<String>();

    /**
     * Set together with editOrAddProfileKey through setEditOrAddProfileInProgress. While the flag
     * is true and the key equals a download's profile key, that download's callbacks only clear
     * bookkeeping and reset the flag. They skip state writes and broadcasts, so exactly one
     * matching download result is absorbed.
     */
    private boolean editOrAddProfileInProgress = false;
    private String editOrAddProfileKey = "";

    /**
     * Created in the constructor as a ProfileTransferServiceImpl; every avatar upload, download
     * and remote delete in this class goes through it and reports back through AwsEventCallback.
     */
    private ZangiFileTransferServiceImpl<Profile, String> fileTransferService;

    /**
     * Edge length in pixels of the square small avatar: every small image is brought to 250 by
     * 250.
     */
    private final int PP_SMALL_SIZE = 250;

    /**
     * Holder idiom: the JVM creates the instance the first time getInstance touches this class,
     * and class initialization is thread-safe. The constructor stays public, so other instances
     * can still be created; the nested AsyncTask always uses getInstance.
     */
    private static class InstanceHolder {
        private final static ZangiProfileServiceImpl instance = new ZangiProfileServiceImpl();
    }

    public static ZangiProfileServiceImpl getInstance() {
        return InstanceHolder.instance;
    }

    public ZangiProfileServiceImpl() {
        fileTransferService = new ProfileTransferServiceImpl();
    }

    /**
     * Returns the EXIF orientation tag as text. It returns "0" when the file cannot be read, and
     * whatever getAttribute gives otherwise, which is null when the tag is absent;
     * downloadImageFromStorage treats null as 0.
     */
    public static String getImageOrientation(String imgPath) {
        String orientString = "0";
        try {
            ExifInterface exif = new ExifInterface(imgPath);
            orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return orientString;

    }

    /**
     * Joins first and last name with one space and falls back to defCaption. For example ("Ann",
     * "Lee") gives "Ann Lee", (null, "Lee") gives "Lee", ("Ann", null) gives "Ann", and ("  ", "")
     * gives defCaption. The profile must not be null; setNameByProfile adds that check.
     */
    public static String getNameByProfileWithoutChecking(Profile conversationProfile, String defCaption) {
        String firstName = conversationProfile.getFirstName();
        String lastNamee = conversationProfile.getLastName();

        if (firstName == null || firstName.isEmpty()) {
            firstName = "";
        }

        // When a last name exists, the combined text is built in lastNamee and then copied into
        // firstName, so firstName always holds the result returned below.
        if (lastNamee == null || lastNamee.isEmpty()) {
            lastNamee = "";
        } else {
            if (!firstName.isEmpty()) {
                lastNamee = firstName + " " + lastNamee;
            }
            firstName = lastNamee;
        }

        // Removing spaces before the emptiness test makes a name made only of spaces count as
        // empty. Only the space character is removed, not tabs or other whitespace.
        if (firstName.replaceAll(" ", "").isEmpty()) {
            firstName = defCaption;
        }

        return firstName;
    }

    /**
     * Tells receivers that the full-size image for this number is ready; the download callbacks
     * send it after a BIG_SIZE download completes.
     */
    private void refreshProfileFullImage(String userNumber) {
        Intent intentM = new Intent("com.upcosystems.upco.UPDATE_PROFILE_FULL_IMAGE");
        intentM.putExtra("com.upcosystems.upco.PROFILE_FULL_IMAGE_KEY", userNumber);
        MainApplication.Companion.getMainContext().sendBroadcast(intentM);

    }

    /**
     * Sends three notices in this order: an image-cache update broadcast, the profile-picture
     * broadcast carrying the path and type, and a CONTACT_LIST_CHANGED event on the EventBus.
     */
    private void refreshcontactswithcache(String userNumber, String filePath, broadcastenum type) {
        Intent intent1 = new Intent("com.upcosystems.upco.updateImageCache");
        MainApplication.Companion.getMainContext().sendBroadcast(intent1);
        sendBroadcast(userNumber, filePath, null, type, false);
        EventBus.INSTANCE.post(EventBus.EventType.CONTACT_LIST_CHANGED, new Intent());
    }

    /**
     * Maps EXIF orientation codes 2 to 8 to a mirror, a rotation or both; any other value,
     * including 0 and 1, returns the source untouched. For example, code 6 rotates by 90 degrees.
     * On success the source is recycled, so callers must use only the returned bitmap. On
     * OutOfMemoryError the unrotated source is returned and is still usable.
     */
    public static Bitmap rotateBitmap(Bitmap source, int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case 2:
                matrix.setScale(-1, 1);
                break;
            case 3:
                matrix.setRotate(180);
                break;
            case 4:
                matrix.setRotate(180);
                // postScale runs after the rotation, so the mirror is applied to the already
                // rotated image; the order matters for the transposed codes 5 and 7.
                matrix.postScale(-1, 1);
                break;
            case 5:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case 6:
                matrix.setRotate(90);
                break;
            case 7:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case 8:
                matrix.setRotate(-90);
                break;
            default: {
                return source;
            }
        }
        try {
            // The matrix is applied over the full source area, with filtering on for smoother
            // rotated pixels.
            Bitmap bmRotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            source.recycle();
            return bmRotated;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return source;
        }
    }

    /**
     * Writes the bitmap as PNG at quality 100 into the temp dir under name, replacing any existing
     * file. It returns the bitmap's hashCode as a decimal string, which callers store as the
     * profile img value. It returns null when the bitmap is null or an IOException occurs, and it
     * recycles the bitmap afterwards, so callers must not touch it again.
     */
    private String saveImageToStorage(final Bitmap bitmap, final String name) {
        if (bitmap == null) {
            return null;
        }

        String filename = null;
        try {
            File path = new File(getProfileTempDir());
            if (!path.exists()) {
                path.mkdirs();
            }

            File imageFile = new File(path, name);
            if (imageFile.exists()) {
                imageFile.delete();
                imageFile.createNewFile();
            }

            FileOutputStream fout = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);

            fout.flush();
            fout.close();
            // The hash is read before clearBitmap recycles the bitmap.
            filename = String.valueOf(bitmap.hashCode());
            clearBitmap(bitmap);
            // Only the small avatar file announces itself, broadcasting the current user's new
            // path and hash.
            if (name.equals(SMALL_SIZE + ".png")) {
                sendBroadcast(ZangiEngineUtils.getCurrentRegisteredUserId(), imageFile.getAbsolutePath(), filename, null, false);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return filename;
    }

    /**
     * Null-safe entry: a missing profile yields defCaption directly.
     */
    public static String setNameByProfile(Profile conversationProfile, String defCaption) {
        if (conversationProfile != null) {
            return getNameByProfileWithoutChecking(conversationProfile, defCaption);
        } else {
            return defCaption;
        }
    }

    /**
     * Writes the file the same way as saveImageToStorage but returns nothing, does not recycle and
     * does not broadcast. The bitmap therefore stays usable, and downloadImageFromFB depends on
     * that when it crops the same bitmap afterwards. The logged duration is in milliseconds.
     */
    private void saveLargeImageToStorage(final Bitmap bitmap, final String name) {
        Log.d(TAG, "saveLargeImageToStorage");
        long start = System.currentTimeMillis();
        if (bitmap == null) {
            return;
        }

        try {
            File path = new File(getProfileTempDir());
            if (!path.exists()) {
                path.mkdirs();
            }

            File imageFile = new File(path, name);
            if (imageFile.exists()) {
                imageFile.delete();
                imageFile.createNewFile();
            }

            FileOutputStream fout = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);

            fout.flush();
            fout.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "saveLargeImageToStorage DURATION = " + (System.currentTimeMillis() - start));
    }

    @Override
    public synchronized void downloadImageFromFB(final String userId, final String firstname, final String lastname) {
        MainApplication.Companion.getMainExecutor().execute(() -> {
            try {
                Bitmap bitmap = getDownloadPPFromFB(userId);
                // A stream that does not decode yields null; nothing is saved and no profile
                // changes.
                if (bitmap == null) {
                    return;
                }

                int small_dimension = getSquareCropDimensionForBitmap(bitmap);
                saveLargeImageToStorage(bitmap, BIG_SIZE + ".png");
                // OPTIONS_RECYCLE_INPUT frees each input bitmap, so only the latest bitmap
                // variable stays valid.
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, small_dimension, small_dimension, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, PP_SMALL_SIZE, PP_SMALL_SIZE, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                String savedUri = saveImageToStorage(bitmap, SMALL_SIZE + ".png");
                Profile profile = new Profile(ZangiEngineUtils.getCurrentRegisteredUserId());
                profile.setFirstName(firstname);
                profile.setLastName(lastname);
                profile.setImg(savedUri);
                profile.setState(3);

                setMyProfile(profile);
                uploadProfileImage(profile, getProfileImageTempDir(), ZangiEngineUtils.getCurrentRegisteredUserId(), BIG_SIZE);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void getUserProfileFullSizeImage(final String usernumber) {
        if (servergetlist.contains(usernumber)) {
            return;
        }
        MainApplication.Companion.getMainExecutor().execute(() -> {
            servergetlist.add(usernumber);
            ServiceResult<UserProfileObject> userProfile = ZangiHTTPServices.getInstance().getUserProfile(usernumber, false);
            if (userProfile != null && userProfile.getBody() != null) {
                UserProfileObject body = userProfile.getBody();
                Profile userSaved = getUserProfile(usernumber);
                if (userSaved != null) {
                    String imgSmall = userSaved.getImg();
                    // State 1 is set when the stored hash is non-empty and either differs from the
                    // server's or image.png is missing. For example, stored "h1" with server "h1"
                    // and the file present leaves the state alone, while server "h2" sets 1 and
                    // triggers the big download below.
                    if (imgSmall != null && !imgSmall.isEmpty() && (!imgSmall.equals(body.getImg()) || !isFileExist(usernumber, false))) {
                        userSaved.setState(1);
                    }
                    userSaved.setFirstName(body.getFirstName());
                    userSaved.setLastName(body.getLastName());
                    userSaved.setImg(body.getImg());
                    updateProfile(userSaved, usernumber);
                    if (userSaved.getState() == 1) {
                        downloadProfilesBucketFromAmazon(userSaved, usernumber, BIG_SIZE);
                    }
                }
            }
            servergetlist.remove(usernumber);
        });
    }

    @Override
    public synchronized void downloadProfilesBucketFromAmazon(final Profile _profile, final String userNumber, final String fileName1) {
        if (_profile == null || downloadingProfiles.contains(userNumber) || userNumber == null) return;
        _profile.setKey(userNumber);

        if (SMALL_SIZE.equalsIgnoreCase(fileName1)) {
            _profile.setSmallImageAwsRemotePath(userNumber + "/" + fileName1);
            _profile.setOriginalImageAwsRemotePath(null);
        } else if (BIG_SIZE.equalsIgnoreCase(fileName1)) {
            _profile.setOriginalImageAwsRemotePath(userNumber + "/" + fileName1);
            _profile.setSmallImageAwsRemotePath(null);
        }
        // Local file the download is expected to produce, removed again in onError; the string is
        // a direct concatenation, for example PROFILE_IMAGE_DIR + "123/avatar.png".
        final String deliverFilePath = PathManager.INSTANCE.getPROFILE_IMAGE_DIR() + userNumber + "/" + fileName1 + ".png";

        // Added before the transfer starts; the fetch-failed, failed, error and complete callbacks
        // each remove it, which reopens the number for new requests.
        downloadingProfiles.add(userNumber);
        fileTransferService.downloadFile(_profile, new AwsEventCallback() {
            @Override
            public void onLowMemory(int _id) {
            }

            @Override
            public void onFetchFailed() {
                // The edit flag is cleared without checking the key, and the profile state is left
                // as it was, so a profile still in state 1 is tried again by the next start()
                // replay.
                if (editOrAddProfileInProgress) {
                    editOrAddProfileInProgress = false;
                }
                downloadingProfiles.remove(userNumber);
            }

            @Override
            public void onProgress(int _id, long _progress) {
            }

            @Override
            public void onFailed(int _id) {
                // A download for the profile being edited only has its bookkeeping undone;
                // otherwise the failure is stored as state 2, which the start() replay does not
                // retry.
                if (editOrAddProfileInProgress && editOrAddProfileKey != null && editOrAddProfileKey.equals(_profile.getKey())) {
                    downloadingItems.remove(Integer.valueOf(_id));
                    downloadingProfiles.remove(userNumber);
                    editOrAddProfileInProgress = false;
                    return;
                }

                downloadingItems.remove(Integer.valueOf(_id));
                _profile.setState(2);
                updateProfile(_profile, userNumber);
                downloadingProfiles.remove(userNumber);
            }

            @Override
            public void onError(int _id, Object _obj) {
                if (editOrAddProfileInProgress && editOrAddProfileKey != null && editOrAddProfileKey.equals(_profile.getKey())) {
                    downloadingItems.remove(Integer.valueOf(_id));
                    downloadingProfiles.remove(userNumber);
                    editOrAddProfileInProgress = false;
                    return;
                }

                // A partly written file is removed first, so isFileExist does not report an
                // incomplete image as present.
                File _file = new File(deliverFilePath);
                if (_file.exists()) {
                    _file.delete();
                }
                downloadingItems.remove(Integer.valueOf(_id));
                downloadingProfiles.remove(userNumber);
                _profile.setState(2);
                updateProfile(_profile, userNumber);
            }

            @Override
            public void onCreateId(int _id) {
                downloadingItems.add(Integer.valueOf(_id));
            }

            @Override
            public void onComplete(int _id, String _exraParam) {
                // Same early exit as the failure paths for the profile under edit: bookkeeping is
                // cleared and no state or broadcast is written.
                if (editOrAddProfileInProgress && editOrAddProfileKey != null && editOrAddProfileKey.equals(_profile.getKey())) {
                    downloadingItems.remove(Integer.valueOf(_id));
                    downloadingProfiles.remove(userNumber);
                    editOrAddProfileInProgress = false;
                    return;
                }

                // State 2 is stored first so receivers of the broadcasts below read the final
                // profile.
                _profile.setState(2);
                updateProfile(_profile, userNumber);
                boolean deliverSmallFlag = SMALL_SIZE.equalsIgnoreCase(fileName1);
                if (BIG_SIZE.equalsIgnoreCase(fileName1)) {
                    refreshProfileFullImage(userNumber);
                }

                if (deliverSmallFlag) {
                    // Refreshes the contact image cache only when this is the last pending
                    // download, so one batch leads to one refresh.
                    if (downloadingItems.size() <= 1) {
                        refreshcontactswithcache(userNumber, deliverFilePath, null);
                    }
                }

                if (deliverSmallFlag) {
                    // Deletes image.png, the full-size file for the old hash, so a later
                    // getUserProfileFullSizeImage finds it missing and downloads the new one; the
                    // AvatarManager cache entry is dropped as well.
                    deleteFileIfExist(userNumber, false);
                    sendBroadcastUpdateSingleItem(userNumber, true);
                }

                // Always passes the small avatar path, even after a BIG_SIZE download.
                sendBroadcastOnlyForReg(userNumber, getProfileAvatarDir(userNumber), null, null, _profile.getFirstName(), _profile.getLastName());

                downloadingItems.remove(Integer.valueOf(_id));
                downloadingProfiles.remove(userNumber);

            }
        });
    }

    /**
     * Variant with an explicit remote key: the path is previous_key + fileKey joined as they are,
     * so previous_key must carry any separator. It neither checks nor adds downloadingProfiles and
     * has no edit-in-progress handling, though its onError still removes the number. The stored
     * img becomes imgPath only on completion, so the hash changes once the file has arrived.
     */
    public synchronized void downloadProfilesBucketFromAmazon(final Profile _profile, final String userNumber, final String fileName1, final String previous_key, String fileKey, String imgPath) {
        _profile.setKey(userNumber);

        if (SMALL_SIZE.equalsIgnoreCase(fileName1)) {
            _profile.setSmallImageAwsRemotePath(previous_key + fileKey);
            _profile.setOriginalImageAwsRemotePath(null);
        } else if (BIG_SIZE.equalsIgnoreCase(fileName1)) {
            _profile.setOriginalImageAwsRemotePath(previous_key + fileKey);
            _profile.setSmallImageAwsRemotePath(null);
        }
        final String deliverFilePath = PathManager.INSTANCE.getPROFILE_IMAGE_DIR() + userNumber + "/" + fileName1 + ".png";

        fileTransferService.downloadFile(_profile, new AwsEventCallback() {
            @Override
            public void onLowMemory(int _id) {
            }

            @Override
            public void onFetchFailed() {

            }

            @Override
            public void onProgress(int _id, long _progress) {
            }

            @Override
            public void onFailed(int _id) {
                downloadingItems.remove(Integer.valueOf(_id));
                _profile.setState(2);
                updateProfile(_profile, userNumber);
            }

            @Override
            public void onError(int _id, Object _obj) {
                File _file = new File(deliverFilePath);
                if (_file.exists()) {
                    _file.delete();
                }
                downloadingItems.remove(Integer.valueOf(_id));
                downloadingProfiles.remove(userNumber);
                _profile.setState(2);
                updateProfile(_profile, userNumber);
            }

            @Override
            public void onCreateId(int _id) {
                downloadingItems.add(Integer.valueOf(_id));
            }

            @Override
            public void onComplete(int _id, String _exraParam) {

                // img is replaced before the update so storage and the broadcasts carry the new
                // hash together.
                _profile.setImg(imgPath);
                _profile.setState(2);
                updateProfile(_profile, userNumber);
                boolean deliverSmallFlag = SMALL_SIZE.equalsIgnoreCase(fileName1);
                if (BIG_SIZE.equalsIgnoreCase(fileName1)) {
                    refreshProfileFullImage(userNumber);
                }

                if (deliverSmallFlag) {
                    if (downloadingItems.size() <= 1) {
                        refreshcontactswithcache(userNumber, deliverFilePath, null);
                    }
                }

                if (deliverSmallFlag) {
                    deleteFileIfExist(userNumber, false);
                    sendBroadcastUpdateSingleItem(userNumber, true);
                }
                sendBroadcastOnlyForReg(userNumber, deliverFilePath, null, null, _profile.getFirstName(), _profile.getLastName());

                downloadingItems.remove(Integer.valueOf(_id));
            }
        });
    }

    @Override
    public void downloadImageFromGoogle(Profile profile, String phoneNumber, String imageUrl) {
        Thread thread = new Thread(() -> {
            updateProfile(profile, phoneNumber);

            ZangiHTTPServices service = ZangiHTTPServices.getInstance();
            byte[] data = service.downloadImage(imageUrl);
            if (data != null && data.length != 0) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap != null) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, PP_SMALL_SIZE, PP_SMALL_SIZE, true);
                    String savedUri = saveImageToStorage(bitmap, SMALL_SIZE + ".png");
                    profile.setState(8);

                    profile.setImg(savedUri);
                    updateProfile(profile, phoneNumber);
                    uploadProfileImage(profile, getProfileAvatarTempDir(), profile.getKey(), SMALL_SIZE);
                } else {
                    editOrAddProfile(profile.getFirstName(), profile.getLastName(), profile.getImg(), false);
                }
            } else {
                editOrAddProfile(profile.getFirstName(), profile.getLastName(), profile.getImg(), false);
            }
        });

        thread.start();
    }

    /**
     * Blocking network read, so it must run off the Android main thread; userID is concatenated
     * into the URL as it is. It returns null when the stream does not decode, and IOExceptions
     * reach the caller.
     */
    public Bitmap getDownloadPPFromFB(String userID) throws IOException {

        URL imageURL = new URL("https://graph.facebook.com/" + userID + "/picture?type=large&width=9999");
        Bitmap bitmap;
        try (InputStream inputStream = imageURL.openConnection().getInputStream()) {
            bitmap = BitmapFactory.decodeStream(inputStream);
        }
        return bitmap;
    }

    @Override
    public void downloadImageFromStorage(final String photoUri) {

        if (photoUri == null) return;

        MainApplication.Companion.getMainExecutor().execute(() -> {
            try {
                ZangiFileUtils.copyFileToPNG(photoUri, getProfileTempDir(), BIG_SIZE);
                Bitmap bitmap = ZangiFileUtils.decodeSampledBitmapFromResource(photoUri, PP_SMALL_SIZE, PP_SMALL_SIZE);

                String orientation = getImageOrientation(photoUri);
                int orientationCamera = 0;
                if (orientation != null) {
                    // A non-numeric tag makes parseInt throw; the catch below logs it, and files
                    // already written stay in place.
                    orientationCamera = Integer.parseInt(orientation);
                }

                final Bitmap rotateBitmap = rotateBitmap(bitmap, orientationCamera);
                if (rotateBitmap != null) {
                    Bitmap rotateResizeBitmap = Bitmap.createScaledBitmap(rotateBitmap, PP_SMALL_SIZE, PP_SMALL_SIZE, true);
                    saveImageToStorage(rotateResizeBitmap, SMALL_SIZE + ".png");
                }

            } catch (Exception e) {
                Log.e(TAG, "downloadImageFromStorage crash" + e.getLocalizedMessage());
            }
        });
    }

    /**
     * Skips bitmaps that are already recycled, so calling it twice on one bitmap is harmless.
     */
    void clearBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    @Override
    public void uploadProfileImage(final Profile _proflie, final String _filePath, final String userNumber, final String fileName) {
        if (!ZangiFileUtils.checkFoldersExisting()) {
            return;
        }

        File file = new File(_filePath);
        if (!file.exists()) {
            Log.e(TAG, "file in  _filePath is not exist");
            _proflie.setState(5);
            setMyProfile(_proflie);
            return;
        }

        String deliverFilePath = getProfileAvatarTempDir();
        // The temp avatar is copied even when the big file is uploaded, so both local files are
        // refreshed together.
        ZangiFileUtils.copyFileToPNG(deliverFilePath, PathManager.INSTANCE.getPROFILE_IMAGE_DIR() + userNumber, SMALL_SIZE);
        ZangiFileUtils.copyFileToPNG(_filePath, PathManager.INSTANCE.getPROFILE_IMAGE_DIR() + userNumber, fileName);

        _proflie.setKey(userNumber);
        if (SMALL_SIZE.equalsIgnoreCase(fileName)) {
            _proflie.setSmallFilePathInStorage((_filePath));
            _proflie.setOriginalFilePathInStorage(null);
            _proflie.setSmallImageAwsRemotePath(_proflie.getKey() + "/" + fileName);
            _proflie.setOriginalImageAwsRemotePath(null);
        } else if (BIG_SIZE.equalsIgnoreCase(fileName)) {
            _proflie.setOriginalFilePathInStorage((_filePath));
            _proflie.setSmallFilePathInStorage(null);
            _proflie.setOriginalImageAwsRemotePath(_proflie.getKey() + "/" + fileName);
            _proflie.setSmallImageAwsRemotePath(null);
        }

        fileTransferService.uploadFile(_proflie, new AwsEventCallback() {
            @Override
            public void onCreateId(int _chan) {
                // Records the upload id under the profile key; onComplete uses it to accept only
                // uploads started here.
                uploadingItems.put(_proflie.getKey(), Integer.valueOf(_chan));
            }

            @Override
            public void onError(int _chan, Object _exraParam) {
                // Either size stores state 3, which makes the start() replay restart from the big
                // upload. When the current user has no stored profile yet the record is inserted,
                // otherwise updated, always under the profile's own key.
                if (SMALL_SIZE.equalsIgnoreCase(fileName)) {
                    _proflie.setState(3);
                    if (getMyProfile() == null) {
                        saveUserProfileValues(_proflie, _proflie.getKey());
                        updateContactNumberProfile(_proflie, _proflie.getKey());
                    } else {
                        updateProfile(_proflie, _proflie.getKey());
                    }
                } else if (BIG_SIZE.equalsIgnoreCase(fileName)) {
                    _proflie.setState(3);
                    if (getMyProfile() == null) {
                        saveUserProfileValues(_proflie, _proflie.getKey());
                        updateContactNumberProfile(_proflie, _proflie.getKey());
                    } else {
                        updateProfile(_proflie, _proflie.getKey());
                    }
                }

            }

            @Override
            public void onLowMemory(int _id) {
            }

            @Override
            public void onFetchFailed() {

            }

            @Override
            public void onProgress(int _id, long _progress) {
            }

            @Override
            public void onFailed(int _id) {
            }

            @Override
            public void onComplete(int _chan, String _exraParam) {

                // The int id is boxed for the lookup; a completion whose id was never recorded
                // through onCreateId is ignored.
                if (uploadingItems.values().contains(_chan)) {
                    uploadingItems.remove(_proflie.getKey());
                    if (SMALL_SIZE.equalsIgnoreCase(fileName)) {
                        if (_proflie != null) {
                            _proflie.setState(4);
                            updateProfile(_proflie, _proflie.getKey());
                            String compare = fileName + ".png";
                            if (compare.equalsIgnoreCase(SMALL_SIZE + ".png")) {
                                // Announces upload_ok with the path from the transfer's extra
                                // parameter, then sends names and hash to the server, which sets
                                // the final state.
                                refreshcontactswithcache(_proflie.getKey(), _exraParam, broadcastenum.upload_ok);
                                editOrAddProfile(_proflie.getFirstName(), _proflie.getLastName(), _proflie.getImg(), false);
                            }
                        }

                    } else if (BIG_SIZE.equalsIgnoreCase(fileName)) {
                        // The state stays 3 until the small upload finishes, so a process that
                        // stops in between restarts from the big upload.
                        _proflie.setState(3);
                        updateProfile(_proflie, _proflie.getKey());
                        uploadProfileImage(_proflie, getProfileAvatarTempDir(), _proflie.getKey(), SMALL_SIZE);
                    }
                }

            }
        }, 0);


    }

    /**
     * Stores a profile with empty names and state 2, which the start() replay skips; used when the
     * server returns no body for a number.
     */
    void createAndSaveEmptyProfile(String usernumber) {
        Profile profile = new Profile(usernumber);
        profile.setFirstName("");
        profile.setLastName("");
        profile.setState(2);
        saveUserProfileValues(profile, usernumber);
        updateContactNumberProfile(profile, usernumber);
    }

    @Override
    public void getUserProfileFromServer(final String profileKey) {
        if (servergetlist.contains(profileKey)) {
            return;
        }
        MainApplication.Companion.getMainExecutor().execute(() -> {
            servergetlist.add(profileKey);

            ServiceResult<UserProfileObject> userProfile = ZangiHTTPServices.getInstance().getUserProfile(profileKey, false);
            if (userProfile != null) {
                UserProfileObject body = userProfile.getBody();
                if (body == null) {
                    createAndSaveEmptyProfile(profileKey);
                    sendBroadcast(profileKey, null, null, null, true);
                    servergetlist.remove(profileKey);
                    return;
                }
                Profile savedProfile = getUserProfile(profileKey);

                boolean smallImgDeleted = false;
                Boolean fieldsUpdated = false;
                if (savedProfile == null) {
                    savedProfile = new Profile(profileKey);
                    savedProfile.setImg(body.getImg());
                    savedProfile.setFirstName(body.getFirstName());
                    savedProfile.setLastName(body.getLastName());
                    if (TextUtils.isEmpty(body.getImg())) {
                        savedProfile.setState(2);
                        smallImgDeleted = true;
                    } else {
                        savedProfile.setState(1);
                    }

                    saveUserProfileValues(savedProfile, profileKey);
                    fieldsUpdated = true;
                } else {
                    String imgSmall = savedProfile.getImg();

                    if (TextUtils.isEmpty(body.getImg())) {
                        if (savedProfile.getState() != 1) {
                            savedProfile.setState(2);
                        }
                        smallImgDeleted = true;

                    } else if (!TextUtils.isEmpty(imgSmall) && imgSmall.equals(body.getImg()) && isFileExist(profileKey, true)) {
                        if (savedProfile.getState() != 1) {
                            savedProfile.setState(2);
                        }
                    } else {
                        savedProfile.setState(1);
                        smallImgDeleted = true;
                    }

                    // Counts as changed only when the stored name is non-null and differs. For
                    // example stored "Ann" against "Anna" gives true, while a stored null name
                    // against "Anna" leaves the flag as it was.
                    fieldsUpdated = savedProfile.getFirstName() != null
                            && !savedProfile.getFirstName().equals(body.getFirstName()) ? true : fieldsUpdated;
                    fieldsUpdated = savedProfile.getLastName() != null
                            && !savedProfile.getLastName().equals(body.getLastName()) ? true : fieldsUpdated;

                    savedProfile.setFirstName(body.getFirstName());
                    savedProfile.setLastName(body.getLastName());
                    savedProfile.setImg(body.getImg());
                    updateProfile(savedProfile, profileKey);
                }

                // With state 1 the broadcast is left to the download callbacks; otherwise one is
                // sent only when a name changed.
                if (savedProfile.getState() == 1) {
                    downloadProfilesBucketFromAmazon(savedProfile, profileKey, SMALL_SIZE);
                } else if (fieldsUpdated) {
                    sendBroadcast(profileKey, getProfileAvatarDir(profileKey), null, null, smallImgDeleted);
                }
            }

            servergetlist.remove(profileKey);
        });
    }

    /**
     * AsyncTask form of the server fetch: with state 1 it requests both image sizes, and when the
     * server has no hash it deletes the local files. listener.update runs in onPostExecute on the
     * main thread whatever the fetch gave. Unlike getUserProfileFromServer it does not check
     * servergetlist before running; it only adds and removes the number.
     */
    public static class GetUserProfileFromServerAsync extends AsyncTask {
        private String userNumber;
        private ProfileUpdatedListener listener;

        public GetUserProfileFromServerAsync(final String userNumber, final ProfileUpdatedListener listener) {
            this.userNumber = userNumber;

            this.listener = listener;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            ZangiProfileServiceImpl z_profileService = getInstance();
            z_profileService.servergetlist.add(userNumber);

            boolean eventChanged = false;
            ServiceResult<UserProfileObject> userProfile = ZangiHTTPServices.getInstance().getUserProfile(userNumber, false);
            if (userProfile != null && userProfile.getBody() != null) {
                UserProfileObject body = userProfile.getBody();
                Profile profile = z_profileService.getUserProfile(userNumber);
                if (profile == null) {
                    profile = new Profile(userNumber);
                    profile.setImg(body.getImg());
                    profile.setFirstName(body.getFirstName());
                    profile.setLastName(body.getLastName());
                    // A new profile always gets state 1, even when the server hash is empty, so
                    // downloads are attempted.
                    profile.setState(1);

                    z_profileService.saveUserProfileValues(profile, userNumber);
                    z_profileService.updateContactNumberProfile(profile, userNumber);
                    eventChanged = true;
                } else {
                    if (body.getImg() != null
                            && !body.getImg().isEmpty()) {
                        String imgSmall = profile.getImg();
                        if (imgSmall != null
                                && !imgSmall.isEmpty()) {
                            // A different hash or a missing avatar.png sets state 1; matching hash
                            // and file keep the current state.
                            if (!imgSmall.equals(body.getImg()) || !z_profileService.isFileExist(userNumber, true)) {
                                profile.setState(1);
                            }
                        } else {
                            if (body.getImg() != null && !body.getImg().isEmpty()) {
                                profile.setState(1);
                                eventChanged = true;
                            }
                        }
                    } else {
                        // The server has no hash while the stored profile had one, so both local
                        // files and the cached avatar are removed.
                        if (profile.getImg() != null && !profile.getImg().equals("")) {
                            z_profileService.deleteFileIfExist(userNumber, true);
                            z_profileService.deleteFileIfExist(userNumber, false);
                            AvatarManager.INSTANCE.removeProfileImageCache(userNumber);
                            eventChanged = true;
                        }
                    }

                    eventChanged = profile.getFirstName() != null
                            && !profile.getFirstName().equals(body.getFirstName()) ? true : eventChanged;
                    eventChanged = profile.getLastName() != null
                            && !profile.getLastName().equals(body.getLastName()) ? true : eventChanged;
                    // A pending download counts as a change, so listeners are notified even when
                    // names are equal.
                    if (profile.getState() == 1) {
                        eventChanged = true;
                    }

                    profile.setFirstName(body.getFirstName());
                    profile.setLastName(body.getLastName());
                    profile.setImg(body.getImg());
                    z_profileService.updateProfile(profile, userNumber);
                }

                if (profile.getState() == 1) {
                    // Both calls go through the per-number guard in
                    // downloadProfilesBucketFromAmazon, which drops a request while a download for
                    // the number is still running.
                    z_profileService.downloadProfilesBucketFromAmazon(profile, userNumber, SMALL_SIZE);
                    z_profileService.downloadProfilesBucketFromAmazon(profile, userNumber, BIG_SIZE);
                }

                if (eventChanged) {
                    z_profileService.sendBroadcastUpdateSingleItem(userNumber, false);
                }
            }

            z_profileService.servergetlist.remove(userNumber);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            if (listener != null) {
                listener.update();
            }
        }
    }

    @Override
    public void profileFromServer(List<Contact> contacts) {
        Collection<Profile> profileCollection = new ArrayList<>();

        for (Contact zangiContact : contacts) {
            if (zangiContact != null) {
                String identifier = zangiContact.getIdentifire();
                Collection<ContactNumber> contactNumber = zangiContact.getContactNumbers();
                for (ContactNumber zangiNumber : contactNumber) {
                    profileFromServer(zangiNumber, identifier);
                    if (zangiNumber != null && zangiNumber.getProfile() != null) {
                        zangiNumber.getProfile().setKey(zangiNumber.getFullNumber());
                        profileCollection.add(zangiNumber.getProfile());
                        updateContactNumberProfile(zangiNumber.getProfile(), zangiNumber.getFullNumber());
                    }
                }
            }
        }

        multiInsertProfiles(profileCollection);
    }

    @Override
    public synchronized void profileFromServer(ContactNumber zangiNumber, String identifier) {
        String fullnumber = zangiNumber.getFullNumber();

        if (TextUtils.isEmpty(fullnumber)) {
            return;
        }

        Profile profile = zangiNumber.getProfile();
        if (profile != null) {
            profile.setContExtId(Long.valueOf(identifier));
            Profile oldProfile = getStorageService().getProfile(fullnumber);
            // an empty or missing image hash means the stored image was removed
            boolean imgUpdated = false;
            boolean downloadProfileSmall = false;
            profile.setState(1);
            if (oldProfile == null) {
                downloadProfileSmall = profile.getImg() != null && !profile.getImg().isEmpty();
                getStorageService().insertProfile(profile, fullnumber);
                updateContactNumberProfile(profile, fullnumber);
            } else {
                // An existing profile keeps its stored state. A null new hash against any old one,
                // or an empty new hash against a non-empty old one, counts as removal; a different
                // non-empty hash starts a download. For example old "h1" and new "" deletes the
                // directory, while old "h1" and new "h2" downloads avatar.png.
                profile.setState(oldProfile.getState());
                String oldImg = oldProfile.getImg();
                String newImg = profile.getImg();
                if (newImg != null) {
                    if (newImg.isEmpty()) {
                        if (oldImg != null && !oldImg.isEmpty()) {
                            imgUpdated = true;
                        }
                    } else if (!newImg.equals(oldImg)) {
                        downloadProfileSmall = true;
                    }
                } else if (oldImg != null) {
                    imgUpdated = true;
                }

                if (imgUpdated) {
                    // Storage is written here only on removal; for a changed hash the download
                    // callbacks store the profile.
                    getStorageService().updateProfile(profile, fullnumber);
                }

                updateContactNumberProfile(profile, fullnumber);
            }

            if (downloadProfileSmall) {
                downloadProfilesBucketFromAmazon(profile, fullnumber, SMALL_SIZE);
            } else if (imgUpdated) {
                ZangiFileUtils.deleteDirectory(new File(PathManager.INSTANCE.getPROFILE_IMAGE_DIR() + (fullnumber)));
                sendBroadcastUpdateSingleItem(fullnumber, true);
            }
        } else {
            try {
                getStorageService().deleteProfile(fullnumber);
                updateContactNumberProfile(null, fullnumber);
                ZangiFileUtils.deleteDirectory(new File(PathManager.INSTANCE.getPROFILE_IMAGE_DIR() + (fullnumber)));

            } catch (Exception ex) {
                Log.d(TAG, "PROF_ILE  profileFromServer ex = " + identifier);
            }
        }

    }

    @Override
    public boolean deleteFileIfExist(String number, boolean isAvatar) {
        String path = isAvatar ? getProfileAvatarDir(number) : getProfileAvatarImageDir(number);
        File file = new File(path);
        boolean isExist = file.exists();
        if (isExist) {
            file.delete();
        }
        return isExist;
    }

    @Override
    public boolean isFileExist(String number, boolean isAvatar) {
        String path = isAvatar ? getProfileAvatarDir(number) : getProfileAvatarImageDir(number);
        File file = new File(path);
        return file.exists();
    }

    /**
     * With isdelete the cached avatar is dropped before announcing, so receivers reload from disk.
     * The type and hash extras are added only when non-null, and the same intent goes both to the
     * system broadcast and to the EventBus as PROFILE_CHANGED.
     */
    private void sendBroadcast(final String number, final String filePath, String filename, broadcastenum type, boolean isdelete) {
        if (isdelete) {
            AvatarManager.INSTANCE.removeProfileImageCache(number);
        }
        final Intent intent = new Intent("com.upcosystems.upco.PROFILE_PICTURE_INTENT");
        intent.putExtra("com.upcosystems.upco.PROFILE_PICTURE_USER_NUMBER", number);
        intent.putExtra("com.upcosystems.upco.PROFILE_PICTURE_URI", filePath);
        if (type != null) {
            intent.putExtra("com.upcosystems.upco.PROFILE_PICTURE_TYPE", type);
        }
        if (filename != null) {
            intent.putExtra("com.upcosystems.upco.PROFILE_PICTURE_HASH", filename);
        }

        getContext().sendBroadcast(intent);
        EventBus.INSTANCE.post(EventBus.EventType.PROFILE_CHANGED, intent);
    }

    /**
     * Always drops the cached avatar before announcing the result.
     */
    private void sendAddOrEditBroadcast(final String number, broadcastenum type, boolean isdelete) {
        AvatarManager.INSTANCE.removeProfileImageCache(number);
        final Intent intent = new Intent("com.upcosystems.upco.PROFILE_PICTURE_INTENT");
        intent.putExtra("com.upcosystems.upco.PROFILE_PICTURE_USER_NUMBER", number);
        intent.putExtra("com.upcosystems.upco.PROFILE_PICTURE_TYPE", type);
        // isdelete is passed on to receivers as an extra here instead of deciding whether the
        // cache is cleared.
        intent.putExtra("com.upcosystems.upco.PROFILE_PICTURE_IS_DELETEED", isdelete);
        getContext().sendBroadcast(intent);
        EventBus.INSTANCE.post(EventBus.EventType.PROFILE_CHANGED, intent);
    }

    /**
     * Asks receivers to drop one number's avatar from their caches; with isdelete the
     * AvatarManager cache entry is removed here as well.
     */
    private void sendBroadcastUpdateSingleItem(final String number, boolean isdelete) {
        if (isdelete) {
            AvatarManager.INSTANCE.removeProfileImageCache(number);
        }
        final Intent intent = new Intent("com.upcosystems.upco.REMOVE_SINGLE_PROFILE_AVATAR_FROM_CACHE");
        intent.putExtra("com.upcosystems.upco.PROFILE_PICTURE_USER_NUMBER", number);
        getContext().sendBroadcast(intent);
        EventBus.INSTANCE.post(EventBus.EventType.PROFILE_CHANGED, intent);
    }

    /**
     * Carries the names and image path for the number; unlike the other senders it is not posted
     * on the EventBus.
     */
    private void sendBroadcastOnlyForReg(final String number, final String filePath, String filename, broadcastenum type, String firstname, String lastname) {
        final Intent intent = new Intent("com.upcosystems.upco.LOAD_PROFILE_AT_FIRST");
        intent.putExtra("com.upcosystems.upco.PROFILE_PICTURE_USER_NUMBER", number);
        intent.putExtra("com.upcosystems.upco.PROFILE_PICTURE_URI", filePath);
        intent.putExtra("com.upcosystems.upco.LOAD_PROFILE_AT_FIRST_NAME ", firstname);
        intent.putExtra("com.upcosystems.upco.LOAD_PROFILE_AT_FIRST_LAST_NAME", lastname);
        getContext().sendBroadcast(intent);
    }

    @Override
    public void stopupload(String _usernumber) {
        Integer _id = uploadingItems.get(_usernumber);
    }

    @Override
    public void updateProfileFromSync(String firstname, String lastname, String imgHash, String usernumber) {
        MainApplication.Companion.getMainExecutor().execute(() -> {
            Profile savedProfile = getUserProfile(usernumber);

            boolean fieldsUpdated = false;
            boolean avatarDeleted = false;
            if (savedProfile == null) {
                savedProfile = new Profile(usernumber);
                savedProfile.setImg(imgHash);
                savedProfile.setFirstName(firstname);
                savedProfile.setLastName(lastname);
                savedProfile.setState(1);
                saveUserProfileValues(savedProfile, usernumber);
                updateContactNumberProfile(savedProfile, usernumber);
                fieldsUpdated = true;
                avatarDeleted = true;
            } else {
                String imgSmall = savedProfile.getImg();
                if (TextUtils.isEmpty(imgHash)) {
                    if (savedProfile.getState() != 1) {
                        savedProfile.setState(2);
                    }
                    fieldsUpdated = true;
                    avatarDeleted = true;
                } else if (!TextUtils.isEmpty(imgSmall) && imgSmall.equals(imgHash) && isFileExist(usernumber, true)) {
                    if (savedProfile.getState() != 1) {
                        savedProfile.setState(2);
                    }
                } else {
                    savedProfile.setState(1);
                    avatarDeleted = true;
                }

                fieldsUpdated = savedProfile.getFirstName() != null
                        && !savedProfile.getFirstName().equals(firstname) ? true : fieldsUpdated;
                fieldsUpdated = savedProfile.getLastName() != null
                        && !savedProfile.getLastName().equals(lastname) ? true : fieldsUpdated;

                savedProfile.setFirstName(firstname);
                savedProfile.setLastName(lastname);
                savedProfile.setImg(imgHash);
                updateProfile(savedProfile, usernumber);
            }

            if (savedProfile.getState() == 1) {
                getInstance().deleteFileIfExist(usernumber, true);
                getInstance().deleteFileIfExist(usernumber, false);
                sendBroadcast(usernumber, getProfileAvatarDir(usernumber), null, null, avatarDeleted);
                downloadProfilesBucketFromAmazon(savedProfile, usernumber, SMALL_SIZE);
            } else if (fieldsUpdated) {
                sendBroadcast(usernumber, getProfileAvatarDir(usernumber), null, null, avatarDeleted);
            }
        });
    }

    /**
     * Sets the profile on the ContactNumber and on the conversation's ContactNumber returned by
     * message storage for this number, so holders of those objects see it without a reload. Either
     * lookup may return null and is then skipped; a null profile detaches it.
     */
    public void updateContactNumberProfile(Profile profile, String usernumber) {
        ZangiEngine engine = ZangiEngine.getInstance();
        ContactNumber contactNumber = engine.getMessageStorage().getContactNumber(usernumber, null);
        if (contactNumber != null) {
            contactNumber.setProfile(profile);
        }

        Conversation item = engine.getMessageStorage().getConversation(usernumber);
        if (item != null && item.getContactNumber() != null) {
            item.getContactNumber().setProfile(profile);
        }
    }

    @Override
    public boolean setMyProfile(Profile profile) {
        if (getMyProfile() == null) {
            getStorageService().insertProfile(profile, ZangiEngineUtils.getCurrentRegisteredUserId());
        } else {
            getStorageService().updateProfile(profile, ZangiEngineUtils.getCurrentRegisteredUserId());
        }
        updateContactNumberProfile(profile, ZangiEngineUtils.getCurrentRegisteredUserId());
        return true;
    }

    @Override
    public Profile getMyProfile() {
        return getStorageService().getProfile(ZangiEngineUtils.getCurrentRegisteredUserId());
    }

    @Override
    public void editOrAddProfile(final String firstname, final String lastname, final String img, final boolean isdelete) {
        new AsyncTask<Void, Void, ServiceResult<Boolean>>() {
            ServiceResult<Boolean> z_result1;

            @Override
            protected ServiceResult<Boolean> doInBackground(Void... voids) {

                String first_name = firstname == null ? "" : firstname;
                String last_name = lastname == null ? "" : lastname;

                z_result1 = ZangiHTTPServices.getInstance().editUserProfile(first_name, last_name, img, false);

                Profile _profile = new Profile(ZangiEngineUtils.getCurrentRegisteredUserId());
                _profile.setFirstName(firstname);
                _profile.setLastName(lastname);
                _profile.setImg(img);

                if (z_result1 != null) {
                    if (z_result1.getBody() != null && z_result1.getBody().toString().equalsIgnoreCase("true")) {
                        ContactNumberFactory.INSTANCE.resetSyncProfiles();

                        if (!isdelete) {
                            _profile.setState(5);
                        } else {
                            _profile.setState(7);
                        }

                    } else {
                        if (!isdelete) {
                            _profile.setState(4);
                        } else {
                            _profile.setState(6);
                        }
                    }

                } else {
                    if (!isdelete) {
                        _profile.setState(4);
                    } else {
                        _profile.setState(6);
                    }
                }

                setMyProfile(_profile);
                return z_result1;
            }

            @Override
            protected void onPostExecute(ServiceResult<Boolean> boolServiceResult) {
                super.onPostExecute(boolServiceResult);
                // Runs on the main thread; the result is told apart by body text rather than by
                // state, and a missing body reports offline.
                if (boolServiceResult != null && boolServiceResult.getBody() != null) {
                    if (boolServiceResult.getBody().toString().equalsIgnoreCase("true")) {
                        sendAddOrEditBroadcast(ZangiEngineUtils.getCurrentRegisteredUserId(), broadcastenum.result_ok, isdelete);
                    } else {
                        sendAddOrEditBroadcast(ZangiEngineUtils.getCurrentRegisteredUserId(), broadcastenum.result_nok, isdelete);
                    }
                } else {
                    sendAddOrEditBroadcast(ZangiEngineUtils.getCurrentRegisteredUserId(), broadcastenum.offline, isdelete);
                }
            }
        }.executeOnExecutor(MainApplication.Companion.getMainExecutor());
    }

    @Override
    public void setEditOrAddProfileInProgress(boolean editOrAddProfileInProgress, String key) {
        this.editOrAddProfileInProgress = editOrAddProfileInProgress;
        editOrAddProfileKey = key;
    }

    @Override
    public boolean start() {
        if (isStarted) {
            return true;
        }

        isStarted = true;
        // A finished or missing thread is replaced; a live one is kept so the replay never runs
        // twice at once.
        if (monitorThread == null || !monitorThread.isAlive()) {
            monitorThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // wait a little before resuming unfinished profile work
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (!isStarted) {
                        Log.d(TAG, "PROF_ILE profile service is not started");
                        return;
                    }
                    // All stored profiles are returned; the switch below does the filtering by
                    // state.
                    List<Profile> unfinishedProfiles = getUnfinishedProfiles();
                    if (unfinishedProfiles == null) {
                        return;
                    }

                    for (Profile profile : unfinishedProfiles) {
                        if (!isStarted) {
                            return;
                        }
                        int state = profile.getState();
                        switch (state) {
                            case 0:
                                getUserProfileFromServer(profile.getKey());
                                break;
                            case 1:
                                downloadProfilesBucketFromAmazon(profile, profile.getKey(), SMALL_SIZE);
                                break;
                            case 3:
                                uploadProfileImage(profile, getProfileImageTempDir(), profile.getKey(), BIG_SIZE);
                                break;
                            case 4:
                                editOrAddProfile(profile.getFirstName(), profile.getLastName(), profile.getImg(), false);
                                break;
                            case 6:
                                editOrAddProfile(profile.getFirstName(), profile.getLastName(), null, true);
                                break;
                            default:
                                break;
                        }
                    }
                }
            });
            monitorThread.setPriority(Thread.MIN_PRIORITY);
            monitorThread.start();
        }

        return true;
    }

    @Override
    public boolean stop() {
        // Only clears the flag; running transfers and already queued tasks go on.
        isStarted = false;
        return true;
    }

    @Override
    public List<Profile> getUnfinishedProfiles() {
        return getStorageService().getAllProfiles();
    }

    @Override
    public Profile getUserProfile(String usernumber) {
        Profile profile = getStorageService().getProfile(usernumber);

        return profile;
    }

    /**
     * Upserts each profile by its key, reading storage once per profile to pick insert or update;
     * every profile must have its key set.
     */
    void multiInsertProfiles(Collection<Profile> profiles) {
        for (Profile profile : profiles) {
            if (getStorageService().getProfile(profile.getKey()) == null) {
                getStorageService().insertProfile(profile, profile.getKey());
            } else {
                getStorageService().updateProfile(profile, profile.getKey());
            }
        }
    }

    @Override
    public void updateProfile(Profile profile, String usernumber) {
        getStorageService().updateProfile(profile, usernumber);
        updateContactNumberProfile(profile, usernumber);
        if (usernumber != null) {
            ZangiEngine.getInstance().getZangiProfileService().removeProfileFromMap(usernumber);
        }
    }

    @Override
    public void putProfileInMap(String number, Profile profile) {
        synchronized (profileMap) {
            number = number.replace("+", "");
            profileMap.put(number, profile);
        }
    }

    @Override
    public void removeProfileFromMap(String number) {
        synchronized (profileMap) {
            number = number.replace("+", "");
            if (profileMap.containsKey(number)) {
                profileMap.remove(number);
            }
        }
    }

    @Override
    public Profile getProfileFromMap(String number) {
        synchronized (profileMap) {
            number = number.replace("+", "");
            if (profileMap.containsKey(number)) {
                return profileMap.get(number);
            }

            return null;
        }
    }

    @Override
    public void clearProfileMap() {
        synchronized (profileMap) {
            if (profileMap.size() > 0) {
                profileMap.clear();
            }
        }
    }

    /**
     * For example, a 1024x768 bitmap gives 768, the side of the centered square crop.
     */
    public int getSquareCropDimensionForBitmap(Bitmap bitmap) {
        //use the smallest dimension of the image to crop to

        return Math.min(bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    public String getProfileTempDir() {
        return PathManager.INSTANCE.getPROFILE_IMAGE_DIR() + TEMP_DIR;
    }

    @Override
    public String getProfileImageTempDir() {
        return getProfileTempDir() + AVATAR_BIG;
    }

    @Override
    public String getProfileAvatarTempDir() {
        return getProfileTempDir() + AVATAR_SMALL;
    }

    @Override
    public String getProfileAvatarDir(String usernumber) {
        return PathManager.INSTANCE.getPROFILE_IMAGE_DIR() + usernumber + AVATAR_SMALL;
    }

    @Override
    public String getProfileAvatarImageDir(String usernumber) {
        return PathManager.INSTANCE.getPROFILE_IMAGE_DIR() + usernumber + AVATAR_BIG;
    }

    @Override
    public void deleteProfileAvatarDir(String userNumber) {
        ZangiFileUtils.deleteDirectory(new File(PathManager.INSTANCE.getPROFILE_IMAGE_DIR() + userNumber));
    }

    @Override
    public void checkProfileFromServer() {
        Profile userSaved = ZangiEngine.getInstance().getZangiProfileService().getMyProfile();
        if (userSaved != null && userSaved.getState() != 5) {
            uploadProfileImage(userSaved, getProfileImageTempDir(), userSaved.getKey(), BIG_SIZE);
        }
    }

    @Override
    public void deleteProfileImage(Profile proflie, String userNumber, String fileName) {
        ZangiFileUtils.deleteDirectory(new File(PathManager.INSTANCE.getPROFILE_IMAGE_DIR() + userNumber));
        editOrAddProfile(proflie.getFirstName(), proflie.getLastName(), null, true);
        fileTransferService.deleteObject("upcoprofile", userNumber + "/" + fileName);
    }

    @Override
    public void saveUserProfileValues(Profile profile, String userNumber) {
        getStorageService().insertProfile(profile, userNumber);
    }

    @Override
    public void saveProfileName(String userNumber, String profileName) {
        Profile profile = new Profile(userNumber);
        profile.setFirstName(profileName);
        profile.setState(1);
        saveUserProfileValues(profile, userNumber);
        updateContactNumberProfile(profile, userNumber);
        sendBroadcast(userNumber, getProfileAvatarDir(userNumber), null, null, true);
    }
}
