/*
 * Collects a group id, an optional title and member jids, and writes them as one JSON object with
 * Gson's JsonObject; members is a live list that callers fill through getMembers.
 */
package com.zalrebex.zangi.core.model.sms;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** A group command's body: the group id and, where the command needs them, its name and members. */
public class ZangiGroupChatJson {

    private String roomUid;
    private String title;
    private final List<String> members = new ArrayList<>();

    public void setRoomUid(String roomUid) {
        this.roomUid = roomUid;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<String> getMembers() {
        return members;
    }

    public String toJsonString() {
        return toJsonString(this);
    }

    public static String toJsonString(ZangiGroupChatJson json) {
        JsonObject o = new JsonObject();
        // Example: roomUid "g1", no title and members [a, b] give {"to":"g1","members":["a","b"]};
        // name and members are left out when null or empty.
        o.addProperty("to", json.roomUid);
        if (json.title != null) {
            o.addProperty("name", json.title);
        }
        if (!json.members.isEmpty()) {
            JsonArray array = new JsonArray();
            for (String member : json.members) {
                array.add(member);
            }
            o.add("members", array);
        }
        return o.toString();
    }
}
