package com.zalrebex.zangi.core.dataaccess.dao

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import com.zalrebex.zangi.core.model.contact.Profile

/** Data access for the user_profile table, one row per number (column id). */
class UserProfileDao(private val context: Context) {

    private val tag: String = UserProfileDao::class.java.simpleName

    private fun db() = DatabaseHelper.getWritable(context)

    /** Reads the user_profile columns of the current row; a row without a profile gives an empty one. */
    fun createProfile(cursor: Cursor): Profile {
        val profile = Profile(DatabaseHelper.string(cursor, "id"))
        profile.firstName = DatabaseHelper.string(cursor, "profile_first_name")
        profile.lastName = DatabaseHelper.string(cursor, "profile_last_name")
        profile.img = DatabaseHelper.string(cursor, "profile_img")
        profile.state = DatabaseHelper.intValue(cursor, "profile_state")
        return profile
    }

    private fun toContentValues(profile: Profile, number: String): ContentValues {
        val cv = ContentValues()
        cv.put("id", number)
        cv.put("profile_first_name", profile.firstName)
        cv.put("profile_last_name", profile.lastName)
        cv.put("profile_img", profile.img)
        cv.put("profile_state", profile.state)
        return cv
    }

    fun getProfile(number: String?): Profile? =
        if (number == null) null else db().readFirst(tag, "user_profile", "id = ?", arrayOf(number)) { createProfile(it) }

    fun searchProfileByNumber(number: String?): List<Profile> =
        db().readList(tag, "user_profile", "id LIKE ?", arrayOf("%" + (number ?: "") + "%")) { createProfile(it) }

    /** Profiles the profile service still has work for: every state but 2 and 5. */
    val unfinishedProfiles: List<Profile>
        get() = db().readList(tag, "user_profile", "profile_state NOT IN (2, 5)", null) { createProfile(it) }

    /** The stored state of a number's profile; 0 (read it again) when there is none. */
    fun getProfileStatus(jid: String?): Int = getProfile(jid)?.state ?: 0

    fun insertProfile(profile: Profile?, number: String?) {
        if (profile == null || number == null) return
        profile.key = number
        logErrors(tag) { db().insert("user_profile", null, toContentValues(profile, number)) }
    }

    fun deleteProfile(number: String?) {
        if (number == null) return
        logErrors(tag) { db().delete("user_profile", "id = ?", arrayOf(number)) }
    }

    fun updateProfile(profile: Profile?, number: String?) {
        if (profile == null || number == null) return
        profile.key = number
        logErrors(tag) { db().update("user_profile", toContentValues(profile, number), "id = ?", arrayOf(number)) }
    }
}
