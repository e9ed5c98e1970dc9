/*
 * Bottom sheet that lists the rows of an adapter supplied by the caller, with an optional title
 * header; tapping a row dismisses the sheet and reports the row position to the listener. The
 * title, adapter and header flag are applied in onCreateView, so set them before showing. The
 * "DimAmountMinValue" argument chooses between no dimming and 0.6, and onStart applies it to the
 * dialog window.
 */
package com.zalrebex.zangi.screens.contacts;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalrebex.zangi.interfaces.BottomSheetItemListener;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.upcosystems.upco.R;

public class ContactTypeBottomSheet extends BottomSheetDialogFragment {
    private BaseAdapter adapter;
    private BottomSheetItemListener listener;
    private String title;
    private ContactTypeBottomSheet.DismissListener dismissListener;
    private boolean headerVisible = false;
    private float dimAmount = 0.6f;
    private TextView nameText;
    private View dividerView;

    /**
     * nameText is null until onCreateView runs, so calls made earlier change only the stored flag,
     * and onCreateView applies it later.
     */
    private void applyHeaderVisibility(boolean visible) {
        if (nameText != null) {
            if (visible) {
                nameText.setVisibility(View.VISIBLE);
                dividerView.setVisibility(View.VISIBLE);
            } else {
                nameText.setVisibility(View.GONE);
                dividerView.setVisibility(View.GONE);
            }
        }
    }

    public void setHeaderVisible(boolean visible) {
        headerVisible = visible;
        applyHeaderVisibility(visible);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.bottom_sheet_layout, container, false);
        nameText = (TextView) root.findViewById(R.id.contact_name);
        dividerView = root.findViewById(R.id.divider_line);
        nameText.setText(title);
        applyHeaderVisibility(headerVisible);

        if(getArguments() != null) {
            // A true "DimAmountMinValue" argument turns dimming off (0.0); otherwise the default
            // 0.6 is used.
            dimAmount = (getArguments().getBoolean("DimAmountMinValue") ? 0.0f : 0.6f);
        }

        ListView callTypeListView = (ListView) root.findViewById(R.id.call_type_list);
        callTypeListView.setAdapter(adapter);
        // The sheet is dismissed before the listener is told the tapped position, and a null
        // listener just closes the sheet.
        callTypeListView.setOnItemClickListener((parent, view, position, id) -> {
                dismiss();
                if(listener != null)
                    listener.onItemSelected(position);
        });
        return root;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if(dismissListener != null) {
            dismissListener.onDismissed();
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Done in onStart because the dialog window exists by then; FLAG_DIM_BEHIND must be set
        // for dimAmount to have any effect.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = dimAmount;
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(params);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void show(FragmentManager fm, String str) {
        if(fm != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            if (transaction != null) {
                transaction.add(this, str);
                transaction.commitAllowingStateLoss();
            }
        }
    }

    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void setListener(BottomSheetItemListener listener) {
        this.listener = listener;
    }

    public interface DismissListener {
        void onDismissed();
    }
}
