/*
 * Builds a VideoFilesFoldersAdapter over the fragment's videoFolders, installs it on the grid,
 * then hides the loading view and shows the grid; the fragment's views and folder list must
 * already be set.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.view.View;

import com.zalrebex.zangi.adapter.VideoFilesFoldersAdapter;

class AdapterSetupRunnable implements Runnable {
    final VideoFilesFoldersFragment fragment;

     AdapterSetupRunnable(VideoFilesFoldersFragment videoFilesFoldersFragment) {
        this.fragment = videoFilesFoldersFragment;
    }

    @Override
    public void run() {
        this.fragment.gridView.setAdapter(this.fragment.adapter = new VideoFilesFoldersAdapter(this.fragment.getActivity(), this.fragment.videoFolders));
        this.fragment.loadingView.setVisibility(View.GONE);
        this.fragment.gridView.setVisibility(View.VISIBLE);
    }
}
