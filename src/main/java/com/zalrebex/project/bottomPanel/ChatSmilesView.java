/*
 * Stacks five pages in one FrameLayout above a 44 dp BottomBar: emoji with a recent row, an emoji
 * search, a sticker grid, a text shown when there are no stickers, and a GIF list.
 * updateViewsVisibility shows the page for a tab and reloads the stickers or GIFs it needs. The
 * bar only reports tab taps and delete to this view, which forwards them to the delegate. Emoji
 * taps first update a recent list, saved in the configuration service as space-separated text, and
 * then go to the delegate. Stickers go out as "bucketId*picName" strings and GIFs as Giphy
 * objects.
 */
package com.zalrebex.project.bottomPanel;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.upcosystems.upco.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.project.core.model.sticker.Bucket;
import com.zalrebex.project.core.model.sticker.BucketImage;
import com.zalrebex.project.core.services.ZangiStickerService;
import com.zalrebex.project.core.services.impl.ZangiStickerServiceImpl;
import com.zalrebex.zangi.core.model.sms.Giphy;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The panel that takes the keyboard's place under the chat input: emoji (with recents and a
 * search), the stickers of the packs added from the market and the GIFs kept on the device. The
 * {@link BottomBar} at its bottom switches between them; each choice goes to the delegate (the
 * input panel).
 */
public class ChatSmilesView extends FrameLayout implements BottomBar.Listener,
        ChatSmileViewBottomAdapterGifItem.ChatSmileViewBottomAdapterGifItemDelegate {

    /**
     * Implemented by the input panel; besides the chosen items it receives tab taps and the search
     * field's tap.
     */
    public interface ChatSmilesViewDelegate {
        void onEmojiSelected(String symbol);

        void onSmileItemClick(SpannableStringBuilder smiley);

        void onDeleteSmileClick();

        void deleteClick();

        void onClearEmojiRecent();

        void onStickerClick(String name);

        void sendGif(Giphy giphy);

        void onGifLongPress(Giphy giphy);

        void stateClick();

        void openKeyPad(View view);

        int getCurrentWidth();

        int getBottomPadding();
    }

    private final ChatSmilesViewDelegate delegate;
    private final BottomBar bottomBar;
    private final EmojiView emojiView;
    private final ChatSmileViewBottomAdapterGifItem gifView;
    private final TextView stickerView;
    private final RecyclerView stickerGrid;
    private final LinearLayout searchView;
    private final EmojiAdapter searchAdapter;
    private int keyboardHeight;
    /**
     * Screen width in pixels that the grid column counts are derived from; recreateView replaces
     * it.
     */
    private int deviceWidth;
    private int bottomPadding;

    public ChatSmilesView(Context context, int keyboardHeight, int deviceWidth, BottomBar.BottomBarState state, ChatSmilesViewDelegate delegate) {
        super(context);
        this.delegate = delegate;
        this.keyboardHeight = keyboardHeight;
        this.deviceWidth = deviceWidth;
        setBackgroundColor(Color.WHITE);

        emojiView = new EmojiView(context);
        addView(emojiView, pageParams());

        gifView = new ChatSmileViewBottomAdapterGifItem(context);
        gifView.setDelegate(this);
        addView(gifView, pageParams());

        stickerView = new TextView(context);
        stickerView.setGravity(Gravity.CENTER);
        stickerView.setText(R.string.stickers_store_text);
        addView(stickerView, pageParams());
        stickerGrid = new RecyclerView(context);
        // One sticker column per 80 dp, with a minimum of one: 1080 px at density 3 gives 1080/240
        // = 4 columns.
        stickerGrid.setLayoutManager(new GridLayoutManager(context, Math.max(1, deviceWidth / dp(80))));
        addView(stickerGrid, pageParams());

        searchView = new LinearLayout(context);
        searchView.setOrientation(LinearLayout.VERTICAL);
        EditText searchInput = new EditText(context);
        searchInput.setSingleLine(true);
        // The search field's tap is passed on, so the delegate can bring up the keyboard.
        searchInput.setOnClickListener(v -> delegate.openKeyPad(v));
        // The search grid starts with every emoji, since an empty query returns the full list.
        searchAdapter = new EmojiAdapter(EmojiView.ALL);
        RecyclerView searchResults = new RecyclerView(context);
        searchResults.setLayoutManager(new GridLayoutManager(context, columns()));
        searchResults.setAdapter(searchAdapter);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters again on every change of the text and replaces the adapter's list.
                searchAdapter.setItems(EmojiView.search(s.toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchView.addView(searchInput, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        searchView.addView(searchResults, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addView(searchView, pageParams());

        bottomBar = new BottomBar(context, state);
        bottomBar.setListener(this);
        // The bar is 44 dp and bottom-aligned. Every page has a matching 44 dp bottom margin from
        // pageParams, so the pages end above the bar.
        addView(bottomBar, new LayoutParams(LayoutParams.MATCH_PARENT, dp(44), Gravity.BOTTOM));
        // Shows the page for the start state, which BottomBar has already turned from null into
        // SMILE.
        updateViewsVisibility(bottomBar.getBottomBarState());
    }

    private LayoutParams pageParams() {
        LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        p.bottomMargin = dp(44);
        return p;
    }

    private int columns() {
        // One emoji column per 44 dp cell: 1080 px at density 3 gives 8 columns.
        return Math.max(1, deviceWidth / dp(44));
    }

    public BottomBar getBottomBar() {
        return bottomBar;
    }

    public EmojiView getEmojiView() {
        return emojiView;
    }

    /** Shows the page of the given tab and hides the others. */
    public void updateViewsVisibility(BottomBar.BottomBarState state) {
        emojiView.setVisibility(state == BottomBar.BottomBarState.SMILE ? VISIBLE : GONE);
        boolean sticker = state == BottomBar.BottomBarState.STICKER;
        // A new sticker adapter is set on every call, filled from the service on the sticker tab
        // and empty on any other. The grid is therefore refreshed each time that tab is opened.
        List<String> stickers = sticker ? loadStickers() : new ArrayList<>();
        stickerGrid.setAdapter(new StickerAdapter(stickers));
        // With no stickers, the grid hides and the store text shows in its place.
        stickerGrid.setVisibility(sticker && !stickers.isEmpty() ? VISIBLE : GONE);
        stickerView.setVisibility(sticker && stickers.isEmpty() ? VISIBLE : GONE);
        searchView.setVisibility(state == BottomBar.BottomBarState.SEARCHEMOJI ? VISIBLE : GONE);
        boolean gif = state == BottomBar.BottomBarState.GIF;
        gifView.setVisibility(gif ? VISIBLE : GONE);
        if (gif) {
            // GIFs are read from storage again each time the GIF tab is shown.
            loadGifs();
        }
    }

    public void hide() {
        setVisibility(GONE);
    }

    /** Rebuilds the grids for a new screen width (after a rotation). */
    public void recreateView(int deviceWidth) {
        this.deviceWidth = deviceWidth;
        // Only the emoji grid gets the new column count; the layout is then redone.
        emojiView.setColumns(columns());
        requestLayout();
    }

    public void setViewsBottomPadding(int padding) {
        bottomPadding = padding;
        // Keeps the emoji and search pages clear of the bottom padding; getBottomPadding also
        // answers with this value.
        emojiView.setPadding(0, 0, 0, padding);
        searchView.setPadding(0, 0, 0, padding);
    }

    @Override
    public int getBottomPadding() {
        // Answers the GIF view with the value last set by setViewsBottomPadding, or 0 before any
        // call.
        return bottomPadding;
    }

    @Override
    public void onStateChanged(BottomBar.BottomBarState state) {
        // The bar has already stored the new state and redrawn itself. This only tells the
        // delegate; the page switch is left to updateViewsVisibility.
        delegate.stateClick();
    }

    @Override
    public void onDeleteClick() {
        delegate.onDeleteSmileClick();
    }

    private void loadGifs() {
        List<Giphy> gifs = ZangiEngine.getInstance().getMessageStorage().getGiphys();
        // A null result from storage is treated as no GIFs, which shows the empty layout.
        List<Giphy> items = gifs == null ? new ArrayList<>() : gifs;
        gifView.getNoGifLayout().setVisibility(items.isEmpty() ? VISIBLE : GONE);
        RecyclerView list = gifView.getRecyclerView();
        // A new three-column grid and adapter are set on each load.
        list.setLayoutManager(new GridLayoutManager(getContext(), 3));
        list.setAdapter(new GifAdapter(items));
    }

    /** The stickers of the packs added from the market and shown, as "bucketId*picName". */
    private static List<String> loadStickers() {
        ZangiStickerService service = ZangiStickerServiceImpl.getInstance();
        List<String> stickers = new ArrayList<>();
        for (Bucket pack : service.getAllBuckets()) {
            // Only packs that are both shown and downloaded contribute, and their images are added
            // in the order the service returns them.
            if (pack.isShow && pack.isDownloaded) {
                for (BucketImage image : service.getAllBucketImagesByBucketId(pack.id)) {
                    // Joins the pack id and image name with '*': pack 12 with image "cat" gives
                    // "12*cat". StickerAdapter hands that string back to the sticker service to
                    // find the file.
                    stickers.add(pack.id + "*" + image.name);
                }
            }
        }
        return stickers;
    }

    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    /** Emoji page: the recently used emoji above the full grid. */
    public class EmojiView extends LinearLayout {
        /**
         * Configuration key under which the recent emoji are saved.
         */
        static final String RECENT_KEY = "emoji_recent";
        static final int RECENT_LIMIT = 30;
        /**
         * Built once from fixed code point ranges and shared by the grid and empty searches.
         */
        static final List<String> ALL = buildAll();

        private final EmojiAdapter recentAdapter;
        private final ChatSmileViewBottomAdapterItem grid;

        EmojiView(Context context) {
            super(context);
            setOrientation(VERTICAL);
            ChatRecentViewBottomAdapterItem recent = new ChatRecentViewBottomAdapterItem(context);
            recent.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            // The recent row is filled from the saved list once, when the view is built; addRecent
            // and clearRecentEmoji update it afterwards.
            recentAdapter = new EmojiAdapter(loadRecent());
            recent.setAdapter(recentAdapter);
            // A long tap on the recent row asks the delegate to clear it; clearRecentEmoji is the
            // call that empties both storage and the row.
            recent.setOnLongClickListener(v -> {
                delegate.onClearEmojiRecent();
                return true;
            });
            addView(recent, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(44)));
            grid = new ChatSmileViewBottomAdapterItem(context);
            grid.setLayoutManager(new GridLayoutManager(context, columns()));
            grid.setAdapter(new EmojiAdapter(ALL));
            addView(grid, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        }

        void setColumns(int columns) {
            grid.setLayoutManager(new GridLayoutManager(getContext(), columns));
        }

        /** Forgets the recently used emoji. */
        public void clearRecentEmoji() {
            // Saving an empty string is what loadRecent reads as no recents.
            Engine.getInstance().getConfigurationService().putString(RECENT_KEY, "");
            recentAdapter.setItems(new ArrayList<>());
        }

        void addRecent(String emoji) {
            // Moves the emoji to the front without duplicates and trims the list to 30: with "a b
            // c" saved, adding "b" gives "b a c". The list is saved space-joined.
            List<String> recent = loadRecent();
            recent.remove(emoji);
            recent.add(0, emoji);
            while (recent.size() > RECENT_LIMIT) {
                recent.remove(recent.size() - 1);
            }
            Engine.getInstance().getConfigurationService().putString(RECENT_KEY, String.join(" ", recent));
            recentAdapter.setItems(recent);
        }

        List<String> loadRecent() {
            String saved = Engine.getInstance().getConfigurationService().getString(RECENT_KEY, "");
            List<String> list = new ArrayList<>();
            if (saved != null && !saved.isEmpty()) {
                // Splits on single spaces, matching the join in addRecent; each entry of ALL is
                // one code point with no space in it.
                list.addAll(Arrays.asList(saved.split(" ")));
            }
            return list;
        }

        private static List<String> buildAll() {
            List<String> all = new ArrayList<>();
            // Inclusive code point ranges of 80, 32, 7, 1, 13 and 9 entries, 142 emoji in all,
            // kept in this order.
            int[][] ranges = {{0x1F600, 0x1F64F}, {0x1F910, 0x1F92F}, {0x1F44A, 0x1F450}, {0x2764, 0x2764}, {0x1F493, 0x1F49F}, {0x1F436, 0x1F43E}};
            for (int[] r : ranges) {
                for (int cp = r[0]; cp <= r[1]; cp++) {
                    // Code points above 0xFFFF become a two-char surrogate pair, so each string
                    // holds one code point, not one char.
                    all.add(new String(Character.toChars(cp)));
                }
            }
            return all;
        }

        /** Emoji whose Unicode name contains every word of the query. */
        static List<String> search(String query) {
            // Upper-cased with a fixed locale, so matching against Unicode names does not depend
            // on the device language.
            String q = query.trim().toUpperCase(Locale.US);
            if (q.isEmpty()) {
                // An empty or blank query returns the shared full list itself.
                return ALL;
            }
            List<String> found = new ArrayList<>();
            for (String e : ALL) {
                // The trimmed query is looked for as one substring of the emoji's Unicode
                // character name: a query of "grin" matches any name containing GRIN. Code points
                // without a name are skipped.
                String name = Character.getName(e.codePointAt(0));
                if (name != null && name.contains(q)) {
                    found.add(e);
                }
            }
            return found;
        }
    }

    /**
     * Used by the recent row, the full grid and the search results; setItems swaps the list and
     * rebinds all cells.
     */
    private class EmojiAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<String> items;

        EmojiAdapter(List<String> items) {
            this.items = items;
        }

        void setItems(List<String> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView cell = new TextView(parent.getContext());
            cell.setGravity(Gravity.CENTER);
            cell.setTextSize(26);
            cell.setLayoutParams(new RecyclerView.LayoutParams(dp(44), dp(44)));
            return new RecyclerView.ViewHolder(cell) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            String emoji = items.get(position);
            TextView cell = (TextView) holder.itemView;
            cell.setText(emoji);
            cell.setOnClickListener(v -> {
                // Every emoji tap, from any of the three lists, goes to the recent list first and
                // then to the delegate.
                emojiView.addRecent(emoji);
                delegate.onEmojiSelected(emoji);
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private class StickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<String> items;

        StickerAdapter(List<String> items) {
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ImageView cell = new ImageView(parent.getContext());
            cell.setLayoutParams(new RecyclerView.LayoutParams(dp(80), dp(80)));
            return new RecyclerView.ViewHolder(cell) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            String sticker = items.get(position);
            // The stored "bucketId*picName" string is parsed back by the sticker service, and its
            // picture file is looked up by name.
            ZangiStickerServiceImpl.StickerMarketData data = ZangiStickerServiceImpl.getInstance().getStickerDataFromInfo(sticker);
            File file = ZangiStickerServiceImpl.getInstance().searchSingleSticker(data.picName, getContext());
            ((ImageView) holder.itemView).setImageBitmap(file == null ? null : BitmapFactory.decodeFile(file.getPath()));
            holder.itemView.setContentDescription(sticker);
            holder.itemView.setOnClickListener(v -> delegate.onStickerClick(sticker));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private class GifAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<Giphy> items;

        GifAdapter(List<Giphy> items) {
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ImageView cell = new ImageView(parent.getContext());
            cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(96)));
            return new RecyclerView.ViewHolder(cell) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Giphy gif = items.get(position);
            ImageView cell = (ImageView) holder.itemView;
            // The thumbnail is used when present, else the GIF file itself; with neither, the cell
            // is cleared.
            String thumb = gif.getThumbPath() != null ? gif.getThumbPath() : gif.getPath();
            cell.setImageBitmap(thumb == null ? null : BitmapFactory.decodeFile(thumb));
            cell.setOnClickListener(v -> delegate.sendGif(gif));
            // The long press returns true, so the same press does not also send the GIF.
            cell.setOnLongClickListener(v -> {
                delegate.onGifLongPress(gif);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
