package com.zalrebex.zangi.core.model.contact;

/**
 * The profile of a user (user_profile table), keyed by their number: names, avatar and a state
 * the profile service moves through (0 read again, 1 fetch avatar, 2 and 5 done, ...).
 */
public class Profile {

    private String key;
    private String firstName;
    private String lastName;
    private String img;
    private int state;

    public Profile() {
    }

    public Profile(String key) {
        this.key = key;
    }

    /** First and last name joined, or "" when the profile has neither. */
    public String getDisplayName() {
        String first = firstName == null ? "" : firstName;
        String last = lastName == null ? "" : lastName;
        return (first + " " + last).trim();
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /** The contact (address book entry) this profile belongs to. */
    private Long contExtId;
    /** "<bucket>*<path>" of the avatar in the file store, when it is not under the number. */
    private String path;
    /** File store paths of the avatar and of the full image; set for the one size being moved. */
    private String smallImageAwsRemotePath;
    private String originalImageAwsRemotePath;
    /** Local files of the avatar and of the full image being uploaded. */
    private String smallFilePathInStorage;
    private String originalFilePathInStorage;

    public void setContExtId(Long contExtId) {
        this.contExtId = contExtId;
    }

    public String getPath() {
        return path;
    }

    public String getSmallImageAwsRemotePath() {
        return smallImageAwsRemotePath;
    }

    public void setSmallImageAwsRemotePath(String smallImageAwsRemotePath) {
        this.smallImageAwsRemotePath = smallImageAwsRemotePath;
    }

    public String getOriginalImageAwsRemotePath() {
        return originalImageAwsRemotePath;
    }

    public void setOriginalImageAwsRemotePath(String originalImageAwsRemotePath) {
        this.originalImageAwsRemotePath = originalImageAwsRemotePath;
    }

    public String getSmallFilePathInStorage() {
        return smallFilePathInStorage;
    }

    public void setSmallFilePathInStorage(String smallFilePathInStorage) {
        this.smallFilePathInStorage = smallFilePathInStorage;
    }

    public String getOriginalFilePathInStorage() {
        return originalFilePathInStorage;
    }

    public void setOriginalFilePathInStorage(String originalFilePathInStorage) {
        this.originalFilePathInStorage = originalFilePathInStorage;
    }
}
