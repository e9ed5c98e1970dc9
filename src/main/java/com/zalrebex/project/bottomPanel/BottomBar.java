/*
 * Draws a five-slot tab strip with a grey top line: four tabs in a fixed order (search, emoji,
 * sticker, GIF) and a delete key in the last slot. The selected tab, kept in bottomBarState,
 * decides which icon variant each tab shows. When the finger lifts, its x position picks a slot. A
 * tab slot sets the state, redraws the bar and tells the listener, while the delete slot only
 * calls onDeleteClick.
 */
package com.zalrebex.project.bottomPanel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.upcosystems.upco.R;

/**
 * Tab bar at the bottom of the smiles panel: emoji search, emoji, stickers, GIFs and a delete key.
 * A tap on a tab changes {@link #getBottomBarState()} and tells the listener.
 */
public class BottomBar extends View {

    public enum BottomBarState {
        SMILE,
        STICKER,
        GIF,
        SEARCHEMOJI
    }

    public interface Listener {
        void onStateChanged(BottomBarState state);

        void onDeleteClick();
    }

    /**
     * Tabs from left to right: slot i is TABS[i], and slot TABS.length is the delete key.
     */
    private static final BottomBarState[] TABS = {BottomBarState.SEARCHEMOJI, BottomBarState.SMILE, BottomBarState.STICKER, BottomBarState.GIF};

    private BottomBarState bottomBarState;
    private Listener listener;
    private final Paint linePaint = new Paint();

    public BottomBar(Context context, BottomBarState state) {
        super(context);
        // A null state falls back to SMILE, so the bar always has a selected tab.
        this.bottomBarState = state == null ? BottomBarState.SMILE : state;
        linePaint.setColor(Color.LTGRAY);
        setBackgroundColor(Color.WHITE);
    }

    public BottomBarState getBottomBarState() {
        return bottomBarState;
    }

    public void setBottomBarState(BottomBarState state) {
        bottomBarState = state;
        invalidate();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Width of one slot; the delete key takes the last one. */
    private int slotWidth() {
        // Width divided into five slots, e.g. 1080 px gives 216 px each. The floor of 1 keeps the
        // touch division from dividing by zero before layout, while the width is still 0.
        return Math.max(1, getWidth() / (TABS.length + 1));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawLine(0, 0, getWidth(), 0, linePaint);
        int slot = slotWidth();
        // Icons are square and half the smaller of slot width and bar height: a 216 px slot in a
        // 132 px bar gives 66 px icons centred in the slot.
        int size = Math.min(slot, getHeight()) / 2;
        for (int i = 0; i <= TABS.length; i++) {
            // Drawables are fetched on each draw, so a state change only needs invalidate to swap
            // the icons.
            Drawable d = ContextCompat.getDrawable(getContext(), i < TABS.length ? iconFor(TABS[i]) : R.drawable.ic_emoji_delete);
            if (d == null) {
                continue;
            }
            int cx = slot * i + slot / 2;
            int cy = getHeight() / 2;
            d.setBounds(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2);
            d.draw(canvas);
        }
    }

    private int iconFor(BottomBarState tab) {
        boolean selected = tab == bottomBarState;
        switch (tab) {
            case SEARCHEMOJI:
                return selected ? R.drawable.ic_emoji_search_selected : R.drawable.ic_emoji_search;
            case STICKER:
                return selected ? R.drawable.ic_stickers_tab_selected : R.drawable.ic_stickers_tab;
            case GIF:
                return selected ? R.drawable.ic_gif_tab_selected : R.drawable.ic_gif_tab;
            default:
                return selected ? R.drawable.ic_emoji_tab_selected : R.drawable.ic_emoji_tab;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Claiming the down event is what makes the view receive the matching ACTION_UP.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        // With x = 500 and 216 px slots, 500/216 truncates to 2, the STICKER tab. Any x from the
        // fifth slot rightward, even past the right edge, counts as delete. The cast truncates
        // toward zero, so index only turns negative at least one full slot left of the view.
        int index = (int) (event.getX() / slotWidth());
        if (index >= TABS.length) {
            if (listener != null) {
                listener.onDeleteClick();
            }
            return true;
        }
        if (index < 0) {
            return true;
        }
        setBottomBarState(TABS[index]);
        if (listener != null) {
            listener.onStateChanged(bottomBarState);
        }
        return true;
    }
}
