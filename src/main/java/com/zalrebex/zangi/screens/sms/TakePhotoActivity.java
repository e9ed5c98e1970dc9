/*
 * Has a camera app take a photo or record a video into a file in the app's private storage, then
 * sends the file to the conversation open in ChatScreenManager. onCreate makes the file and starts
 * the capture, onSaveInstanceState keeps the file's path, and onActivityResult sends a non-empty
 * file and finishes. The activity finishes in every case, with RESULT_OK only after a send was
 * started.
 */
package com.zalrebex.zangi.screens.sms;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.zalrebex.zangi.core.FileWorker.ImageTransferModel;
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel;
import com.zalrebex.zangi.core.FileWorker.VideoTransferModel;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.screens.ChatScreenManager;

import java.io.File;

/**
 * Takes a photo or records a video with the device camera (the "capture_from_camera" extra says
 * which) and sends it to the open conversation.
 */
public class TakePhotoActivity extends AppModeNotifierActivity {
    public static final String EXTRA_CAPTURE = "capture_from_camera";
    private static final String AUTHORITY = "com.upcosystems.upco.provider";
    private static final int CAPTURE_REQUEST = 1;
    private static final String STATE_FILE = "capture_file";

    /**
     * The running activity, set in onCreate and cleared in onDestroy.
     */
    private static TakePhotoActivity instance;
    private File outputFile;

    public static TakePhotoActivity getInstance() {
        return instance;
    }

    private boolean isVideo() {
        return "video".equals(getIntent().getStringExtra(EXTRA_CAPTURE));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // When rebuilt while the camera app is still open, the saved path is taken back and no
        // second capture starts; the result still arrives in onActivityResult.
        if (savedInstanceState != null && savedInstanceState.getString(STATE_FILE) != null) {
            outputFile = new File(savedInstanceState.getString(STATE_FILE));
            return;
        }
        // If the folder can't be made the activity finishes without a result.
        File dir = new File(getFilesDir(), "camera");
        if (!dir.exists() && !dir.mkdirs()) {
            finish();
            return;
        }
        // Named by the current time in milliseconds, ending in .mp4 for video and .jpg otherwise.
        outputFile = new File(dir, System.currentTimeMillis() + (isVideo() ? ".mp4" : ".jpg"));
        Intent capture = new Intent(isVideo() ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
        // The private file is handed to the camera app as a FileProvider uri, and the flag below
        // lets that app write into it.
        Uri uri = FileProvider.getUriForFile(this, AUTHORITY, outputFile);
        capture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        if (isVideo()) {
            // The caller's video quality extra is passed on, with 0 if it gave none.
            capture.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, getIntent().getIntExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0));
        }
        capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // With no app able to capture, the activity finishes without a result.
        if (capture.resolveActivity(getPackageManager()) == null) {
            finish();
            return;
        }
        startActivityForResult(capture, CAPTURE_REQUEST);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outputFile != null) {
            outState.putString(STATE_FILE, outputFile.getAbsolutePath());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A wrong request code, a cancel, or a file of length 0 sends nothing; finish below then
        // returns the default canceled result.
        if (requestCode == CAPTURE_REQUEST && resultCode == Activity.RESULT_OK && outputFile != null && outputFile.length() > 0) {
            send(outputFile);
            setResult(Activity.RESULT_OK);
        }
        finish();
    }

    /** Sends the captured file to the open conversation. */
    void send(File file) {
        // With no open conversation nothing is sent, and the caller still gets RESULT_OK.
        Conversation conversation = ChatScreenManager.INSTANCE.getCurrentConversation();
        if (conversation == null) {
            return;
        }
        ImageVideoTransferModel transfer;
        if (isVideo()) {
            VideoTransferModel video = new VideoTransferModel();
            video.setVideoUrl(file.getAbsolutePath());
            transfer = video;
        } else {
            ImageTransferModel image = new ImageTransferModel();
            image.setImageUrl(file.getAbsolutePath());
            transfer = image;
        }
        // The transfer is tied to the conversation's jid before it writes the message to the
        // database and starts the upload.
        transfer.setConversationId(conversation.getConversationJid());
        transfer.createMessageToDBAndSendFile();
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
