/*
 * Keeps local profile records, their avatar and full-size image files, and the remote copies of
 * those images in step for the user's own account and for contacts. Server profile data fetched
 * through ContactService is merged into stored profiles, and a numeric state on each profile
 * decides whether an image transfer, an upload or a profile update comes next. The start worker
 * replays those pending states later, while transfer callbacks advance the state, save the profile
 * and send broadcast intents and EventBus posts. The shared lists and maps of in-flight keys and
 * request ids stop the same key from being fetched or transferred twice at once.
 */
package com.zalrebex.zangi.core.services.impl;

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
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.UserProfileObject;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.api.ActionCallback;
import com.zalrebex.zangi.core.interfaces.IProfileService;
import com.zalrebex.zangi.core.interfaces.storage.MapKeyValueStore;
import com.zalrebex.zangi.core.interfaces.storage.KeyValueStore;
import com.zalrebex.zangi.core.interfaces.storage.callbacks.FileTransferCallback;
import com.zalrebex.zangi.core.utils.BitmapUtils;
import com.zalrebex.zangi.core.utils.EventBus;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PhoneUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * One shared instance, reached through getInstance; every background job below runs on the
 * application's main executor, a plain thread or an AsyncTask, so the shared collections use
 * concurrent types.
 */
public class ProfileService extends BaseService implements IProfileService {
	/**
	 * Result codes sent as the picture-type extra in profile broadcasts.
	 */
	public enum ProfileImageResult {
		offline, result_nok, result_ok, upload_ok, upload_nok
	}

	/**
	 * The instance is created only when getInstance first touches this holder, and the JVM's class
	 * initialization makes that creation happen once.
	 */
	private static final class InstanceHolder {
		private static final ProfileService INSTANCE = new ProfileService();
	}

	public static ProfileService getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * Thread that replays pending profile states after start; a new one is made only when none is
	 * alive.
	 */
	private Thread worker;

	private final String tag = ProfileService.class.getCanonicalName();
	/**
	 * Cleared by stop; the worker checks it before and during its loop and exits early when it is
	 * false.
	 */
	private boolean started = false;
	/**
	 * Transfer request ids reported by onStarted and removed on completion or failure; its size
	 * decides whether a finished avatar download sends the cache-update broadcast.
	 */
	private CopyOnWriteArrayList<Integer> pendingUploads = new CopyOnWriteArrayList<>();
	/**
	 * Profile key to upload request id, filled by onStarted; an upload's onCompleted is acted on
	 * only if its id is still here.
	 */
	private Map<String, Integer> uploadIds = new ConcurrentHashMap<>();
	/**
	 * Keys whose server profile fetch is running; setLastSeen and setPhoneNumber return at once
	 * for a key already present.
	 */
	private CopyOnWriteArrayList<String> pendingKeys = new CopyOnWriteArrayList<>();
	/**
	 * Guarded by synchronizing on itself; keys are stored with every '+' removed, so "+123" and
	 * "123" hit the same entry.
	 */
	private final Map<String, Profile> profileCache = new HashMap<>();
	/**
	 * Keys with a download from uploadProfileImage in flight, so a second request for the same key
	 * is dropped until a callback removes it.
	 */
	private CopyOnWriteArrayList<String> pendingAvatarKeys = new CopyOnWriteArrayList<>();
	/**
	 * Together with cancelKey, set by setPendingCancel; a matching download callback discards its
	 * result and clears the flag.
	 */
	private boolean cancelRequested = false;
	private String cancelKey = "";
	private KeyValueStore<Profile, String> profileStore = new MapKeyValueStore();


	@Override
	public Profile getCurrentProfile() {
		// The own profile is stored under the default display name from PhoneUtils, the same key
		// saveOwnProfile writes to.
		return getStorage().getProfile(PhoneUtils.getDefaultDisplayName());
	}

	@Override
	public void setAvatarPath(String key) {
		Integer uploadId = uploadIds.get(key);
	}


	@Override
	public String getAvatarPath() {
		return FilePaths.INSTANCE.getProfileImageDir() + "temp";
	}

	@Override
	public void setStatusText(String key) {
		// Evicts the cached profile for the key so the next findProfile misses; saveProfile calls
		// this after every store update.
		synchronized (profileCache) {
			if (profileCache.containsKey(key.replace("+", ""))) {
				profileCache.remove(key.replace("+", ""));
			}
		}
	}

	@Override
	public void clearProfile() {
		Profile ownProfile = ZangiEngine.getInstance().getProfileService().getCurrentProfile();
		// Uploads the own full-size image unless the profile is already in state 5, the state
		// uploadFile and a successful uploadProfileAsync leave behind.
		if (ownProfile != null && ownProfile.getState() != 5) {
			uploadFile(ownProfile, getUserJid(), ownProfile.getKey(), "image");
		}
	}

	@Override
	public void setDisplayName(String key) {
		// Removes the whole per-key image folder, both avatar.png and image.png.
		BitmapUtils.deleteDirectory(new File(FilePaths.INSTANCE.getProfileImageDir() + key));
	}

	@Override
	public String getDisplayName() {
		// Working copy of the own avatar, inside the temp folder from getAvatarPath.
		return getAvatarPath() + "/avatar.png";
	}

	@Override
	public void setLastSeen(String key) {
		// Skips keys whose fetch is already queued or running; the key is added only once the task
		// starts, so two calls made before that can both pass.
		if (pendingKeys.contains(key)) return;

		Executor executor = MainApplication.Companion.getMainExecutor();

		executor.execute(() -> {
			pendingKeys.add(key);
			final ServiceResult<UserProfileObject> result = ContactService.getInstance().getUserProfile(key, false);

			if (result != null) {
				final UserProfileObject userProfileObject = result.getBody();

				// No profile body: an empty state-2 profile is stored and a broadcast with deleted
				// true clears any cached avatar.
				if (userProfileObject == null) {
					createEmptyProfile(key);
					this.broadcastProfileIntent(key, (String) null, (String) null, (ProfileImageResult) null, true);
					pendingKeys.remove(key);
					return;
				} else {
					Profile profile = ProfileService.this.getProfileByJid(key);
					Boolean isUpdated = false;
					Boolean isAvatarDeleted = false;
					// Unknown key: a non-empty server image gives state 1 so the avatar is
					// downloaded below; an empty one gives state 2 with nothing to fetch.
					if (profile == null) {
						profile = new Profile(key);
						profile.setImg(userProfileObject.getImg());
						profile.setFirstName(userProfileObject.getFirstName());
						profile.setLastName(userProfileObject.getLastName());
						if (TextUtils.isEmpty(userProfileObject.getImg())) {
							profile.setState(2);
							isAvatarDeleted = true;
						} else {
							profile.setState(1);
						}

						ProfileService.this.storeProfile(profile, key);
						isUpdated = true;
					} else {
						String currentUserJid = profile.getImg();
						// Merge rules: empty server image keeps state 1 if set, else 2; same image
						// name with the avatar file already on disk keeps the state the same way;
						// anything else, for example stored "a1" against server "b2", forces state
						// 1 and a fresh download.
						if (TextUtils.isEmpty(userProfileObject.getImg())) {
							if (profile.getState() != 1) {
								profile.setState(2);
							}
							isAvatarDeleted = true;
						} else if (!TextUtils.isEmpty(currentUserJid) && currentUserJid.equals(userProfileObject.getImg()) && ProfileService.this.hasProfileImage(key, true)) {
							if (profile.getState() != 1) {
								profile.setState(2);
							}
						}else {
							profile.setState(1);
							isAvatarDeleted = true;
						}

						// A name change only counts when a stored name existed, so a null stored
						// name is filled in without a broadcast.
						if (profile.getFirstName() != null && !profile.getFirstName().equals(userProfileObject.getFirstName())) {
							isUpdated = true;
						}

						if (profile.getLastName() != null && !profile.getLastName().equals(userProfileObject.getLastName())) {
							isUpdated = true;
						}

						profile.setFirstName(userProfileObject.getFirstName());
						profile.setLastName(userProfileObject.getLastName());
						profile.setImg(userProfileObject.getImg());
						ProfileService.this.saveProfile(profile, key);
					}

					// State 1 starts the avatar download, whose callbacks broadcast; other
					// profiles broadcast only when a name changed.
					if (profile.getState() == 1) {
						ProfileService.this.uploadProfileImage(profile, key, "avatar");
					} else if (isUpdated) {
						ProfileService.this.broadcastProfileIntent(key, ProfileService.this.getDisplayNameFor(key), (String) null, (ProfileImageResult) null, isAvatarDeleted);
					}
				}
			}

			pendingKeys.remove(key);
		});
	}

	public List<Profile> getAllProfiles() {
		return getStorage().getAllProfiles();
	}

	@Override
	public void downloadImage(String url) {
		// Copies the picked file into the temp folder as the full image, then builds a 250x250
		// avatar: decode, rotate per EXIF, rescale and save as avatar.png, which also broadcasts
		// the own profile change.
		if (url == null) return;

		Executor executor = MainApplication.Companion.getMainExecutor();
		executor.execute(() -> {
			try {
				BitmapUtils.copyFile(url, getAvatarPath(), "image");
				Bitmap b = BitmapUtils.decodeBitmap(url, 250, 250);
				String exifInterface = ProfileService.readOrientation(url);
				// A missing EXIF tag gives null and is treated as orientation 0, which leaves the
				// bitmap as is; a parse or decode error lands in the catch and is only logged.
				Bitmap input = ProfileService.rotateBitmap(b, exifInterface != null ? Integer.parseInt(exifInterface) : 0);
				if (input != null) {
					b = Bitmap.createScaledBitmap(input, 250, 250, true);
					this.saveBitmapFile(b, "avatar.png");
				}
			} catch (Exception e) {
				Logger.error(this.tag, "downloadImageFromStorage crash" + e.getLocalizedMessage());
			}

		});
	}

	/**
	 * Returns the EXIF orientation text, "0" when the file cannot be read, or null when the tag is
	 * absent.
	 */
	public static String readOrientation(String filePath) {
		String orientString = "0";
		try {
			ExifInterface exif = new ExifInterface(filePath);
			orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return orientString;
	}

	private void broadcastImageUpdate(String key) {
		Intent intent = new Intent("com.upcosystems.upco.UPDATE_PROFILE_FULL_IMAGE");
		intent.putExtra("com.upcosystems.upco.PROFILE_FULL_IMAGE_KEY", key);
		MainApplication.Companion.getMainContext().sendBroadcast(intent);
	}

	@Override
	public String getUserJid() {
		// Working copy of the own full-size image, beside avatar.png in the temp folder.
		return getAvatarPath() + "/image.png";
	}

	@Override
	public Profile findProfile(String key) {
		synchronized (profileCache) {
			// Same '+'-stripped key as putProfileCache; null means not cached, not that no profile
			// exists.
			if (profileCache.containsKey(key.replace("+", ""))) {
				return profileCache.get(key.replace("+", ""));
			}
		}
		return null;
	}

	@Override
	public void setPhoneNumber(String key) {
		// Like setLastSeen, but only updates a profile already stored and fetches the full "image"
		// file instead of the avatar.
		if (this.pendingKeys.contains(key)) return;

		Executor executor = MainApplication.Companion.getMainExecutor();
		executor.execute(() -> {
			pendingKeys.add(key);
			ServiceResult<UserProfileObject> result = ContactService.getInstance().getUserProfile(key, false);
			if (result != null && result.getBody() != null) {
				UserProfileObject body = result.getBody();
				Profile profile = getProfileByJid(key);
				if (profile != null) {
					String profileImg = profile.getImg();
					if (profileImg != null && !profileImg.isEmpty()) {
						// State 1 is forced only when a stored image name exists and either the
						// server name differs or the local image.png is missing.
						if (!profileImg.equals(body.getImg()) || !hasProfileImage(key, false)) {
							profile.setState(1);
						}
					}
					profile.setFirstName(body.getFirstName());
					profile.setLastName(body.getLastName());
					profile.setImg(body.getImg());
					saveProfile(profile, key);
					if (profile.getState() == 1) {
						uploadProfileImage(profile, key, "image");
					}
				}
			}
			pendingKeys.remove(key);
		});
	}

	@Override
	public boolean start() {
		// A second start while running does nothing; after stop, start sets the flag again and
		// builds a new worker only if the old one has ended.
		if (this.started) {
			return true;
		} else {
			this.started = true;
			if (this.worker == null || !this.worker.isAlive()) {
				this.worker = new Thread(() -> {
					try {
						// Five-second delay before the pending-state sweep; an interrupt is only
						// printed and the sweep goes on.
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					if (!this.started) {
						Logger.debug(this.tag, "PROF_ILE profile service is not started");
						return;
					}

					List<Profile> profileList = this.getAllProfiles();
					if (profileList == null) {
						return;
					}

					// Each stored profile is resumed by state: 0 refetches from the server, 1
					// downloads the avatar, 3 uploads the own full image, 4 resends the profile
					// update with its image, 6 resends it as deleted; others are left alone.
					for (Profile profile : profileList) {
						int state;
						if (!this.started) {
							return;
						}

						state = profile.getState();

						if (state == 0) {
							setLastSeen(profile.getKey());
						} else if (state != 1) {
							if (state != 3) {
								if (state != 4) {
									if (state == 6) {
										uploadProfileAsync(profile.getFirstName(), profile.getLastName(), null, true);
									}
								} else {
									uploadProfileAsync(profile.getFirstName(), profile.getLastName(), profile.getImg(), false);
								}
							} else {
								uploadFile(profile, getUserJid(), profile.getKey(), "image");
							}
						} else {
							uploadProfileImage(profile, profile.getKey(), "avatar");
						}

					}
				});
				// Lowest thread priority (1), so the sweep yields to other work.
				this.worker.setPriority(1);
				this.worker.start();
			}
			return true;
		}
	}

	@Override
	public boolean stop() {
		// Only clears the flag; transfers already started are not stopped.
		this.started = false;
		return true;
	}

	public Bitmap downloadFacebookPicture(String fbid) throws IOException {
		URL img_value;
		// The id goes straight into the request URL; an IOException reaches the caller, and a
		// stream that cannot be decoded gives a null bitmap.
		img_value = new URL("https://graph.facebook.com/" + fbid + "/picture?type=large&width=9999");
		// Try-with-resources closes the stream even when decoding throws.
		try (InputStream in = img_value.openConnection().getInputStream()) {
			Bitmap mIcon1 = BitmapFactory.decodeStream(in);
			return mIcon1;
		}
	}

	/**
	 * Writes the bitmap as full-quality PNG into the temp folder; unlike saveBitmapFile it neither
	 * recycles the bitmap nor broadcasts.
	 */
	private void saveLargeImage(Bitmap bitmap, String scaledFileName) {
		Logger.debug(tag, "saveLargeImageToStorage");
		long timeStarted = System.currentTimeMillis();
		if (bitmap == null) return;
		try {
			File file = new File(getAvatarPath());
			if (!file.exists()) {
				file.mkdirs();
			}
			File f = new File(file, scaledFileName);
			// An existing file is replaced by a fresh empty one before the stream writes into it.
			if (f.exists()) {
				f.delete();
				f.createNewFile();
			}
			FileOutputStream out = new FileOutputStream(f);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Logger.debug(tag, "saveLargeImageToStorage DURATION = " + (System.currentTimeMillis() - timeStarted));
	}

	/**
	 * Placeholder for a key the server returned no profile for: empty names and state 2, so the
	 * start sweep does not refetch it.
	 */
	void createEmptyProfile(String key) {
		Profile profile = new Profile(key);
		profile.setFirstName("");
		profile.setLastName("");
		profile.setState(2);

		storeProfile(profile, key);
		updateContactProfile(profile, key);
	}

	@Override
	public String getDisplayNameFor(String jid) {
		// Per-contact avatar path, for example key 123 gives the profile image folder plus
		// "123/avatar.png".
		return FilePaths.INSTANCE.getProfileImageDir() + jid + "/avatar.png";
	}

	/**
	 * Pushes the profile into the contact and the conversation cached by the storage service so
	 * open screens see it without reloading.
	 */
	public void updateContactProfile(Profile profile, String key) {
		ContactNumber contact = ZangiEngine.getInstance().getStorageService().getContactNumber(key, null);
		if (contact != null) {
			contact.setProfile(profile);
		}
		Conversation conversation = ZangiEngine.getInstance().getStorageService().getConversation(key);
		if (conversation != null) {
			if (conversation.getContactNumber() != null) {
				conversation.getContactNumber().setProfile(profile);
			}
		}
	}

	@Override
	public boolean deleteProfileImage(String key, boolean isAvatar) {
		String path = isAvatar ? getDisplayNameFor(key) : getUserJidFor(key);
		File file = new File(path);
		boolean deleted = file.exists();
		if (deleted) {
			file.delete();
		}
		return deleted;
	}

	@Override
	public void createNamedProfile(String key, String firstName) {
		// State 1 makes the start sweep or a later fetch download the avatar; the broadcast with
		// deleted true clears any cached avatar for the key.
		Profile profile = new Profile(key);
		profile.setFirstName(firstName);
		profile.setState(1);

		storeProfile(profile, key);
		updateContactProfile(profile, key);
		broadcastProfileIntent(key, getDisplayNameFor(key), null, null, true);
	}

	@Override
	public String getUserJidFor(String jid) {
		// Per-contact full-size image path, beside that key's avatar.png.
		return FilePaths.INSTANCE.getProfileImageDir() + jid + "/image.png";
	}

	/**
	 * Null-safe wrapper that falls back to the default when there is no profile.
	 */
	public static String getProfileDisplayName(Profile profile, String defaultValue) {
		return profile != null ? ProfileService.getDisplayNameOrDefault(profile, defaultValue) : defaultValue;
	}

	@Override
	public synchronized void uploadProfileImage(final Profile profile, final String key, final String type) {
		if (profile == null) return;
		// A null key returns without marking the key as pending, so no callback is left to clear
		// it.
		if (pendingAvatarKeys.contains(key)) return;

		if (key != null) {
			profile.setKey(key);
			// Exactly one remote path is set, key plus "/avatar" or "/image"; any other type
			// leaves both as they were and the profile store gets whatever was there.
			if ("avatar".equalsIgnoreCase(type)) {
				profile.setSmallImageAwsRemotePath(key + "/" + type);
				profile.setOriginalImageAwsRemotePath(null);
			} else if ("image".equalsIgnoreCase(type)) {
				profile.setOriginalImageAwsRemotePath(key + "/" + type);
				profile.setSmallImageAwsRemotePath(null);
			}

			// Local target the broadcasts point to, for example key 123 and type "avatar" give the
			// folder plus "123/avatar.png".
			final String cacheUri = FilePaths.INSTANCE.getProfileImageDir() + key + "/" + type + ".png";

			pendingAvatarKeys.add(key);

			this.profileStore.download(profile, new FileTransferCallback() {
				@Override
				public void onCompleted(int id, final String remoteFileUrl) {
					// When setPendingCancel named this profile's key, the finished download is
					// dropped: no state change, no broadcast, and the cancel flag is consumed.
					if (ProfileService.this.cancelRequested && ProfileService.this.cancelKey != null && ProfileService.this.cancelKey.equals(profile.getKey())) {
						ProfileService.this.pendingUploads.remove(Integer.valueOf(id));
						ProfileService.this.pendingAvatarKeys.remove(key);
						ProfileService.this.cancelRequested = false;
					} else {
						// State 2 marks the image as present, so neither the start sweep nor the
						// next fetch downloads it again.
						profile.setState(2);
						ProfileService.this.saveProfile(profile, key);
						boolean isAvatar = "avatar".equalsIgnoreCase(type);
						if ("image".equalsIgnoreCase(type)) {
							ProfileService.this.broadcastImageUpdate(key);
						}

						if (isAvatar) {
							// This id is still in the list here, so a size of 1 or less means no
							// other transfer is outstanding and the cache broadcast goes out once
							// for the batch.
							if (ProfileService.this.pendingUploads.size() <= 1) {
								ProfileService.this.broadcastImageCacheUpdate(key, cacheUri, null);
							}
						}
						if (isAvatar) {
							// A new avatar drops the stale local image.png and tells listeners to
							// evict the cached avatar.
							ProfileService.this.deleteProfileImage(key, false);
							ProfileService.this.broadcastRemovedAvatar(key, true);
						}

						ProfileService.this.broadcastLoadProfile(key, ProfileService.this.getDisplayNameFor(key), null, null, profile.getFirstName(), profile.getLastName());
						ProfileService.this.pendingUploads.remove(Integer.valueOf(id));
						// Removing the key last lets a new request for it start only after the
						// profile has been saved.
						ProfileService.this.pendingAvatarKeys.remove(key);
					}
				}

				@Override
				public void onStarted(int id) {
					ProfileService.this.pendingUploads.add(id);
				}

				@Override
				public void onFailed(int requestId) {
					if (ProfileService.this.cancelRequested && ProfileService.this.cancelKey != null && ProfileService.this.cancelKey.equals(profile.getKey())) {
						ProfileService.this.pendingUploads.remove(Integer.valueOf(requestId));
						ProfileService.this.pendingAvatarKeys.remove(key);
						ProfileService.this.cancelRequested = false;
					} else {
						// On failure the profile still moves to state 2, so the start sweep does
						// not retry it; only a later merge that sets state 1 brings another
						// attempt.
						profile.setState(2);
						ProfileService.this.saveProfile(profile, key);
						ProfileService.this.pendingUploads.remove(Integer.valueOf(requestId));
						ProfileService.this.pendingAvatarKeys.remove(key);
					}

				}

				@Override
				public void onCanceled() {
					// A cancel clears the flag whichever key it was set for and frees the key.
					if (ProfileService.this.cancelRequested) {
						ProfileService.this.cancelRequested = false;
					}
					ProfileService.this.pendingAvatarKeys.remove(key);
				}

				@Override
				public void onProgress(int requestId, long progress) {
				}
			});
		}
	}

	/**
	 * Same download flow as uploadProfileImage, but the remote path is uploaded joined to url and
	 * the image name becomes newName on success; it has no per-key duplicate guard and no cancel
	 * handling.
	 */
	public synchronized void uploadNamedImage(final Profile profile, final String key,
	                             final String type, final String uploaded, final String url, final String newName) {
		profile.setKey(key);
		if ("avatar".equalsIgnoreCase(type)) {
			profile.setSmallImageAwsRemotePath(uploaded + url);
			profile.setOriginalImageAwsRemotePath(null);
		} else if ("image".equalsIgnoreCase(type)) {
			profile.setOriginalImageAwsRemotePath(uploaded + url);
			profile.setSmallImageAwsRemotePath(null);
		}

		final String cacheUri = FilePaths.INSTANCE.getProfileImageDir() + key + "/" + type + ".png";

		this.profileStore.download(profile, new FileTransferCallback() {
			@Override
			public void onCompleted(int id, String remoteFileUrl) {
				profile.setImg(newName);
				profile.setState(2);

				ProfileService.this.saveProfile(profile, key);
				boolean isAvatar = "avatar".equalsIgnoreCase(type);
				if ("image".equalsIgnoreCase(type)) {
					ProfileService.this.broadcastImageUpdate(key);
				}

				if (isAvatar) {
					if (ProfileService.this.pendingUploads.size() <= 1) {
						ProfileService.this.broadcastImageCacheUpdate(key, cacheUri, null);
					}
				}

				if (isAvatar) {
					ProfileService.this.deleteProfileImage(key, false);
					ProfileService.this.broadcastRemovedAvatar(key, true);
				}

				ProfileService.this.broadcastLoadProfile(key, FilePaths.INSTANCE.getProfileImageDir() + key + "/" + type + ".png", null, null, profile.getFirstName(), profile.getLastName());
				ProfileService.this.pendingUploads.remove(Integer.valueOf(id));
			}

			@Override
			public void onStarted(int id) {
				ProfileService.this.pendingUploads.add(id);
			}

			@Override
			public void onFailed(int requestId) {
				ProfileService.this.pendingUploads.remove(Integer.valueOf(requestId));
				profile.setState(2);
				ProfileService.this.saveProfile(profile, key);
			}

			@Override
			public void onCanceled() {
			}

			@Override
			public void onProgress(int requestId, long progress) {
			}
		});
	}

	@Override
	public void setPendingCancel(final boolean isPending, final String profileKey) {
		// Read by the download callbacks; one flag and one key, so a newer call replaces an older
		// request.
		this.cancelRequested = isPending;
		this.cancelKey = profileKey;
	}

	@Override
	public void putProfileCache(String key, Profile profile) {
		synchronized (profileCache) {
			// Overwrites any entry for the same '+'-stripped key.
			profileCache.put(key.replace("+", ""), profile);
		}
	}

	/**
	 * Writes a PNG into the temp folder, recycles the bitmap and returns its hashCode as text, the
	 * value callers store as the image name; null on a null bitmap or an I/O error before that
	 * point.
	 */
	private String saveBitmapFile(Bitmap bitmap, String scaledFileName) {
		if (bitmap == null) return null;

		String timeStamp = null;
		try {
			File file = new File(getAvatarPath());
			if (!file.exists()) {
				file.mkdirs();
			}
			File f = new File(file, scaledFileName);
			if (f.exists()) {
				f.delete();
				f.createNewFile();
			}
			FileOutputStream out = new FileOutputStream(f);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
			timeStamp = String.valueOf(bitmap.hashCode());
			// The bitmap must not be used by the caller after this call.
			recycleBitmap(bitmap);

			// Only the own avatar file triggers a profile broadcast, with deleted false so the
			// avatar cache is kept.
			if (scaledFileName.equals("avatar.png")) {
				broadcastProfileIntent(PhoneUtils.getDefaultDisplayName(), f.getAbsolutePath(), timeStamp, null, false);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return timeStamp;
	}

	@Override
	public Profile getProfileByJid(String key) {
		return getStorage().getProfile(key);
	}

	@Override
	public boolean hasProfileImage(String key, boolean isAvatar) {
		// true picks the avatar path, false the full-size image path, for the given key.
		String path = isAvatar ? getDisplayNameFor(key) : getUserJidFor(key);
		File file = new File(path);
		return file.exists();
	}

	@Override
	public void uploadProfileAsync(String firstName, String lastName, String img, boolean deleted) {
		new AsyncTask<Void, Void, ServiceResult<Boolean>>() {
			ServiceResult<Boolean> response;

			@Override
			protected ServiceResult<Boolean> doInBackground(Void... param) {
				// Nulls go to the server as empty strings, but the stored profile keeps the raw
				// values.
				String first = firstName == null ? "" : firstName;
				String last = lastName != null ? lastName : "";

				response = ContactService.getInstance().updateUserProfile(first, last, img, false);

				Profile profile = new Profile(PhoneUtils.getDefaultDisplayName());
				profile.setFirstName(firstName);
				profile.setLastName(lastName);
				profile.setImg(img);

				if (response == null) {
					if (!deleted) {
						profile.setState(4);
					} else {
						profile.setState(6);
					}
				} else if (response.getBody() == null || !response.getBody().toString().equalsIgnoreCase("true")) {
					if (!deleted) {
						profile.setState(4);
					} else {
						profile.setState(6);
					}
				} else {
					getStorage().refreshProfiles();
					getStorage().notifyProfileChanged();

					if (!deleted) {
						profile.setState(5);
					} else {
						profile.setState(7);
					}
				}

				saveOwnProfile(profile);

				return response;
			}

			@Override
			protected void onPostExecute(ServiceResult<Boolean> response) {
				super.onPostExecute(response);
				// Listener result: no response or body gives offline, "true" gives result_ok,
				// anything else result_nok.
				if (response == null || response.getBody() == null) {
					broadcastPictureIntent(PhoneUtils.getDefaultDisplayName(), ProfileImageResult.offline, deleted);
				} else if (response.getBody().toString().equalsIgnoreCase("true")) {
					broadcastPictureIntent(PhoneUtils.getDefaultDisplayName(), ProfileImageResult.result_ok, deleted);
				} else {
					broadcastPictureIntent(PhoneUtils.getDefaultDisplayName(), ProfileImageResult.result_nok, deleted);
				}
			}
		}.executeOnExecutor(MainApplication.Companion.getMainExecutor());
	}

	/**
	 * Always drops the avatar cache and tells the contact service the key changed before
	 * announcing the result.
	 */
	private void broadcastPictureIntent(String key, ProfileImageResult result, boolean deleted) {
		AvatarManager.INSTANCE.removeProfileImageCache(key, null);
		ZangiEngine.getInstance().getContactService().onProfileChanged(key);

		Intent intent = new Intent("com.upcosystems.upco.PROFILE_PICTURE_INTENT");
		intent.putExtra("com.upcosystems.upco.PROFILE_PICTURE_USER_NUMBER", key);
		intent.putExtra("com.upcosystems.upco.PROFILE_PICTURE_TYPE", result);
		intent.putExtra("com.upcosystems.upco.PROFILE_PICTURE_IS_DELETEED", deleted);

		getContext().sendBroadcast(intent);
		EventBus.EventDispatcher.post(EventBus.EventType.PROFILE_CHANGED, intent);
	}

	/**
	 * Joins the names with one space, for example "Ann" and "Lee" give "Ann Lee", "Ann" and null
	 * give "Ann", null and "Lee" give "Lee"; a result that is empty or only spaces returns the
	 * default.
	 */
	public static String getDisplayNameOrDefault(Profile profile, String defaultValue) {
		String firstName = profile.getFirstName();
		String lastName = profile.getLastName();

		if (firstName == null || firstName.isEmpty()) {
			firstName = "";
		}

		if (lastName == null || lastName.isEmpty()) {
			lastName = firstName;
		}  else if (!firstName.isEmpty()) {
			lastName = firstName + " " + lastName;
		}

		if (lastName.replaceAll(" ", "").isEmpty()) {
			return defaultValue;
		}

		return lastName;
	}

	@Override
	public void loadProfileFromServer(final String firstName, final String lastName, final String img, final String key) {
		Executor executor = MainApplication.Companion.getMainExecutor();
		executor.execute(() -> {
			Profile profile = getProfileByJid(key);
			Boolean isUpdated = false;
			Boolean isAvatarDeleted = false;
			if (profile == null) {
				profile = new Profile(key);
				profile.setImg(img);
				profile.setFirstName(firstName);
				profile.setLastName(lastName);
				profile.setState(1);
				storeProfile(profile, key);
				updateContactProfile(profile, key);
				isAvatarDeleted = true;
			} else {
				String currentUserJid = profile.getImg();
				if (TextUtils.isEmpty(img)) {
					if (profile.getState() != 1) {
						profile.setState(2);
					}
					// An emptied server image always counts as an update, so listeners drop the
					// old avatar.
					isUpdated = true;
					isAvatarDeleted = true;
				} else if (!TextUtils.isEmpty(currentUserJid) && currentUserJid.equals(img) && hasProfileImage(key, true)) {
					if (profile.getState() != 1) {
						profile.setState(2);
					}
				} else {
					profile.setState(1);
					isAvatarDeleted = true;
				}

				if (profile.getFirstName() != null && !profile.getFirstName().equals(firstName)) {
					isUpdated = true;
				}

				if (profile.getLastName() != null && !profile.getLastName().equals(lastName)) {
					isUpdated = true;
				}

				profile.setFirstName(firstName);
				profile.setLastName(lastName);
				profile.setImg(img);
				saveProfile(profile, key);
			}
			// Before the new avatar is downloaded, both old local files are deleted and a
			// broadcast clears the cached avatar.
			if (profile.getState() == 1) {
				getInstance().deleteProfileImage(key, true);
				getInstance().deleteProfileImage(key, false);
				broadcastProfileIntent(key, getDisplayNameFor(key), null, null, isAvatarDeleted);
				uploadProfileImage(profile, key, "avatar");
			} else if (isUpdated) {
				broadcastProfileIntent(key, getDisplayNameFor(key), null, null, isAvatarDeleted);
			}
		});
	}

	/**
	 * Null-safe and safe to call twice, since recycled bitmaps are skipped.
	 */
	void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			if (!bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
	}

	@Override
	public void downloadAvatar(final Profile profile, final String key, final String fileUrl) {
		new Thread(() -> {
			ProfileService.this.saveProfile(profile,key);
			byte[] byte_arr = ContactService.getInstance().downloadFile(fileUrl);
			if (byte_arr != null && byte_arr.length != 0) {
				Bitmap b = BitmapFactory.decodeByteArray(byte_arr, 0, byte_arr.length);
				if (b != null) {
					b = Bitmap.createScaledBitmap(b, 250, 250, true);
					String timeStamp = saveBitmapFile(b, "avatar.png");
					profile.setState(8);
					// The stored image name becomes the saved bitmap's hash text from
					// saveBitmapFile.
					profile.setImg(timeStamp);
					ProfileService.this.saveProfile(profile,key);
					uploadFile(profile,getDisplayName(),profile.getKey(),"avatar");
				}else {
					uploadProfileAsync(profile.getFirstName(),profile.getLastName(),profile.getImg(),false);
				}
			} else {
				uploadProfileAsync(profile.getFirstName(),profile.getLastName(),profile.getImg(),false);
			}
		}).start();
	}

	@Override
	public synchronized void setProfileFromUrl(String fbid, String firstName, String lastName) {
		Executor executor = MainApplication.Companion.getMainExecutor();
		executor.execute(() -> {
			try {
				Bitmap myBitmap = downloadFacebookPicture(fbid);
				if (myBitmap == null) return;
				int minSize = getSquareSize(myBitmap);
				saveLargeImage(myBitmap, "image.png");
				// For a 400x300 picture getSquareSize gives 300, so a 300x300 square is cut; the
				// input bitmap is recycled, which is why the full copy is saved first.
				Bitmap bitmap = ThumbnailUtils.extractThumbnail(myBitmap, minSize, minSize, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
				bitmap = ThumbnailUtils.extractThumbnail(bitmap, 250, 250, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
				String timeStamp = saveBitmapFile(bitmap, "avatar.png");
				Profile profile = new Profile(PhoneUtils.getDefaultDisplayName());
				profile.setFirstName(firstName);
				profile.setLastName(lastName);
				profile.setImg(timeStamp);
				// State 3 is what the start sweep resumes with a full-image upload if this run
				// does not finish.
				profile.setState(3);

				saveOwnProfile(profile);

				// Starts with the full image; its completion chains the avatar upload and then the
				// profile update.
				uploadFile(profile, getUserJid(), PhoneUtils.getDefaultDisplayName(), "image");
			} catch (IOException e) {
				e.printStackTrace();
			}
		});

	}

	/**
	 * displayNameHash and type are accepted but not put into this intent.
	 */
	private void broadcastLoadProfile(String key, String displayName, String displayNameHash, ProfileImageResult type, String firstName, String lastName) {
		Intent intent = new Intent("com.upcosystems.upco.LOAD_PROFILE_AT_FIRST");
		intent.putExtra("com.upcosystems.upco.PROFILE_PICTURE_USER_NUMBER", key);
		intent.putExtra("com.upcosystems.upco.PROFILE_PICTURE_URI", displayName);
		intent.putExtra("com.upcosystems.upco.LOAD_PROFILE_AT_FIRST_NAME ", firstName);
		intent.putExtra("com.upcosystems.upco.LOAD_PROFILE_AT_FIRST_LAST_NAME", lastName);
		getContext().sendBroadcast(intent);
	}

	/**
	 * Maps an EXIF orientation to a matrix: 2 mirrors, 3 turns 180, 6 turns 90, 8 turns -90, and
	 * 4, 5 and 7 add a horizontal mirror after the turn; 0, 1 or any other value returns the input
	 * untouched.
	 */
	public static Bitmap rotateBitmap(Bitmap b, int exifOrientation) {
		Bitmap value = b;
		Matrix matrix = new Matrix();
		switch (exifOrientation) {
			case 2: // Mirror
				matrix.setScale(-1, 1);
				break;
			case 3: // 180
				matrix.setRotate(180);
				break;
			case 4: // Vertical flip
				matrix.setRotate(180);
				matrix.postScale(-1, 1);
				break;
			case 5: // Landscape flip
				matrix.setRotate(90);
				matrix.postScale(-1, 1);
				break;
			case 6: // Landscape
				matrix.setRotate(90);
				break;
			case 7: // Reverse landscape flip
				matrix.setRotate(-90);
				matrix.postScale(-1, 1);
				break;
			case 8: // 270
				matrix.setRotate(-90);
				break;
			default:
				return value;
		}
		try {
			// On success the source is recycled and the new bitmap returned; if memory runs out
			// the source is returned unchanged.
			value = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
			b.recycle();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return value;
	}

	private void broadcastProfileIntent(String key, String displayName, String displayNameHash, ProfileImageResult type, boolean deleted) {
		// Only deletions evict the cached avatar; the intent is then sent as a system broadcast
		// and posted on the EventBus.
		if (deleted) {
			AvatarManager.INSTANCE.removeProfileImageCache(key, null);
		}

		Intent intent = new Intent("com.upcosystems.upco.PROFILE_PICTURE_INTENT");
		intent.putExtra("com.upcosystems.upco.PROFILE_PICTURE_USER_NUMBER", key);
		intent.putExtra("com.upcosystems.upco.PROFILE_PICTURE_URI", displayName);
		if (type != null) {
			intent.putExtra("com.upcosystems.upco.PROFILE_PICTURE_TYPE", type);
		}

		if (displayNameHash != null) {
			intent.putExtra("com.upcosystems.upco.PROFILE_PICTURE_HASH", displayNameHash);
		}

		getContext().sendBroadcast(intent);
		EventBus.EventDispatcher.post(EventBus.EventType.PROFILE_CHANGED, intent);
	}

	/**
	 * Three notifications: a plain cache-refresh broadcast, a profile broadcast with the new URI
	 * and result, and a contact-list-changed event.
	 */
	private void broadcastImageCacheUpdate(String key, String cacheUri, ProfileImageResult result) {
		MainApplication.Companion.getMainContext().sendBroadcast(new Intent("com.upcosystems.upco.updateImageCache"));
		broadcastProfileIntent(key, cacheUri, null, result, false);
		EventBus.EventDispatcher.post(EventBus.EventType.CONTACT_LIST_CHANGED, new Intent());
	}

	@Override
	public void uploadFile(final Profile profile, final String path1, final String key, final String type) {
		// Without usable storage the call returns without touching the profile state, so the start
		// sweep can retry it.
		if (!BitmapUtils.isStorageAvailable()) {
			return;
		}

		File file = new File(path1);
		// A missing source file stores the profile as the own profile in state 5, which ends both
		// the sweep's retries and clearProfile's upload.
		if (!file.exists()) {
			Logger.error(this.tag, "file in  _filePath is not exist");
			profile.setState(5);
			saveOwnProfile(profile);
			return;
		}

		// The own avatar and the given file are copied into the key's folder before the upload so
		// local readers see the new image at once.
		BitmapUtils.copyFile(getDisplayName(), FilePaths.INSTANCE.getProfileImageDir() + key, "avatar");
		BitmapUtils.copyFile(path1, FilePaths.INSTANCE.getProfileImageDir() + key, type);
		profile.setKey(key);
		if ("avatar".equalsIgnoreCase(type)) {
			profile.setSmallFilePathInStorage(path1);
			profile.setOriginalFilePathInStorage(null);
			profile.setSmallImageAwsRemotePath(profile.getKey() + "/" + type);
			profile.setOriginalImageAwsRemotePath(null);
		} else if ("image".equalsIgnoreCase(type)) {
			profile.setOriginalFilePathInStorage(path1);
			profile.setSmallFilePathInStorage(null);
			profile.setOriginalImageAwsRemotePath(profile.getKey() + "/" + type);
			profile.setSmallImageAwsRemotePath(null);
		}

		profileStore.upload(profile, new FileTransferCallback() {
			@Override
			public void onCompleted(int requestId, String remoteFileUrl) {
				// Results whose id was never registered by onStarted, or whose entry was replaced
				// by a later upload for the same key, are ignored.
				if (ProfileService.this.uploadIds.values().contains(requestId)) {
					ProfileService.this.uploadIds.remove(profile.getKey());
					if ("avatar".equalsIgnoreCase(type)) {
						if (profile != null) {
							// Avatar upload done: state 4, broadcast upload_ok, then send the
							// profile update, which moves the state to 5 on success.
							profile.setState(4);
							ProfileService.this.saveProfile(profile, profile.getKey());
							if ((type + ".png").equalsIgnoreCase("avatar.png")) {
								ProfileService.this.broadcastImageCacheUpdate(profile.getKey(), remoteFileUrl, ProfileImageResult.upload_ok);
								ProfileService.this.uploadProfileAsync(profile.getFirstName(), profile.getLastName(), profile.getImg(), false);
							}
						}
					} else if ("image".equalsIgnoreCase(type)) {
						// Full image done: state 3 is kept and the avatar upload follows, so the
						// own picture always goes up image first, avatar second.
						profile.setState(3);
						ProfileService.this.saveProfile(profile, profile.getKey());
						ProfileService.this.uploadFile(profile, getDisplayName(), profile.getKey(), "avatar");
					}
				}
			}

			@Override
			public void onStarted(int requestId) {
				ProfileService.this.uploadIds.put(profile.getKey(), requestId);
			}

			// Failures and cancels leave the state and uploadIds as they are, so the start sweep
			// can retry states 3 and 4.
			@Override
			public void onFailed(int requestId) {
			}

			@Override
			public void onCanceled() {
			}

			@Override
			public void onProgress(int requestId, long progress) {

			}
		}, 0);
	}

	public int getSquareSize(Bitmap bitmap) {
		int minSize = Math.min(bitmap.getWidth(), bitmap.getHeight());
		return minSize;
	}

	@Override
	public void deleteProfileFiles(Profile profile, String key, String type) {
		// Local files go first, then the server is told the image was deleted, then the remote
		// file under key plus "/" plus type is removed.
		BitmapUtils.deleteDirectory(new File(FilePaths.INSTANCE.getProfileImageDir() + key));
		uploadProfileAsync(profile.getFirstName(), profile.getLastName(), null, true);
		profileStore.deleteFile("upcoprofile", key + "/" + type);
	}

	public void saveProfile(Profile profile, String jid) {
		// Storage, cached contact and conversation are updated, then the cache entry for the key
		// is evicted so findProfile reloads.
		getStorage().updateProfile(profile, jid);
		updateContactProfile(profile, jid);
		if (jid != null) {
			ZangiEngine.getInstance().getProfileService().setStatusText(jid);
		}
	}

	@Override
	public void storeProfile(Profile profile, String jid) {
		getStorage().insertProfile(profile, jid);
	}

	@Override
	public boolean saveOwnProfile(Profile profile) {
		// Inserts on the first save and updates after, always under the default display name; it
		// always returns true.
		Profile currentProfile = getCurrentProfile();
		if (currentProfile == null) {
			getStorage().insertProfile(profile, PhoneUtils.getDefaultDisplayName());
		} else {
			getStorage().updateProfile(profile, PhoneUtils.getDefaultDisplayName());
		}
		updateContactProfile(profile, PhoneUtils.getDefaultDisplayName());

		return true;
	}

	/**
	 * AsyncTask form of the profile fetch that calls a callback when done; it does not check
	 * pendingKeys first, so it can run beside setLastSeen for the same key.
	 */
	public static class ProfileFetchTask extends AsyncTask {
		private ActionCallback callback;

		private String jid;

		public ProfileFetchTask(String jid, ActionCallback callback) {
			this.jid = jid;
			this.callback = callback;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			ProfileService service = ProfileService.getInstance();
			String key = this.jid;
			service.pendingKeys.add(key);
			ServiceResult<UserProfileObject> ur = ContactService.getInstance().getUserProfile(key, false);

			if (ur != null && ur.getBody() != null) {
				UserProfileObject value = ur.getBody();

				Profile profile = service.getProfileByJid(key);
				Boolean isUpdated = false;
				if (profile == null) {
					profile = new Profile(key);

					profile.setImg(value.getImg());
					profile.setFirstName(value.getFirstName());
					profile.setLastName(value.getLastName());
					// A new profile always gets state 1, so both files are downloaded below even
					// when the server image name is empty.
					profile.setState(1);
					service.storeProfile(profile, key);
					service.updateContactProfile(profile, key);
					isUpdated = true;
				} else {
					// With a server image, state 1 is set when the stored name is empty, differs,
					// or the avatar file is missing; without one, a previously stored image has
					// its files and cached avatar removed.
					if (value.getImg() != null && !value.getImg().isEmpty()) {
						String currentUserJid = profile.getImg();
						if (currentUserJid != null && !currentUserJid.isEmpty()) {
							if (!currentUserJid.equals(value.getImg()) || !service.hasProfileImage(key, true)) {
								profile.setState(1);
							}
						} else {
							if (value.getImg() != null && !value.getImg().isEmpty()) {
								profile.setState(1);
								isUpdated = true;
							}
						}
					} else if (profile.getImg() != null && !profile.getImg().equals("")) {
						service.deleteProfileImage(key, true);
						service.deleteProfileImage(key, false);
						AvatarManager.INSTANCE.removeProfileImageCache(key, null);
						isUpdated = true;
					}

					if (profile.getFirstName() != null && !profile.getFirstName().equals(value.getFirstName())) {
						isUpdated = true;
					}

					// The && binds before ||, so state 1 alone also marks the profile as updated.
					if (profile.getLastName() != null && !profile.getLastName().equals(value.getLastName()) || profile.getState() == 1) {
						isUpdated = true;
					}
					profile.setFirstName(value.getFirstName());
					profile.setLastName(value.getLastName());
					profile.setImg(value.getImg());
					service.saveProfile(profile, key);
				}
				if (profile.getState() == 1) {
					// Both files are requested, but the second call for the same key is dropped
					// while the first is still pending in pendingAvatarKeys.
					service.uploadProfileImage(profile, key, "avatar");
					service.uploadProfileImage(profile, key, "image");
				}

				if (isUpdated) {
					// false keeps the avatar cache; only the eviction broadcast and the EventBus
					// post go out.
					service.broadcastRemovedAvatar(key, false);
				}
			}

			service.pendingKeys.remove(key);
			return null;
		}

		@Override
		protected void onPostExecute(Object o) {
			// Runs on the UI thread after the fetch, whether or not a profile came back.
			if (callback != null) {
				callback.onComplete();
			}
		}
	}

	private void broadcastRemovedAvatar(String jid, boolean delete) {
		// Only a true delete drops the cached avatar here; listeners are notified either way.
		if (delete) {
			AvatarManager.INSTANCE.removeProfileImageCache(jid, null);
		}

		Intent firstIntent = new Intent("com.upcosystems.upco.REMOVE_SINGLE_PROFILE_AVATAR_FROM_CACHE");
		firstIntent.putExtra("com.upcosystems.upco.PROFILE_PICTURE_USER_NUMBER", jid);
		getContext().sendBroadcast(firstIntent);
		EventBus.EventDispatcher.post(EventBus.EventType.PROFILE_CHANGED, firstIntent);
	}
}
