/*
 * Fills a toolbar built in code with an avatar and two single-line texts, and keeps the status
 * line in step with both the reported status and the connection state. setOnlineStatus turns a
 * status into text and remembers it in statusText. The exception is TYPING, which only overwrites
 * the line on screen. connectionStatusChanged shows a waiting message while offline and returns to
 * statusText when connected. Taps on the content reach the delegate through a weak reference, so a
 * delegate that has been collected gets no call.
 */
package com.zalrebex.project.screens;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.zalrebex.project.R;
import com.zalrebex.zangi.core.model.sms.Conversation;

import java.lang.ref.WeakReference;

/**
 * The chat toolbar: contact or group avatar, the conversation name and a status line (online, last
 * seen, typing, group members, or a hint to tap for info). A tap on it reaches the delegate.
 */
public class ConversationTitleView extends Toolbar {

    public interface ConversationToolBarDelegate {
        void onToolBarLayoutClick();
    }

    public enum OnlineStatusEnum {
        GROUP, TAB_FOR_INFO, PREV, SYSTEM_MESSAGE, LAST_VISIT, ONLINE, TYPING
    }

    // The app has no string resources for these status lines.
    static final String ONLINE_TEXT = "online";
    static final String TYPING_TEXT = "typing…";
    static final String LAST_VISIT_TEXT = "last seen ";
    static final String TAB_FOR_INFO_TEXT = "tap here for contact info";

    private final ImageView avatarView;
    private final TextView titleView;
    private final TextView subtitleView;
    private WeakReference<ConversationToolBarDelegate> delegate;
    private boolean changeWithAnimation = true;
    private boolean showContactAvatar = true;
    private boolean connected = true;
    // The status shown before typing started; PREV brings it back.
    private String statusText = "";

    public ConversationTitleView(Context context, boolean preload) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        avatarView = new ImageView(context);
        avatarView.setImageResource(R.drawable.default_contact_avatar);
        // A 40 dp square is 120 px at density 3; the cast truncates any fraction.
        int size = (int) (40 * context.getResources().getDisplayMetrics().density);
        layout.addView(avatarView, new LinearLayout.LayoutParams(size, size));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(context);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextColor(context.getResources().getColor(R.color.color_white));
        subtitleView = new TextView(context);
        subtitleView.setSingleLine(true);
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        subtitleView.setTextColor(context.getResources().getColor(R.color.color_white));
        texts.addView(titleView);
        texts.addView(subtitleView);
        layout.addView(texts);
        addView(layout, new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT));
        layout.setOnClickListener(v -> {
            ConversationToolBarDelegate d = delegate != null ? delegate.get() : null;
            if (d != null) {
                d.onToolBarLayoutClick();
            }
        });
    }

    public void setDelegate(WeakReference<ConversationToolBarDelegate> delegate) {
        this.delegate = delegate;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public String getConversationTitle() {
        return titleView.getText().toString();
    }

    public void setConversationTitle(String title) {
        titleView.setText(title);
    }

    public String getStatusText() {
        return subtitleView.getText().toString();
    }

    public void setOnlineStatus(OnlineStatusEnum status, Object statusObject) {
        setOnlineStatus(status, statusObject, null);
    }

    /**
     * GROUP and LAST_VISIT show the text they are given (members list, friendly date); TYPING
     * shows the typing line until PREV puts the earlier status back. While the connection is down
     * the line says the app waits for the network, and the status is kept for later.
     */
    public void setOnlineStatus(OnlineStatusEnum status, Object statusObject, Object typingObject) {
        String text;
        switch (status) {
            case GROUP:
                // Uses the object's toString. Null gives an empty line, which showStatus hides.
                text = statusObject != null ? statusObject.toString() : "";
                break;
            case LAST_VISIT:
                // "yesterday" gives "last seen yesterday", and null gives "last seen " with a
                // trailing space.
                text = LAST_VISIT_TEXT + (statusObject != null ? statusObject.toString() : "");
                break;
            case ONLINE:
                text = ONLINE_TEXT;
                break;
            case TAB_FOR_INFO:
                text = TAB_FOR_INFO_TEXT;
                break;
            case SYSTEM_MESSAGE:
                text = "";
                break;
            case TYPING:
                // TYPING leaves statusText untouched and skips the fade, so PREV restores what was
                // shown before. While offline it does nothing at all.
                if (connected) {
                    subtitleView.setText(TYPING_TEXT);
                    subtitleView.setVisibility(View.VISIBLE);
                }
                return;
            case PREV:
            default:
                // Re-shows the remembered status, for example "online" after typing ends.
                text = statusText;
                break;
        }
        // Stored even while offline, so reconnecting shows the latest status rather than the one
        // from before the drop.
        statusText = text;
        if (connected) {
            showStatus(text);
        }
    }

    private void showStatus(String text) {
        subtitleView.setText(text);
        // An empty text hides the line entirely, so SYSTEM_MESSAGE collapses the subtitle.
        subtitleView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        if (changeWithAnimation) {
            // Fades in from transparent over 200 ms on each change; cancelAnimation snaps it to
            // opaque.
            subtitleView.setAlpha(0f);
            subtitleView.animate().alpha(1f).setDuration(200);
        }
    }

    public void connectionStatusChanged(boolean isConnected) {
        connected = isConnected;
        if (isConnected) {
            showStatus(statusText);
        } else {
            // The waiting text is shown but not stored, so statusText survives the outage.
            showStatus(getContext().getString(R.string.waiting_network));
        }
    }

    public void setChangeWithAnimation(boolean changeWithAnimation) {
        this.changeWithAnimation = changeWithAnimation;
    }

    public void cancelAnimation() {
        subtitleView.animate().cancel();
        subtitleView.setAlpha(1f);
    }

    public void configureAvatar(Conversation conversation) {
        avatarView.setImageResource(R.drawable.default_contact_avatar);
        // Resets to the default drawable every time. It is hidden when avatars are turned off or
        // there is no conversation.
        avatarView.setVisibility(showContactAvatar && conversation != null ? View.VISIBLE : View.GONE);
    }

    public void setShowOrHideContactAvatar(boolean show) {
        showContactAvatar = show;
        // Takes effect at once, whereas configureAvatar also needs a non-null conversation to show
        // the avatar.
        avatarView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void hide() {
        // Fades out over 150 ms, then becomes GONE with alpha back at 1, so a later
        // setVisibility(VISIBLE) shows it opaque without another fade.
        animate().alpha(0f).setDuration(150).withEndAction(() -> {
            setVisibility(View.GONE);
            setAlpha(1f);
        });
    }
}
