package com.zalrebex.project.screens.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

import java.lang.ref.WeakReference;

/**
 * The chat's message field. It reports pastes, the back key while the keyboard is up, cursor moves
 * (for the @-mention picker) and the loss of focus (to keep the draft).
 */
public class PasteEditText extends AppCompatEditText {

    public interface PasteEditTextDelegate {
        void cursorIsMoved();
    }

    public interface OnCutCopyPasteListener {
        void onKeyPreIme(int keyCode, KeyEvent event);

        void onPaste();

        void saveIncompleteAndDraftText();
    }

    private WeakReference<PasteEditTextDelegate> delegate;
    private OnCutCopyPasteListener listener;
    // Set before a draft is restored with setText, so that change is not taken for typing.
    private boolean notFireTextChanged;

    public PasteEditText(Context context) {
        super(context);
    }

    public void setNotFireTextChanged(boolean notFireTextChanged) {
        this.notFireTextChanged = notFireTextChanged;
    }

    /** Returns the flag and clears it: it covers one text change. */
    public boolean takeNotFireTextChanged() {
        boolean value = notFireTextChanged;
        notFireTextChanged = false;
        return value;
    }

    public void setDelegate(WeakReference<PasteEditTextDelegate> delegate) {
        this.delegate = delegate;
    }

    public void editTextPasteListenerHelper(OnCutCopyPasteListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        boolean consumed = super.onTextContextMenuItem(id);
        if (id == android.R.id.paste && listener != null) {
            listener.onPaste();
        }
        return consumed;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (listener != null) {
            listener.onKeyPreIme(keyCode, event);
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        PasteEditTextDelegate d = delegate == null ? null : delegate.get();
        if (d != null) {
            d.cursorIsMoved();
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!focused && listener != null) {
            listener.saveIncompleteAndDraftText();
        }
    }
}
