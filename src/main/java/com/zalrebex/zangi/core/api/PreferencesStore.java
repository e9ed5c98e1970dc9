/*
 * Declares typed preference access together with screen size and counter queries. Each pref getter
 * takes a key and a default. The int, bool, float and long setters, and setStringPref, also take
 * an apply flag, and the Default variants take no flag.
 */
package com.zalrebex.zangi.core.api;

public interface PreferencesStore extends BaseStorage  {
    int getScreenHeight();

    int getScreenWidth();

    /**
     * getDimensionA and getDimensionB both map an int id to an int dimension.
     */
    int getDimensionA(int widthId);

    int getDimensionB(int widthId);

    int getAppVersionCode();
    /**
     * Launch, session and pref counts are read-only here; this contract has no setters for them.
     */
    int getLaunchCount();
    int getSessionCount();
    int getPrefCount();
    int getIntPref(String key, int defValue);
    long getLongPref(String key, long defValue);
    boolean getBoolPref(String key, boolean defValue);
    float getFloatPref(String key, float defValue);
    boolean getStringPref(String key, String defValue);
    String getStringPrefDefault(String key, String defValue);

    boolean setIntPref(String val, int defValue, boolean apply);

    boolean setBoolPref(String val, boolean defValue, boolean apply);

    boolean setFloatPref(String val, float defValue, boolean apply);
    boolean setFloatPrefDefault(String val, float defValue);
    boolean setLongPref(String val, long defValue, boolean apply);
    boolean clear();
    boolean setIntPrefDefault (String key, int defValue);
    boolean setLongPrefDefault(String key, long defValue);
    boolean setBoolPrefDefault(String key, boolean defValue);
    boolean setStringPref(String key, String defValue, boolean apply);


}
