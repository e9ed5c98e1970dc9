package com.zalrebex.zangi.core.services.impl;

/** The sticker cache as the StickerService contract names it: only its item type is used. */
public final class StickerCacheImpl {

    private StickerCacheImpl() {
    }

    /** One cached sticker; no code reads members of it. */
    public static class StickerItem {
    }
}
