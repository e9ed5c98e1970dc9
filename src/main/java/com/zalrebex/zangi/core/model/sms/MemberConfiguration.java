/*
 * Holds one group's permission settings as plain mutable fields with no checks: each setter
 * replaces a value and each getter returns it, so any field can end up holding null.
 */
package com.zalrebex.zangi.core.model.sms;

/** A group's member permissions, kept per conversation jid. */
public class MemberConfiguration {

    private String conversationId;
    private AdminState adminState = AdminState.NOT_ALL_ADMIN;
    /**
     * Until set, every member may add members, rename and change the photo, and adminState starts
     * at NOT_ALL_ADMIN; these defaults hold for any object not filled from stored or received
     * settings.
     */
    private MemberConfigeState addMember = MemberConfigeState.ALL_MEMBERS;
    private MemberConfigeState editName = MemberConfigeState.ALL_MEMBERS;
    private MemberConfigeState editPhoto = MemberConfigeState.ALL_MEMBERS;

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public AdminState getAdminState() {
        return adminState;
    }

    public void setAdminState(AdminState adminState) {
        this.adminState = adminState;
    }

    public MemberConfigeState getAddMember() {
        return addMember;
    }

    public void setAddMember(MemberConfigeState addMember) {
        this.addMember = addMember;
    }

    public MemberConfigeState getEditName() {
        return editName;
    }

    public void setEditName(MemberConfigeState editName) {
        this.editName = editName;
    }

    public MemberConfigeState getEditPhoto() {
        return editPhoto;
    }

    public void setEditPhoto(MemberConfigeState editPhoto) {
        this.editPhoto = editPhoto;
    }
}
