/*
 * Declares profile work for the user and for contacts: fetching profiles from the server,
 * downloading, uploading and deleting profile images, a map of profiles keyed by number, and the
 * folders that hold the images on the device.
 */
package com.zalrebex.project.core.services;

import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.Profile;

import java.util.List;

/** Profiles (names and avatars) of the user and of contacts, kept in step with the server. */
public interface IZangiProfileService {
    boolean start();

    boolean stop();

    void downloadImageFromFB(String userId, String firstname, String lastname);

    void getUserProfileFullSizeImage(String usernumber);

    void downloadProfilesBucketFromAmazon(Profile profile, String userNumber, String fileName);

    void downloadImageFromGoogle(Profile profile, String phoneNumber, String imageUrl);

    void downloadImageFromStorage(String photoUri);

    void uploadProfileImage(Profile profile, String filePath, String userNumber, String fileName);

    void getUserProfileFromServer(String profileKey);

    /**
     * One overload works on a list of contacts, the other on a single number with an identifier.
     */
    void profileFromServer(List<Contact> contacts);

    void profileFromServer(ContactNumber zangiNumber, String identifier);

    /**
     * isAvatar picks between a number's two files; PathManager.PROFILE_IMAGE_DIR keeps them as
     * <number>/avatar.png and <number>/image.png.
     */
    boolean deleteFileIfExist(String number, boolean isAvatar);

    boolean isFileExist(String number, boolean isAvatar);

    void stopupload(String usernumber);

    void updateProfileFromSync(String firstname, String lastname, String imgHash, String usernumber);

    boolean setMyProfile(Profile profile);

    Profile getMyProfile();

    void editOrAddProfile(String firstname, String lastname, String img, boolean isdelete);

    void setEditOrAddProfileInProgress(boolean editOrAddProfileInProgress, String key);

    List<Profile> getUnfinishedProfiles();

    Profile getUserProfile(String usernumber);

    void updateProfile(Profile profile, String usernumber);

    /**
     * The put, get, remove and clear methods all work on the same map, keyed by number.
     */
    void putProfileInMap(String number, Profile profile);

    void removeProfileFromMap(String number);

    Profile getProfileFromMap(String number);

    void clearProfileMap();

    /**
     * The temp folders are for the user's own images; the per-number folders follow the layout of
     * PathManager.PROFILE_IMAGE_DIR.
     */
    String getProfileTempDir();

    String getProfileImageTempDir();

    String getProfileAvatarTempDir();

    String getProfileAvatarDir(String usernumber);

    String getProfileAvatarImageDir(String usernumber);

    void deleteProfileAvatarDir(String userNumber);

    void checkProfileFromServer();

    void deleteProfileImage(Profile profile, String userNumber, String fileName);

    void saveUserProfileValues(Profile profile, String userNumber);

    void saveProfileName(String userNumber, String profileName);
}
