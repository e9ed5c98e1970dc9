package com.zalrebex.project.core.model.http;

import java.util.ArrayList;
import java.util.List;

/** The sticker market list as the server gives it. */
public class StickersServiceResultItem {
    public List<StickerListItem> items = new ArrayList<>();
}
