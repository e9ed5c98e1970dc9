/*
 * Creates one SQLiteOpenHelper over zangi.db on first use and hands DAOs its writable or readable
 * handle. onCreate builds the version 1 schema from name and type pairs through createTable and
 * DbColumnType. The static column readers let model constructors and DAOs read a cursor by column
 * name without failing on a column the query did not return. getInstance and resetDatabase are
 * synchronized on the class, so concurrent first calls create a single helper.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.storage.DbColumnType;

import static com.zalrebex.zangi.core.storage.DbColumnType.DBBIGINT;
import static com.zalrebex.zangi.core.storage.DbColumnType.DBBIGINT_DEFAULT;
import static com.zalrebex.zangi.core.storage.DbColumnType.DBINT_AUTO;
import static com.zalrebex.zangi.core.storage.DbColumnType.DBINT_DEFAULT;
import static com.zalrebex.zangi.core.storage.DbColumnType.DBSTRING;

/**
 * The app's one SQLite database, shared by every DAO. Callers reach its handle under several
 * names (getReadable, readableDatabase, getDatabase, ...); resetDatabase drops the shared helper
 * after it was closed, so the next access opens the file again.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * This is the file name in the app's database directory; a different name would open a new,
     * empty database.
     */
    private static final String DATABASE_NAME = "zangi.db";
    /**
     * SQLiteOpenHelper runs onCreate only when the file is new. On an existing file, a higher
     * number here calls onUpgrade instead, which leaves the tables as they are, so tables or
     * columns added to onCreate would not reach that file.
     */
    private static final int DATABASE_VERSION = 1;

    private static DatabaseHelper instance;

    /**
     * The constructor is private, so getInstance is the only way to get a helper.
     */
    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is stored whatever context is passed, and a null context
            // falls back to MainApplication's. Once the helper exists, the context of later calls
            // is ignored.
            instance = new DatabaseHelper(context != null ? context.getApplicationContext() : MainApplication.getMainContext());
        }
        return instance;
    }

    public static synchronized void resetDatabase() {
        // Only the reference is dropped; the old helper is not closed here, and handles already
        // handed out keep pointing at its database.
        instance = null;
    }

    public static SQLiteDatabase getWritable(Context context) {
        // getWritableDatabase opens or creates the file on first use, running onCreate for a new
        // file. It throws if the file cannot be opened.
        return getInstance(context).getWritableDatabase();
    }

    public static SQLiteDatabase getReadable(Context context) {
        // SQLiteOpenHelper returns the same writable handle here unless the database can only be
        // opened read-only.
        return getInstance(context).getReadableDatabase();
    }

    public static SQLiteDatabase writableDatabase(Context context) {
        return getWritable(context);
    }

    public static SQLiteDatabase readableDatabase(Context context) {
        return getReadable(context);
    }

    public static SQLiteDatabase getWritableDb(Context context) {
        return getWritable(context);
    }

    public static SQLiteDatabase getReadableDb(Context context) {
        return getReadable(context);
    }

    public static SQLiteDatabase getDatabase(Context context) {
        return getWritable(context);
    }

    // Column readers for model constructors: a column absent from the row reads as null or 0.

    public static String string(Cursor cursor, String column) {
        // getColumnIndex returns -1 for a column the cursor does not have. A stored NULL also
        // reads as null through getString.
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }

    public static long longValue(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A stored NULL reads as 0 here as well, because getLong returns 0 for it; nullableLong
        // keeps the two cases apart.
        return index < 0 ? 0L : cursor.getLong(index);
    }

    public static int intValue(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? 0 : cursor.getInt(index);
    }

    public static Long nullableLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // isNull is checked first, so a NULL row id reads as null rather than 0; ContactDao reads
        // contact_id this way.
        return index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
    }

    /**
     * SQLiteOpenHelper calls this the first time the file is opened; if any statement below
     * throws, opening fails.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column names are unique across the tables joined by ConversationDao's select.
        db.execSQL(createTable("t_conversation",
                "c_conversation_id", DBINT_AUTO, "c_incomplete_text", DBSTRING, "c_background", DBSTRING,
                "c_last_message_id", DBBIGINT_DEFAULT, "c_last_update_date", DBBIGINT_DEFAULT, "c_group_id", DBBIGINT,
                "c_conv_pinned", DBINT_DEFAULT, "c_conv_pin_date", DBBIGINT_DEFAULT, "is_outgoing_sms", DBINT_DEFAULT,
                "c_conversation_jid", DBSTRING, "c_conversation_email", DBSTRING, "c_conversation_last_message", DBSTRING,
                "TABLE_CONVERSATION_SERVER", DBINT_DEFAULT, "c_conversation_unread_messages_count", DBINT_DEFAULT,
                "c_reply_message_id", DBSTRING, "c_edit_message_id", DBSTRING));
        // message_id is the row id, and message_msg_id is the message's own id, which most
        // MessageDao updates match on. Type, status and transfer state are stored as enum names in
        // text columns. message_archived is written only by MessageDao.archiveMessage.
        db.execSQL(createTable("message",
                "message_id", DBINT_AUTO, "message_msg_id", DBSTRING, "message_conv_id", DBBIGINT_DEFAULT,
                "message_chat", DBSTRING, "message_from", DBSTRING, "message_email", DBSTRING, "message_text", DBSTRING,
                "message_info", DBSTRING, "message_time", DBBIGINT_DEFAULT, "message_type", DBSTRING,
                "message_conversation_type", DBSTRING, "message_incoming", DBINT_DEFAULT, "message_status", DBSTRING,
                "message_seen", DBINT_DEFAULT, "message_transfer_status", DBSTRING, "message_file_name", DBSTRING,
                "message_file_path", DBSTRING, "message_thumb_path", DBSTRING, "message_image_url", DBSTRING,
                "message_file_size", DBBIGINT_DEFAULT, "message_parent_id", DBBIGINT_DEFAULT, "message_group_ids", DBSTRING,
                "message_reply_msg_id", DBSTRING, "message_edited", DBINT_DEFAULT, "message_outgoing_sms", DBINT_DEFAULT,
                "message_gif", DBINT_DEFAULT, "message_archived", DBINT_DEFAULT));
        // g_group_id is the value that t_conversation.c_group_id and group_members.gm_group_id
        // hold, and GroupDao treats g_group_uid as the group's conversation jid.
        db.execSQL(createTable("t_group",
                "g_group_id", DBINT_AUTO, "g_group_uid", DBSTRING, "g_group_name", DBSTRING, "g_group_state", DBINT_DEFAULT));
        db.execSQL(createTable("group_members",
                "gm_id", DBINT_AUTO, "gm_group_id", DBBIGINT, "gm_member_jid", DBSTRING, "gm_member_email", DBSTRING,
                "gm_member_type", DBINT_DEFAULT));
        db.execSQL(createTable("user_profile",
                "id", DBSTRING, "profile_first_name", DBSTRING, "profile_last_name", DBSTRING, "profile_img", DBSTRING,
                "profile_state", DBINT_DEFAULT));
        db.execSQL(createTable("mute_items",
                "mute_id", DBINT_AUTO, "mute_item_strid", DBSTRING, "mute_item_convid", DBBIGINT_DEFAULT,
                "mute_item_znumid", DBBIGINT_DEFAULT, "mute_type", DBINT_DEFAULT, "mute_time", DBBIGINT_DEFAULT,
                "mute_delta", DBBIGINT_DEFAULT));
        // ContactDao.getContact matches a jid against e164number and takes the first entry of the
        // comma list in contact_ids as a contact_identifier.
        db.execSQL(createTable("numbers",
                "number_field_id", DBINT_AUTO, "display_number", DBSTRING, "display_email", DBSTRING, "e164number", DBSTRING,
                "label", DBSTRING, "is_zangi", DBINT_DEFAULT, "is_favorite", DBINT_DEFAULT, "is_syncProfile", DBINT_DEFAULT,
                "table_number_id_number", DBINT_DEFAULT, "table_number_engine_version", DBSTRING, "contact_ids", DBSTRING));
        // contact_number_ids is the comma list of number row ids that ContactDao resolves through
        // ContactCache.
        db.execSQL(createTable("contacts",
                "contact_id", DBINT_AUTO, "contact_identifier", DBSTRING, "contact_first_name", DBSTRING,
                "contact_last_name", DBSTRING, "contact_deleted", DBINT_DEFAULT, "contact_status", DBINT_DEFAULT,
                "contact_number_ids", DBSTRING));
        db.execSQL(createTable("gif_Table",
                "gif_id", DBSTRING, "gif_path", DBSTRING, "gif_thumb_path", DBSTRING, "gif_time", DBBIGINT_DEFAULT,
                "gif_height", DBINT_DEFAULT, "gif_width", DBINT_DEFAULT));
        db.execSQL(createTable("recent",
                "recent_id", DBINT_AUTO, "recent_call_id", DBSTRING, "recent_number", DBSTRING, "recent_name", DBSTRING,
                "recent_time", DBBIGINT_DEFAULT, "recent_duration", DBBIGINT_DEFAULT, "recent_status", DBINT_DEFAULT,
                "recent_info", DBSTRING, "recent_is_video", DBINT_DEFAULT, "recent_is_group", DBINT_DEFAULT));
        db.execSQL(createTable("settings", "setting_key", DBSTRING, "setting_value", DBSTRING));
        // MessageDao's shared link queries match link_msg_id with message_msg_id.
        db.execSQL(createTable("message_links",
                "link_id", DBINT_AUTO, "link_msg_id", DBSTRING, "link_jid", DBSTRING, "link_url", DBSTRING,
                "link_image_name", DBSTRING, "link_title", DBSTRING));
        db.execSQL(createTable("message_status",
                "status_msg_id", DBSTRING, "status_jid", DBSTRING, "status_number", DBSTRING, "status_value", DBINT_DEFAULT,
                "status_time", DBBIGINT_DEFAULT));
        db.execSQL(createTable("message_info", "info_msg_id", DBSTRING, "info_has_link", DBINT_DEFAULT));
        // ConversationSizeDao expects one row per size_jid, but only its replace path checks for
        // an existing row.
        db.execSQL(createTable("conversation_size",
                "size_jid", DBSTRING, "size_image", DBBIGINT_DEFAULT, "size_video", DBBIGINT_DEFAULT,
                "size_voice", DBBIGINT_DEFAULT, "size_file", DBBIGINT_DEFAULT));
        // MessageDao.messagesWithLiveDuration selects the messages whose msgId has a row here.
        db.execSQL(createTable("live_duration", "live_msg_id", DBSTRING, "live_start_time", DBBIGINT_DEFAULT));
        db.execSQL(createTable("security_keys", "key_jid", DBSTRING, "key_value", DBSTRING));
        // subscription_status holds the integer status that End2EndSubscriptionDao compares to
        // detect a change.
        db.execSQL(createTable("e2e_subscription", "subscription_jid", DBSTRING, "subscription_status", DBINT_DEFAULT));
        db.execSQL(createTable("virtual_networks",
                "network_id", DBBIGINT, "network_call_name", DBSTRING, "network_label", DBSTRING, "network_token", DBSTRING));
        db.execSQL(createTable("emoji_search", "emoji_code", DBSTRING, "emoji_key", DBSTRING));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far.
    }

    /** "CREATE TABLE name (column type, ...)" from alternating column names and types. */
    private static String createTable(String name, Object... columns) {
        // For example, createTable("settings", "setting_key", DBSTRING, "setting_value", DBSTRING)
        // gives "CREATE TABLE settings (setting_key S, setting_value S)", where S is what
        // toSqlType returns for DBSTRING. Names are appended unquoted.
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(name).append(" (");
        // Arguments are read in pairs, so an odd number of them throws
        // ArrayIndexOutOfBoundsException, and a type slot that is not a DbColumnType throws
        // ClassCastException; either one makes onCreate fail.
        for (int i = 0; i < columns.length; i += 2) {
            if (i > 0) {
                sql.append(", ");
            }
            sql.append(columns[i]).append(' ').append(DbColumnType.Companion.toSqlType((DbColumnType) columns[i + 1]));
        }
        return sql.append(")").toString();
    }
}
