/*
 * Declares profile storage, keyed mostly by user jid. Accessors for the current user's name,
 * status text, avatar path, phone number, last seen and visibility sit beside per-jid lookups and
 * updates for other profiles. Several update methods differ only in how many string fields they
 * take. updateFlag, updateVisible and hasProfile return a boolean.
 */
package com.zalrebex.zangi.core.api;

import com.zalrebex.zangi.core.model.contact.Profile;

public interface ProfileService extends BaseStorage {

    Profile getCurrentProfile();

    Profile getProfileByJid(String userJid);

    void saveProfile(Profile profile, String login, String display_name, String user_status);

    void updateProfile(Profile profile, String userJid, String display_name);

    void mergeProfile(Profile profile, String userJid, String display_name);

    void storeProfile(Profile profile, String userJid);

    void storeProfileName(Profile profile, String userJid, String displayName);

    void updateProfileInfo(String userJid, String first, String second);

    void updateProfileDetails(String userJid, String first, String second, String third);

    /**
     * Like updateProfileInfo with two strings, but also carries a boolean flag.
     */
    void updateProfileState(String userJid, String first, String second, boolean flag);

    void setPhoneNumber(String number);

    String getAvatarPath();

    boolean updateFlag(String userJid, boolean subscribeOfBlocked);

    boolean updateVisible(String userJid, boolean isVisible);

    void updateNumber(String jid, String contactNumber);

    void removeProfile(String userJid);

    String getUserJid();

    void setStatusText(String statusString);

    void setAvatarPath(String avatar_path);

    void clearProfile();

    void setDisplayName(String name);

    String getDisplayNameFor(String getJid);

    void setLastSeen(String lastSeen);

    void setVisibility(boolean visible, String server);

    void saveProfileFor(String getJid, Profile profile);

    boolean hasProfile(Profile profile);

    String getDisplayName();

    /**
     * Maps a login to a jid; getProfileByJid and findProfile then look profiles up by jid-style
     * strings.
     */
    String getUserJidFor(String login);

    Profile findProfile(String externalJid);
}
