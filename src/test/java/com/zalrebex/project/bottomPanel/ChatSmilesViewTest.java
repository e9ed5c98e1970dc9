package com.zalrebex.project.bottomPanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.zangi.core.model.sms.Giphy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatSmilesViewTest {

    private final List<String> selected = new ArrayList<>();

    private final ChatSmilesView.ChatSmilesViewDelegate delegate = new ChatSmilesView.ChatSmilesViewDelegate() {
        public void onEmojiSelected(String symbol) { selected.add(symbol); }
        public void onSmileItemClick(SpannableStringBuilder smiley) { }
        public void onDeleteSmileClick() { }
        public void deleteClick() { }
        public void onClearEmojiRecent() { }
        public void onStickerClick(String name) { }
        public void sendGif(Giphy giphy) { }
        public void onGifLongPress(Giphy giphy) { }
        public void stateClick() { }
        public void openKeyPad(View view) { }
        public int getCurrentWidth() { return 1080; }
        public int getBottomPadding() { return 0; }
    };

    @Test
    public void tappedEmojiGoesToTheInputAndToTheRecents() {
        ChatSmilesView view = new ChatSmilesView(RuntimeEnvironment.getApplication(), 600, 1080, BottomBar.BottomBarState.SMILE, delegate);
        ChatSmilesView.EmojiView emoji = view.getEmojiView();
        emoji.clearRecentEmoji();
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 600);
        ViewGroup grid = (ViewGroup) emoji.getChildAt(1);
        grid.getChildAt(1).performClick();
        grid.getChildAt(0).performClick();

        assertEquals(2, selected.size());
        // The last one used comes first.
        assertEquals(selected.get(1), emoji.loadRecent().get(0));
        assertEquals(selected.get(0), emoji.loadRecent().get(1));

        emoji.clearRecentEmoji();
        assertTrue(emoji.loadRecent().isEmpty());
    }
}
