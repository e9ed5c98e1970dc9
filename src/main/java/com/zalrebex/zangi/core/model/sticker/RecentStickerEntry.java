package com.zalrebex.zangi.core.model.sticker;

/** A sticker in the recently used list, as the StickerService contract names it; no code reads members of it. */
public class RecentStickerEntry {
}
