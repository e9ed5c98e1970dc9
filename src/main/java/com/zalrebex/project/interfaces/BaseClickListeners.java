package com.zalrebex.project.interfaces;

import android.view.View;

import com.zalrebex.project.items.ILoadingView;
import com.zalrebex.zangi.core.model.contact.Contact;

/** Taps on the rows of a list: a tap, a long press, and the invite button of a contact row. */
public interface BaseClickListeners {
    void OnClickListener(View v, int position);

    void OnLongClickListener(View v, int position);

    void inviteOnClick(Contact contact, ILoadingView loaderView);
}
