package com.zalrebex.project.bottomPanel

/** A group member tagged in a chat message: the member's full number and the name shown. */
class GroupMemberTagModel(val fullNumber: String?, val name: String?)
