package com.zalrebex.zangi.screens.utils;

import android.content.Context;
import android.widget.ImageView;

import com.zalrebex.zangi.core.model.sms.ZangiMessage;

/** Shows the sticker of a sticker message (its msgInfo names the sticker) as a still image. */
public class AnimatedStickerLoader extends StickerLoader {

    public AnimatedStickerLoader(Context context) {
        super(context);
    }

    public void loadSticker(ZangiMessage message, ImageView view, int placeholder) {
        loadSticker(message.getMsgInfo(), view, placeholder);
    }
}
