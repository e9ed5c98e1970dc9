/*
 * Holds one mute record and converts it to and from a database row. The Cursor constructor reads
 * the mute columns, and toContentValues writes them back, storing the enum by its code. create
 * builds a record from a mute type and start time, taking muteDelta from durationOf, and
 * createForConversation adds a conversation's id after checking its jid. The mute ends at muteTime
 * plus muteDelta.
 */
package com.zalrebex.zangi.core.mute;

import android.content.ContentValues;
import android.database.Cursor;

import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.utils.CoreUtils;
import com.zalrebex.zangi.core.utils.PhoneUtils;

import java.io.Serializable;

public class MuteSetting implements Serializable {

    public static final String TAG = MuteSetting.class.getSimpleName();

    private long znumId;
    private long convId;
    private String itemStrId;
    /**
     * Defaults to NOT_MUTED, so a newly built setting reads as unmuted.
     */
    private MuteType muteType = MuteType.NOT_MUTED;
    /**
     * Start of the mute; muteDelta is its length in milliseconds, or -1 for forever, as durationOf
     * defines.
     */
    private long muteTime;
    private long muteDelta;

    public MuteSetting() {
    }

    public void setItemStrId(String itemStrId) {
        this.itemStrId = itemStrId;
    }

    public String getItemStrId() {
        return itemStrId;
    }

    public void setMuteDelta(long muteDelta) {
        this.muteDelta = muteDelta;
    }

    public long getMuteDelta() {
        return muteDelta;
    }

    public void setZnumId(long znumId) {
        this.znumId = znumId;
    }

    /**
     * Example: a 15-minute mute started at T has delta 900000, so it ends at T + 900000. For
     * MUTED_FOREVER the delta is -1, so this returns T - 1, and this value alone does not mark an
     * unending mute.
     */
    public long getMuteEnd() {
        return muteTime + muteDelta;
    }

    public long getZnumId() {
        return znumId;
    }

    /**
     * Depends on NOT_MUTED being the first constant, so any later ordinal, including every timed
     * type, counts as muted.
     */
    public Boolean isMuted() {
        return muteType.ordinal() > 0;
    }

    // Mute length in milliseconds; -1 means the mute has no end.
    public static long durationOf(MuteType muteType) {
        // Each case multiplies ints before widening to long; the largest, 24*60*60*1000 =
        // 86400000, still fits in an int. A null type throws NullPointerException at the switch.
        switch (muteType) {
            case NOT_MUTED:
                return 0L;
            case MUTED_15_MIN:
                return 15 * 60 * 1000;
            case MUTED_60_MIN:
                return 60 * 60 * 1000;
            case MUTED_8_HRS:
                return 8 * 60 * 60 * 1000;
            case MUTED_24_HRS:
                return 24 * 60 * 60 * 1000;
            case MUTED_FOREVER:
                return -1;
        }

        // Every current constant has a case above, so this is reached only if a constant is added
        // without a case; it then returns 0, like NOT_MUTED.
        return 0L;
    }

    // The database row id is not kept.
    public void setMuteId(long muteId){
    }

    public long getConvId() {
        return convId;
    }

    public MuteType getMuteType() {
        return muteType;
    }

    public void setMuteTime(long muteTime) {
        this.muteTime = muteTime;
    }

    public long getMuteTime() {
        return muteTime;
    }

    /**
     * Reads the row the cursor is positioned on. Each column index is found by name before its
     * value is read, and the mute_id value is passed to setMuteId, which does not store it.
     */
    public MuteSetting(Cursor cursor) {
        int colIdIx = cursor.getColumnIndex("mute_id");
        int colStrIdIx = cursor.getColumnIndex("mute_item_strid");
        int colConvIdIx = cursor.getColumnIndex("mute_item_convid");
        int colZnumIdIx = cursor.getColumnIndex("mute_item_znumid");
        int colMuteTypeIx = cursor.getColumnIndex("mute_type");
        int colMuteTimeIx = cursor.getColumnIndex("mute_time");
        int colMuteDeltaIx = cursor.getColumnIndex("mute_delta");

        setMuteId(cursor.getLong(colIdIx));
        setItemStrId(cursor.getString(colStrIdIx));
        setConvId(cursor.getLong(colConvIdIx));
        setZnumId(cursor.getLong(colZnumIdIx));
        // Turns the stored int back into a MuteType with fromCode, the inverse of the getCode call
        // in toContentValues.
        setMuteType(MuteType.fromCode(cursor.getInt(colMuteTypeIx)));
        setMuteTime(cursor.getLong(colMuteTimeIx));
        setMuteDelta(cursor.getLong(colMuteDeltaIx));
    }

    public void setConvId(long convId) {
        this.convId = convId;
    }

    public void setMuteType(MuteType muteType) {
        this.muteType = muteType;
    }

    /**
     * Writes every column the Cursor constructor reads except mute_id.
     */
    public static ContentValues toContentValues(MuteSetting setting) {
        ContentValues cv = new ContentValues();
        cv.put("mute_item_strid", setting.getItemStrId());
        cv.put("mute_item_convid", setting.getConvId());
        cv.put("mute_item_znumid", setting.getZnumId());
        cv.put("mute_type", setting.getMuteType().getCode());
        cv.put("mute_time", setting.getMuteTime());
        cv.put("mute_delta", setting.getMuteDelta());
        return cv;
    }

    /**
     * Assigns the fields directly. Example: MUTED_60_MIN at time T gives muteDelta 3600000 and an
     * end of T + 3600000. znumId and convId stay 0.
     */
    public static MuteSetting create(String itemStrId, MuteType muteType, long muteTime) {
        MuteSetting setting = new MuteSetting();
        setting.muteType = muteType;
        setting.itemStrId = itemStrId;
        setting.muteTime = muteTime;
        setting.muteDelta = MuteSetting.durationOf(muteType);
        return setting;
    }

    /**
     * Returns null instead of a setting when the conversation is null, its jid is empty, or
     * stripping the prefix symbols yields null, so callers must handle null.
     */
    public static MuteSetting createForConversation(Conversation conv, MuteType muteType, long muteTime) {
        if(conv == null) {
            return null;
        }

        if(CoreUtils.isEmptyString(conv.getConversationJid())) {
            return null;
        }

        // The stored item id is the jid with its prefix symbols stripped, not the raw jid.
        String strId = PhoneUtils.stripPrefixSymbols(conv.getConversationJid());
        if(strId == null) {
            return null;
        }

        MuteSetting setting = MuteSetting.create(strId, muteType, muteTime);
        // Unlike create, this factory also fills convId from the conversation.
        setting.convId = conv.getConversationFildId();
        return setting;
    }

    /**
     * The codes match the declaration order 0 to 5, and fromCode relies on this by using the code
     * as an index into VALUES.
     */
    public enum MuteType implements Serializable {
        NOT_MUTED(0),
        MUTED_15_MIN(1),
        MUTED_60_MIN(2),
        MUTED_8_HRS(3),
        MUTED_24_HRS(4),
        MUTED_FOREVER(5);
        private final int code;
        /**
         * values() returns a new array on each call, so keeping one copy here saves that work on
         * every lookup.
         */
        private static MuteType[] VALUES = values();

        /**
         * Example: code 3 gives MUTED_8_HRS. A code outside 0 to 5 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static MuteType fromCode(int code) {
            return VALUES[code];
        }

        MuteType(final int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }


}
