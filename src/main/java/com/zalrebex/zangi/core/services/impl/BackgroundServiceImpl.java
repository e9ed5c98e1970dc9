/*
 * Gives other code a shared instance that fetches chat backgrounds on the main executor and
 * reports to registered listeners. requestVersionCheck and startDownload each read destination
 * once, so setDestination affects only requests started after it. Both route their fetches through
 * get, which turns every failure into null, so listeners are called even when nothing could be
 * fetched.
 */
package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.api.BackgroundService;
import com.zalrebex.zangi.core.api.BackgroundVersionListener;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.ZangiFileUtils;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fetches the chat backgrounds from the server's file store: GET /files/<destination>/version gives
 * the version, /files/<destination>/list the file names (one a line), and each name its picture,
 * written into the thumbs folder. Listeners are told on the executor thread.
 */
public final class BackgroundServiceImpl implements BackgroundService {

    public static final BackgroundServiceImpl INSTANCE = new BackgroundServiceImpl();

    private static final String TAG = BackgroundServiceImpl.class.getSimpleName();

    private final List<BackgroundVersionListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile, so a destination set on one thread is seen by requests started on another.
     */
    private volatile String destination = ZangiFileUtils.getBackgroundsBucketDestination();

    private BackgroundServiceImpl() {
    }

    @Override
    public void addListener(BackgroundVersionListener listener) {
        // Each listener is held once, so it hears each event once even if added twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(BackgroundVersionListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void requestVersionCheck() {
        // A copy taken now, so the version fetch uses this folder even if setDestination runs
        // before the task.
        String folder = destination;
        MainApplication.getMainExecutor().execute(() -> {
            byte[] body = get(folder + "/version");
            // A failed fetch gives listeners null; trim drops a trailing newline from the version
            // text.
            String version = body == null ? null : new String(body, StandardCharsets.UTF_8).trim();
            for (BackgroundVersionListener listener : listeners) {
                listener.versionCheckFinished(version);
            }
        });
    }

    @Override
    public void setDestination(String destination) {
        this.destination = destination;
    }

    @Override
    public void startDownload() {
        String folder = destination;
        MainApplication.getMainExecutor().execute(() -> {
            byte[] list = get(folder + "/list");
            if (list != null) {
                File thumbs = new File(FilePaths.paths.getThumbsDir());
                for (String name : new String(list, StandardCharsets.UTF_8).split("\n")) {
                    // Only the last part of each listed name is used, so an entry such as
                    // "sub/a.png" is saved as "a.png" directly in the thumbs folder.
                    name = new File(name.trim()).getName();
                    // Blank lines are skipped without a request.
                    byte[] picture = name.isEmpty() ? null : get(folder + "/" + name);
                    if (picture != null) {
                        try (OutputStream out = new FileOutputStream(new File(thumbs, name))) {
                            out.write(picture);
                        } catch (IOException e) {
                            // A picture that can't be written is logged and skipped; the other
                            // files still load.
                            Logger.error(TAG, "writing " + name + " failed: " + e);
                        }
                    }
                }
            }
            // Called even when the list or some pictures failed, so listeners can't tell full from
            // partial success here.
            for (BackgroundVersionListener listener : listeners) {
                listener.downloadCompeted();
            }
        });
    }

    /** The file stored under path, or null when the server has none or can't be reached. */
    private static byte[] get(String path) {
        HttpURLConnection connection = null;
        try {
            String server = ZangiWrapper.getUrlByType(0);
            // The last '/' segment of the server URL is dropped before "/files/" is added; a URL
            // with no '/' makes substring throw, which the catch below turns into null.
            connection = (HttpURLConnection) new URL(server.substring(0, server.lastIndexOf('/')) + "/files/" + path).openConnection();
            // Any status other than 200 counts as no file.
            if (connection.getResponseCode() != 200) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            return out.toByteArray();
        } catch (IOException | RuntimeException e) {
            Logger.error(TAG, "GET " + path + " failed: " + e);
            return null;
        } finally {
            // Disconnects on every path, including the early non-200 return.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
