package com.zalrebex.zangi.core.model.sticker;

/** A pack of stickers, as the StickerService contract names it; no code reads members of it. */
public class StickerPack {
}
