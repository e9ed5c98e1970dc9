/*
 * Builds the chat's photo and video picker: a content frame that holds the tabs fragment above a
 * send bar that shows only while something is picked. The tabs call back through GalleryHost; each
 * picked video is added to selectedVideos and at once given a transfer in GalleryTransferManager,
 * and photo transfers live in that same manager. Sending walks the manager's transfers, stamps
 * each with the open conversation's jid and sends it, then empties both stores. A static weak
 * reference lets finishInstance close the open picker without keeping it alive.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.upcosystems.upco.R;
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.screens.ChatScreenManager;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.screens.sms.gallery.interfaces.GalleryHost;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The photo and video picker of a chat: photo and video tabs (GalleryTabsFragment) and a send bar.
 * Picked photos and videos become transfers of the open conversation and are sent together.
 */
public class ZangiFileGalleryActivity extends AppModeNotifierActivity implements GalleryHost {

    /**
     * Weak, so the static field never keeps a finished activity in memory; onDestroy clears it
     * only when it still points at this activity.
     */
    private static WeakReference<ZangiFileGalleryActivity> instance;

    /**
     * Videos the user ticked, in pick order; removeSelectedVideo matches them by videoId.
     */
    private final List<VideoEntry> selectedVideos = new ArrayList<>();
    /**
     * Null until onCreate builds it, which is why every method that touches it checks for null
     * first.
     */
    private TextView sendBar;

    /** Closes the picker if it is open (the chat it belongs to has gone). */
    public static void finishInstance() {
        ZangiFileGalleryActivity activity = instance == null ? null : instance.get();
        if (activity != null) {
            activity.finish();
        }
        instance = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = new WeakReference<>(this);
        // Registers this screen with the chat screen manager as well.
        ChatScreenManager.INSTANCE.setGalleryActivityRef(new WeakReference<>(this));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout content = new FrameLayout(this);
        content.setId(View.generateViewId());
        // Height 0 with weight 1 makes the content frame take all height the send bar leaves.
        root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        sendBar = new TextView(this);
        sendBar.setGravity(Gravity.CENTER);
        sendBar.setTextColor(Color.WHITE);
        sendBar.setBackgroundColor(ContextCompat.getColor(this, R.color.app_main_color));
        sendBar.setText(R.string.send_message);
        sendBar.setOnClickListener(v -> sendSelected());
        // The bar is 52 dp tall; at density 2.0 that is (int) (52 * 2.0) = 104 px.
        root.addView(sendBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (52 * getResources().getDisplayMetrics().density)));
        setContentView(root);
        // On recreation the fragment manager restores the tabs fragment itself, so adding it here
        // again would stack a second one.
        if (savedInstanceState == null) {
            GalleryTabsFragment tabs = new GalleryTabsFragment();
            tabs.setHost(this);
            getSupportFragmentManager().beginTransaction().add(content.getId(), tabs).commit();
        }
        // Starts hidden, since nothing is picked yet.
        updateSendBar();
    }

    private String conversationJid() {
        Conversation c = ChatScreenManager.INSTANCE.getCurrentConversation();
        // With no open conversation the jid is the empty string.
        return c == null ? "" : c.getConversationJid();
    }

    /** Sends every picked photo and video to the open conversation and closes the picker. */
    void sendSelected() {
        String jid = conversationJid();
        // Loops over a copy, so the loop is unaffected if the manager's list changes while
        // sending.
        List<ImageVideoTransferModel> transfers = new ArrayList<>(GalleryTransferManager.INSTANCE.getAllTransfers());
        for (ImageVideoTransferModel transfer : transfers) {
            transfer.setConversationId(jid);
            transfer.createMessageToDBAndSendFile();
        }
        GalleryTransferManager.INSTANCE.clearAll();
        selectedVideos.clear();
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void updateSendBar() {
        if (sendBar != null) {
            // Photos appear only as transfers, so both stores are checked: one picked photo and no
            // videos still shows the bar.
            boolean any = !selectedVideos.isEmpty() || !GalleryTransferManager.INSTANCE.getAllTransfers().isEmpty();
            sendBar.setVisibility(any ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setActionBarTitle(int titleRes) {
        setTitle(titleRes);
    }

    @Override
    public void setBottomSelectionViewVisibility(boolean visible) {
        if (sendBar != null) {
            sendBar.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (visible) {
                // Showing re-checks the selection, so the bar stays hidden when nothing is picked.
                updateSendBar();
            }
        }
    }

    @Override
    public List<VideoEntry> getSelectedVideos() {
        return selectedVideos;
    }

    @Override
    public void addSelectedVideo(VideoEntry entry) {
        selectedVideos.add(entry);
        // The transfer starts at pick time with the current jid; sendSelected sets the jid again
        // before sending.
        GalleryTransferManager.INSTANCE.startTransfer(entry, conversationJid());
        updateSendBar();
    }

    @Override
    public void removeSelectedVideo(VideoEntry entry) {
        // Walking backwards keeps the indices not yet visited valid while removing; every entry
        // with the same videoId goes.
        for (int i = selectedVideos.size() - 1; i >= 0; i--) {
            if (selectedVideos.get(i).videoId == entry.videoId) {
                selectedVideos.remove(i);
            }
        }
        GalleryTransferManager.INSTANCE.removeTransferForObject(entry);
        updateSendBar();
    }

    @Override
    protected void onDestroy() {
        if (instance != null && instance.get() == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
