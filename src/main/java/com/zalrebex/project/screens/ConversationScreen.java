/*
 * Builds the whole chat body in code. An outer RelativeLayout holds a background layer placed
 * below the app bar, and inside it a content layer with the message RecyclerView and its overlays.
 * The search bar, progress layers, visualizer, animation and gif panel sit over everything. Other
 * code reaches the pieces through getters and handles taps through the delegate. The click
 * listeners read the delegate when they fire, so it can be set after construction. The input sheet
 * is positioned by the content layer's onViewAdded hook when it is added, and that hook anchors
 * the list above it.
 */
package com.zalrebex.project.screens;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.zalrebex.project.R;
import com.zalrebex.project.bottomPanel.BottomSheet;
import com.zalrebex.project.screens.gifs.GifLinearLayout;
import com.zalrebex.project.utils.UIUtils;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.screens.ChatScreenManager;
import com.zalrebex.zangi.screens.widget.VisualizerView;

/**
 * The chat body: the message list over the conversation background, with the date footer, the
 * scroll-down button, the new-message badge, the removed-from-group bar, the search bar, the
 * member filter list, the gif panel host and the voice visualizer. The input panel (BottomSheet)
 * sits below it and is set from outside.
 */
public class ConversationScreen extends RelativeLayout {

    public interface ConversationScreenDelegate {
        void scrollButtonClick();

        void kickBottomonClick();

        void searchByContactClick();

        void searchByDateClick();

        void contactListViewCreated();

        void infoLinkClick();
    }

    /**
     * Read at click time and null-checked, so taps before it is set do nothing.
     */
    public ConversationScreenDelegate delegate;
    /**
     * Setting this field does not put the sheet in the layout. Placement happens only when a
     * BottomSheet is added as a child of the content layer.
     */
    public BottomSheet bottomSheet;
    public boolean contactIsExist = false;
    public boolean isLoadingMessages = false;

    private final boolean leftHandedMode;
    private final RelativeLayout conversationBackgroundLayout;
    private final RelativeLayout contentLayout;
    private final RecyclerView recyclerView;
    private final LinearLayoutManager linearLayoutManager;
    private final TextView dateFooterView;
    private final ImageView scrollButton;
    private final TextView infoNewMessage;
    private final TextView kickBottomLayout;
    private final LinearLayout searchLayout;
    private final TextView searchByContactLayout;
    private final FrameLayout searchMsgProgressLayout;
    private final RelativeLayout callBackProgressLayout;
    private final ProgressBar callBackProgressBar;
    private final TextView emptyConvInfo;
    private final LinearLayout emptyPersonalConvInfoContainer;
    private final RelativeLayout visualizerBackground;
    private final VisualizerView visualizerView;
    private final LottieAnimationView lottieAnimationView;
    /**
     * Not final: destroyOldContactFilterListView swaps in a new list, so callers must fetch it
     * again through the getter after each swap.
     */
    private ListView contactFilterListView;
    /**
     * Created on the first getGifsLinearLayout call and null until then, which removeGifLayout
     * allows for.
     */
    private GifLinearLayout gifsLinearLayout;
    /**
     * The path last applied by checkUserBackground, used to skip decoding the same file again.
     */
    private String backgroundPath;

    public ConversationScreen(Context context, boolean leftHandedMode, boolean preload) {
        super(context);
        this.leftHandedMode = leftHandedMode;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Under a chat without a background picture of its own, this colour hides the screen below.
        setBackgroundResource(R.color.conversation_background);
        conversationBackgroundLayout = new RelativeLayout(context);
        // The chat stands below the app bar (toolbar and search row) that the chat adds over it.
        LayoutParams backgroundParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The anchor is a sibling added to this layout later. RelativeLayout resolves BELOW at
        // layout time, so the rule takes effect once that view is present.
        backgroundParams.addRule(BELOW, R.id.conversation_appbar_id);
        addView(conversationBackgroundLayout, backgroundParams);

        contentLayout = new RelativeLayout(context) {
            /** The chat's input sheet, added by the chat, stands at the bottom, under the messages. */
            @Override
            public void onViewAdded(View child) {
                super.onViewAdded(child);
                // Any BottomSheet child gets a fresh id and bottom alignment, which replaces its
                // own layout params. The list then stays above it, and the removed-from-group bar
                // aligns to its top. The hook relies on recyclerView and kickBottomLayout being
                // assigned. The constructor adds no sheet, so a sheet arrives only later through
                // getContentLayout. A second sheet points both rules at itself, because addRule
                // overwrites the earlier anchor.
                if (child instanceof BottomSheet) {
                    child.setId(View.generateViewId());
                    LayoutParams sheetParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    sheetParams.addRule(ALIGN_PARENT_BOTTOM);
                    child.setLayoutParams(sheetParams);
                    ((LayoutParams) ConversationScreen.this.recyclerView.getLayoutParams()).addRule(ABOVE, child.getId());
                    ((LayoutParams) ConversationScreen.this.kickBottomLayout.getLayoutParams()).addRule(ALIGN_TOP, child.getId());
                }
            }
        };
        conversationBackgroundLayout.addView(contentLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Host of the contact picker of a new chat or a group call, over the chat's messages.
        LinearLayout fragmentHost = new LinearLayout(context);
        // Added after contentLayout, so whatever it holds draws over the messages. Its fixed
        // resource id lets other code look it up.
        fragmentHost.setId(R.id.conversation_background);
        conversationBackgroundLayout.addView(fragmentHost, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        recyclerView = new RecyclerView(context);
        recyclerView.setId(View.generateViewId());
        linearLayoutManager = new LinearLayoutManager(context);
        // Stacking from the end makes a short chat sit at the bottom, next to the input, and fill
        // upward.
        linearLayoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Full-size at first. The ABOVE rule added when the input sheet arrives makes the list end
        // at the sheet's top.
        contentLayout.addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        dateFooterView = new TextView(context);
        dateFooterView.setGravity(Gravity.CENTER);
        // Hidden until another part of the code shows a date; it is centered at the top of the
        // content layer.
        dateFooterView.setVisibility(View.GONE);
        LayoutParams footerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        footerParams.addRule(CENTER_HORIZONTAL);
        footerParams.addRule(ALIGN_PARENT_TOP);
        contentLayout.addView(dateFooterView, footerParams);

        // The scroll button and the unread badge stand on the side the user's hand is on.
        int side = leftHandedMode ? ALIGN_PARENT_LEFT : ALIGN_PARENT_RIGHT;
        scrollButton = new ImageView(context);
        scrollButton.setId(View.generateViewId());
        scrollButton.setImageResource(R.drawable.ic_voice_download);
        scrollButton.setVisibility(View.GONE);
        scrollButton.setOnClickListener(v -> {
            if (delegate != null) {
                delegate.scrollButtonClick();
            }
        });
        LayoutParams scrollParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        scrollParams.addRule(ALIGN_PARENT_BOTTOM);
        scrollParams.addRule(side);
        contentLayout.addView(scrollButton, scrollParams);

        infoNewMessage = new TextView(context);
        infoNewMessage.setVisibility(View.GONE);
        LayoutParams infoParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // ABOVE needs the scroll button's generated id, which was assigned before this rule, so
        // the badge stacks just over the button.
        infoParams.addRule(ABOVE, scrollButton.getId());
        infoParams.addRule(side);
        contentLayout.addView(infoNewMessage, infoParams);

        kickBottomLayout = new TextView(context);
        kickBottomLayout.setGravity(Gravity.CENTER);
        kickBottomLayout.setText(R.string.you_have_been_removed_from_your_joined_network);
        kickBottomLayout.setVisibility(View.GONE);
        kickBottomLayout.setBackgroundResource(R.color.color_white);
        kickBottomLayout.setOnClickListener(v -> {
            if (delegate != null) {
                delegate.kickBottomonClick();
            }
        });
        LayoutParams kickParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Once the sheet arrives, the bar has both ALIGN_PARENT_BOTTOM and ALIGN_TOP to the sheet.
        // Its top and bottom are then pinned, so it stretches from the sheet's top to the bottom
        // of the content layer.
        kickParams.addRule(ALIGN_PARENT_BOTTOM);
        // It stands in the input sheet's place (from the sheet's top), while the sheet is hidden.
        contentLayout.addView(kickBottomLayout, kickParams);

        searchLayout = new LinearLayout(context);
        searchLayout.setOrientation(LinearLayout.HORIZONTAL);
        searchLayout.setVisibility(View.GONE);
        searchLayout.setBackgroundResource(R.color.color_white);
        // Padding of 12 dp is 36 px on each side at density 3, rounded to the nearest pixel.
        int searchPadding = Math.round(12 * getResources().getDisplayMetrics().density);
        searchLayout.setPadding(searchPadding, searchPadding, searchPadding, searchPadding);
        searchByContactLayout = new TextView(context);
        searchByContactLayout.setText(R.string.search);
        searchByContactLayout.setOnClickListener(v -> {
            if (delegate != null) {
                delegate.searchByContactClick();
            }
        });
        // Width 0 with weight 1 on both texts splits the row in half. Search takes the first half,
        // and jump-to-date sits at the end of the second.
        searchLayout.addView(searchByContactLayout, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        TextView searchByDate = new TextView(context);
        searchByDate.setText(R.string.jump_to_date);
        searchByDate.setTextColor(getResources().getColor(R.color.app_main_color));
        searchByDate.setGravity(Gravity.END);
        searchByDate.setOnClickListener(v -> {
            if (delegate != null) {
                delegate.searchByDateClick();
            }
        });
        searchLayout.addView(searchByDate, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        // It waits behind the chat's toolbar search row (a toolbar's height under the top) and
        // slides down by the toolbar's height, out under it.
        LayoutParams searchParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        searchParams.addRule(ALIGN_PARENT_TOP);
        searchParams.topMargin = UIUtils.getToolbarHeight(context);
        // Added to this outer layout, not the content layer, so the background layer's BELOW rule
        // does not move it.
        addView(searchLayout, searchParams);

        searchMsgProgressLayout = new FrameLayout(context);
        searchMsgProgressLayout.addView(new ProgressBar(context), new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        searchMsgProgressLayout.setVisibility(View.GONE);
        // Hidden at start; when shown, it covers the whole screen with a centered spinner.
        addView(searchMsgProgressLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        callBackProgressLayout = new RelativeLayout(context);
        // Gravity on this RelativeLayout centers the spinner, which has no rules of its own.
        callBackProgressLayout.setGravity(Gravity.CENTER);
        callBackProgressBar = new ProgressBar(context);
        callBackProgressLayout.addView(callBackProgressBar);
        callBackProgressLayout.setVisibility(View.GONE);
        addView(callBackProgressLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        emptyConvInfo = new TextView(context);
        emptyConvInfo.setGravity(Gravity.CENTER);
        emptyConvInfo.setVisibility(View.GONE);
        emptyConvInfo.setOnClickListener(v -> {
            if (delegate != null) {
                delegate.infoLinkClick();
            }
        });
        // One params object serves both empty-chat views, so both center at the same spot, and
        // editing it changes both.
        LayoutParams emptyParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        emptyParams.addRule(CENTER_IN_PARENT);
        contentLayout.addView(emptyConvInfo, emptyParams);

        emptyPersonalConvInfoContainer = new LinearLayout(context);
        emptyPersonalConvInfoContainer.setOrientation(LinearLayout.VERTICAL);
        TextView personal = new TextView(context);
        personal.setText(R.string.personal_messages);
        emptyPersonalConvInfoContainer.addView(personal);
        emptyPersonalConvInfoContainer.setVisibility(View.GONE);
        contentLayout.addView(emptyPersonalConvInfoContainer, emptyParams);

        visualizerBackground = new RelativeLayout(context);
        // Given a null AttributeSet, as for a view built in code.
        visualizerView = new VisualizerView(context, null);
        visualizerBackground.addView(visualizerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        visualizerBackground.setVisibility(View.GONE);
        LayoutParams visualizerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        visualizerParams.addRule(ALIGN_PARENT_BOTTOM);
        addView(visualizerBackground, visualizerParams);

        lottieAnimationView = new LottieAnimationView(context);
        lottieAnimationView.setVisibility(View.GONE);
        LayoutParams lottieParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lottieParams.addRule(CENTER_IN_PARENT);
        addView(lottieAnimationView, lottieParams);

        // Creates the first filter list. The delegate is still null here, so
        // contactListViewCreated fires only for later recreations made after a delegate is set.
        destroyOldContactFilterListView();
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public LinearLayoutManager getLinearLayoutManager() {
        return linearLayoutManager;
    }

    public RelativeLayout getContentLayout() {
        return contentLayout;
    }

    public RelativeLayout getConversationBackgroundLayout() {
        return conversationBackgroundLayout;
    }

    public TextView getDateFooterView() {
        return dateFooterView;
    }

    public ImageView getScrollButton() {
        return scrollButton;
    }

    /**
     * Returns the same view as getScrollButton under a second name.
     */
    public ImageView getMScrollButton() {
        return scrollButton;
    }

    public TextView getInfoNewMessage() {
        return infoNewMessage;
    }

    public TextView getMInfoNewMessage() {
        return infoNewMessage;
    }

    public TextView getMKickBottomLayout() {
        return kickBottomLayout;
    }

    public LinearLayout getSearchLayout() {
        return searchLayout;
    }

    public TextView getSearchByContactLayout() {
        return searchByContactLayout;
    }

    public FrameLayout getSearchMsgProgressLayout() {
        return searchMsgProgressLayout;
    }

    public RelativeLayout getCallBackProgressLayout() {
        return callBackProgressLayout;
    }

    public ProgressBar getCallBackProgressBar() {
        return callBackProgressBar;
    }

    public TextView getEmptyConvInfo() {
        return emptyConvInfo;
    }

    public LinearLayout getEmptyPersonalConvInfoContainer() {
        return emptyPersonalConvInfoContainer;
    }

    public RelativeLayout getVisualizerBackground() {
        return visualizerBackground;
    }

    public VisualizerView getVisualizerView() {
        return visualizerView;
    }

    public LottieAnimationView getLottieAnimationView() {
        return lottieAnimationView;
    }

    public ListView getContactFilterListView() {
        return contactFilterListView;
    }

    public GifLinearLayout getGifsLinearLayout() {
        // Built on first request and added at the bottom of the outer layout; later calls return
        // the same instance.
        if (gifsLinearLayout == null) {
            gifsLinearLayout = new GifLinearLayout(getContext());
            gifsLinearLayout.setVisibility(View.GONE);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.addRule(ALIGN_PARENT_BOTTOM);
            addView(gifsLinearLayout, params);
        }
        return gifsLinearLayout;
    }

    /** Shows or hides the bar that says the user was removed from the group. */
    public void isVisibleKickBottomLayout(boolean visible) {
        kickBottomLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        // The bar stands in the input's place: the input is hidden while it shows, and back once it
        // goes unless hidden otherwise (a chat from the server has none).
        if (bottomSheet != null && (visible || bottomSheet.getVisibility() == View.INVISIBLE)) {
            // With visible=false and the sheet GONE, it stays GONE. Only INVISIBLE, the state this
            // method sets, is turned back to VISIBLE.
            bottomSheet.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        }
    }

    public void hideNotStoredInfo() {
        emptyConvInfo.setVisibility(View.GONE);
        emptyPersonalConvInfoContainer.setVisibility(View.GONE);
    }

    public void showGifLayout() {
        getGifsLinearLayout().setVisibility(View.VISIBLE);
        // bringToFront makes it the last child, so it draws above the search bar, progress layers
        // and animation added in the constructor.
        getGifsLinearLayout().bringToFront();
    }

    public void removeGifLayout() {
        if (gifsLinearLayout != null) {
            // Only hidden, never removed, so the next showGifLayout reuses the same panel.
            gifsLinearLayout.setVisibility(View.GONE);
        }
    }

    /** Replaces the member filter list with a fresh, hidden one over the message list. */
    public void destroyOldContactFilterListView() {
        // The old list is removed along with any adapter or listener set on it. Callers must set
        // these again on the new list, for example from contactListViewCreated.
        if (contactFilterListView != null) {
            contentLayout.removeView(contactFilterListView);
        }
        contactFilterListView = new ListView(getContext());
        contactFilterListView.setVisibility(View.GONE);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_BOTTOM);
        // Added at the end of the content layer's children at this moment, so it draws over the
        // list and every overlay added before it.
        contentLayout.addView(contactFilterListView, params);
        if (delegate != null) {
            delegate.contactListViewCreated();
        }
    }

    /**
     * Puts the conversation's own background behind the list, or the default one when it has none.
     * The bitmap is read again only when the path changed or when forced.
     */
    public void checkUserBackground(Conversation conversation, boolean force) {
        String path = conversation != null ? conversation.getBackgroundPath() : null;
        // Skips only when the call is not forced, the path is unchanged (two nulls count as equal)
        // and a background is already set. So the same path after setBackground(null) still
        // reloads.
        if (!force && TextUtils.equals(path, backgroundPath) && conversationBackgroundLayout.getBackground() != null) {
            return;
        }
        // Remembered before decoding, so a file that fails to decode is not tried again while the
        // fallback background stays set.
        backgroundPath = path;
        // A null or empty path, or a file BitmapFactory cannot decode (decodeFile returns null),
        // falls back to the default.
        Bitmap bitmap = TextUtils.isEmpty(path) ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            bitmap = ChatScreenManager.INSTANCE.getDefaultBackground();
        }
        // Null when even the default is missing, which clears the background.
        conversationBackgroundLayout.setBackground(bitmap != null ? new BitmapDrawable(getResources(), bitmap) : null);
    }

    public boolean isLeftHandedMode() {
        return leftHandedMode;
    }
}
