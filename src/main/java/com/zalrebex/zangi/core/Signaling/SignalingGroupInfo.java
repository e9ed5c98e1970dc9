package com.zalrebex.zangi.core.Signaling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The state of a group as the server reports it with each group event: id, name, owner, members
 * and their roles ("OWNER", "ADMIN", "MEMBER"), and the member permissions (0 = everyone,
 * 1 = admins only).
 */
public class SignalingGroupInfo {

    private String roomUid;
    private String name;
    private String owner;
    private List<String> members = new ArrayList<>();
    private Map<String, String> roles = new HashMap<>();
    private int allAdmins;
    private int memberAddMember;
    private int memberEditName;
    private int memberEditAvatar;

    public SignalingGroupInfo() {
    }

    public SignalingGroupInfo(String roomUid, String name, String owner, List<String> members, Map<String, String> roles) {
        this.roomUid = roomUid;
        this.name = name;
        this.owner = owner;
        if (members != null) {
            this.members = members;
        }
        if (roles != null) {
            this.roles = roles;
        }
    }

    public String getRoomUid() {
        return roomUid;
    }

    public String getName() {
        return name;
    }

    public String getOwner() {
        return owner;
    }

    public List<String> getMembers() {
        return members;
    }

    /** The role of a member, "MEMBER" when the server named none. */
    public String getRole(String member) {
        String role = roles.get(member);
        return role == null ? "MEMBER" : role;
    }

    public int getAllAdmins() {
        return allAdmins;
    }

    public int getMemberAddMember() {
        return memberAddMember;
    }

    public int getMemberEditName() {
        return memberEditName;
    }

    public int getMemberEditAvatar() {
        return memberEditAvatar;
    }
}
