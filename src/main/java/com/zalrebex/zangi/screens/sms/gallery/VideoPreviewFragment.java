/*
 * Previews one chosen video before it is sent: the view shows a still thumbnail with a play
 * button, plays the video in place with media controls, and collects a caption. setVideoModel must
 * be called before the view is created; without a model the activity is finished at once. Choosing
 * the send menu item writes the trimmed caption into the model, asks the model to create the
 * message and send the file, and then finishes the activity.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.MediaController;
import android.widget.VideoView;

import com.zalrebex.zangi.core.FileWorker.VideoTransferModel;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.sms.gallery.interfaces.GalleryHost;
import com.upcosystems.upco.R;

public class VideoPreviewFragment extends BaseScreenFragment {

    /**
     * Supplies the video path and gallery id and receives the caption; it is set only through
     * setVideoModel.
     */
    private VideoTransferModel videoModel;

    private VideoView videoView;
    private EditText descriptionEdit;
    private MediaController mediaController;
    private Button playButton;
    private GalleryHost host;

    public VideoPreviewFragment() {}

    /**
     * The poster and play button form a cycle: a tap clears the poster, attaches the controls and
     * starts playback; completion restores the poster and button and detaches the controls, so the
     * same video can be played again.
     */
    private void setupVideo(String videoPath) {
        mediaController = new MediaController(getActivity());
        Bitmap bitmap = null;
        if (videoModel != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With a model, the thumbnail comes from the media store by gallery id; without one,
            // it is made from the file at videoPath.
            bitmap = MediaStore.Video.Thumbnails.getThumbnail(getActivity().getContentResolver(), videoModel.getGalleryId(),
                    MediaStore.Images.Thumbnails.MINI_KIND, options);
        } else {
            bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
        }
        final Drawable drawable = new BitmapDrawable(getResources(), bitmap);
        // setBackground exists from API 16; older versions use setBackgroundDrawable, which has
        // the same effect.
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            videoView.setBackground(drawable);
        } else {
            videoView.setBackgroundDrawable(drawable);
        }

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (android.os.Build.VERSION.SDK_INT >= 16) {
                    videoView.setBackground(drawable);
                } else {
                    videoView.setBackgroundDrawable(drawable);
                }
                // Removing the controller stops its controls from appearing over the poster
                // between plays.
                videoView.setMediaController(null);
                playButton.setVisibility(View.VISIBLE);
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {

            }
        });
        videoView.setVideoPath(videoPath);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (android.os.Build.VERSION.SDK_INT >= 16) {
                    // The background draws over the video surface, so the poster must be cleared
                    // or playback would stay hidden behind it.
                    videoView.setBackground(null);
                } else {
                    videoView.setBackgroundDrawable(null);
                }
                videoView.setMediaController(mediaController);
                playButton.setVisibility(View.GONE);
                videoView.start();
            }
        });

        // Playback has not started yet at setup, so the button is shown for the first play.
        if(!videoView.isPlaying()) {
            playButton.setVisibility(View.VISIBLE);
        }
    }

    public GalleryHost getGalleryHost() {
        return host;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.gallery_send_file_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video_preview_fragment, null);
        // Needed so that onCreateOptionsMenu is called and adds the send item.
        setHasOptionsMenu(true);
        videoView = (VideoView) view.findViewById(R.id.picker_video_view);
        playButton = (Button) view.findViewById(R.id.play_button_video_view);
        descriptionEdit = (EditText) view.findViewById(R.id.video_desc);
        if (videoModel == null) {
            // The model is not kept when the fragment is recreated, so there is nothing to preview.
            if (getActivity() != null) {
                getActivity().finish();
            }
            return view;
        }
        String videoPath = videoModel.getVideoUrl();
        setupVideo(videoPath);
        if (getGalleryHost() != null) {
            getGalleryHost().setActionBarTitle(R.string.selected_file);
            getGalleryHost().setBottomSelectionViewVisibility(false);
        }
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.send_item) {
            // Trimming drops surrounding spaces; an empty field gives an empty caption.
            videoModel.setCaption(descriptionEdit.getText().toString().trim());
            videoModel.createMessageToDBAndSendFile();
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public void setVideoModel(VideoTransferModel model) {
        videoModel = model;
    }

    public void setHost(GalleryHost host) {
        this.host = host;
    }
}
