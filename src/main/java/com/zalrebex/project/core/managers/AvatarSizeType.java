package com.zalrebex.project.core.managers;

/** Avatar sizes of the app's lists and screens. */
public enum AvatarSizeType {
    SMALL,
    MEDIUM,
    BIG
}
