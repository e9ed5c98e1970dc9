package com.zalrebex.zangi.core.managers;

/** A group request whose answer RoomManager hands to the open room screens. */
public enum GroupCommand {
    create,
    addMember,
    kick,
    leave,
    changeName,
    changeAvatar,
    changeRole,
    changeRoleAll
}
