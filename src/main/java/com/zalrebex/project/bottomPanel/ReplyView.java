/*
 * Builds in code a row of a reply icon, a hidden thumbnail, a column of sender title over a
 * one-line preview, and a cancel icon. The message type and fallback image path are fixed at
 * construction; configureView then fills the title, preview and thumbnail from one message. The
 * cancel icon forwards clicks to the delegate. isOnlyEmoji also serves EditView, so both bars
 * judge emoji-only text the same way.
 */
package com.zalrebex.project.bottomPanel;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.upcosystems.upco.R;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.ContactSyncManager;

import java.io.File;

/**
 * Bar above the input that shows the message being replied to: the sender, a one-line preview or a
 * thumbnail, and a cancel button.
 */
public class ReplyView extends LinearLayout {

    public interface ReplyViewDelegate {
        void replyCancelButtonClick();
    }

    /**
     * The preview kind follows this type, not the type of the message passed to configureView.
     */
    private final MessageType messageType;
    private final String imageUrl;
    private final TextView titleView;
    private final TextView textView;
    private final ImageView thumbView;
    private ReplyViewDelegate delegate;
    private boolean isEmojy;

    public ReplyView(Context context, MessageType messageType, String imageUrl) {
        super(context);
        this.messageType = messageType;
        this.imageUrl = imageUrl;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.WHITE);
        int pad = dp(8);
        setPadding(pad, 0, pad, 0);

        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.ic_action_reply);
        addView(icon, new LayoutParams(dp(24), dp(24)));

        thumbView = new ImageView(context);
        thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Hidden until showThumb finds a file on disk.
        thumbView.setVisibility(GONE);
        LayoutParams thumbParams = new LayoutParams(dp(36), dp(36));
        thumbParams.leftMargin = pad;
        addView(thumbView, thumbParams);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        titleView = new TextView(context);
        titleView.setTextColor(ContextCompat.getColor(context, R.color.app_main_color));
        titleView.setSingleLine(true);
        textView = new TextView(context);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(titleView);
        texts.addView(textView);
        LayoutParams textParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        textParams.leftMargin = pad;
        addView(texts, textParams);

        ImageView cancel = new ImageView(context);
        cancel.setImageResource(R.drawable.ic_cancel_icon);
        // The delegate is read at click time, so setDelegate may come after construction; with
        // none set, the click does nothing.
        cancel.setOnClickListener(v -> {
            if (delegate != null) {
                delegate.replyCancelButtonClick();
            }
        });
        addView(cancel, new LayoutParams(dp(32), dp(32)));
    }

    public void setDelegate(ReplyViewDelegate delegate) {
        this.delegate = delegate;
    }

    /** True when the preview is an emoji-only text, which needs the taller bar. */
    public boolean isEmojy() {
        return isEmojy;
    }

    public void configureView(ZangiMessage message, CharSequence text) {
        // An incoming message's sender by the name of the contact its number belongs to, as the chats list names them.
        Contact contact = message.isIncoming() ? ContactSyncManager.INSTANCE.findContactByNumber(message.getFrom()) : null;
        // There are three cases. An incoming message from a known contact shows the contact's
        // name, an incoming one from an unknown number shows the raw sender, and the user's own
        // message shows the reply label.
        String from = contact != null ? contact.getName() : message.isIncoming() ? message.getFrom() : getContext().getString(R.string.reply);
        titleView.setText(from);
        CharSequence preview = text;
        if (messageType == MessageType.image || messageType == MessageType.video) {
            // The message's own thumbnail path comes first; imageUrl is used as a local file path
            // only when the message has none.
            showThumb(message.getThumbPath() != null ? message.getThumbPath() : imageUrl);
            preview = getContext().getString(messageType == MessageType.image ? R.string.send_image_message : R.string.send_video_message);
        } else if (messageType == MessageType.voice) {
            preview = getContext().getString(R.string.send_audio_message);
        } else if (messageType == MessageType.file) {
            preview = message.getFileName();
        }
        // A null or empty preview, such as a file message without a file name, counts as not
        // emoji.
        isEmojy = preview != null && preview.length() > 0 && isOnlyEmoji(preview.toString());
        textView.setText(preview);
    }

    private void showThumb(String path) {
        // A missing path or file leaves the thumbnail as it was.
        if (path == null || !new File(path).exists()) {
            return;
        }
        thumbView.setImageBitmap(BitmapFactory.decodeFile(path));
        thumbView.setVisibility(VISIBLE);
    }

    static boolean isOnlyEmoji(String s) {
        String trimmed = s.trim();
        if (trimmed.isEmpty()) {
            return false;
        }
        // Walks by code point, so a supplementary character such as an emoji is one step of two
        // chars. Besides symbols (OTHER_SYMBOL or lone surrogates), it accepts the zero-width
        // joiner, the variation selectors U+FE00 to U+FE0F, the skin-tone modifiers U+1F3FB to
        // U+1F3FF and whitespace. Example: "👍🏽 👍" gives true, "ok 👍" gives false at 'o', and "  "
        // gives false after trimming.
        for (int i = 0; i < trimmed.length(); ) {
            int cp = trimmed.codePointAt(i);
            int type = Character.getType(cp);
            boolean emoji = type == Character.OTHER_SYMBOL || type == Character.SURROGATE
                    || cp == 0x200D || (cp >= 0xFE00 && cp <= 0xFE0F) || (cp >= 0x1F3FB && cp <= 0x1F3FF) || Character.isWhitespace(cp);
            if (!emoji) {
                return false;
            }
            i += Character.charCount(cp);
        }
        return true;
    }

    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density);
    }
}
