package com.zalrebex.zangi.core.model.sticker;

/** One sticker, as the StickerService contract names it; no code reads members of it. */
public class Sticker {
}
