package com.zalrebex.project.screens.gifs;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalrebex.project.bottomPanel.ChatSmilesView;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.sms.Giphy;
import com.zalrebex.zangi.core.transport.FileDownloaderImpl;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The panel above the input bar that holds the gif results while the gif tab is open. The GIF
 * search service is the server's file store: /files/gifs/search/<query> lists the names of the
 * GIFs found, one a line, and each GIF's address is /files/gifs/<name>. With no query the panel
 * shows the GIFs kept on the device. A tap sends the GIF, a long press previews it.
 */
public class GifLinearLayout extends LinearLayout {
    public GifLinearLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    private String searchedText = "";
    private ChatSmilesView.ChatSmilesViewDelegate delegate;

    public void setDelegate(ChatSmilesView.ChatSmilesViewDelegate delegate) {
        this.delegate = delegate;
    }

    /** The GIF query typed in the chat input. */
    public void setSearchedText(String text) {
        searchedText = text == null ? "" : text.trim();
    }

    /** Looks the query up off the main thread and shows what is found. */
    public void update() {
        String query = searchedText;
        MainApplication.getMainExecutor().execute(() -> {
            List<Giphy> found = query.isEmpty() ? ZangiEngine.getInstance().getMessageStorage().getGiphys() : search(query);
            MainApplication.getMainHandler().post(() -> {
                if (query.equals(searchedText)) {
                    show(found);
                }
            });
        });
    }

    /** The GIFs the service finds for the query, each fetched to where a received GIF lies. */
    private static List<Giphy> search(String query) {
        List<Giphy> found = new ArrayList<>();
        String server = ZangiWrapper.getUrlByType(0);
        String store = server.substring(0, server.lastIndexOf('/')) + "/files/gifs/";
        try {
            File list = File.createTempFile("gifs", null);
            boolean answered = FileDownloaderImpl.get(store + "search/" + URLEncoder.encode(query.toLowerCase(Locale.ROOT), "UTF-8"), list);
            String names = answered ? new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8) : "";
            list.delete();
            for (String name : names.split("\n")) {
                String address = store + name.trim();
                File file = new File(Giphy.gifPath(address));
                if (name.trim().isEmpty() || !file.exists() && !FileDownloaderImpl.get(address, file)) {
                    continue;
                }
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getPath(), bounds);
                Giphy gif = new Giphy();
                gif.setId(address);
                gif.setPath(file.getPath());
                gif.setThumbPath(file.getPath());
                gif.setWidth(bounds.outWidth);
                gif.setHeight(bounds.outHeight);
                found.add(gif);
            }
        } catch (java.io.IOException e) {
            com.zalrebex.zangi.core.utils.Logger.error("GifLinearLayout", "GIF search failed: " + e);
        }
        return found;
    }

    private void show(List<Giphy> gifs) {
        removeAllViews();
        if (gifs == null) {
            return;
        }
        LinearLayout row = new LinearLayout(getContext());
        int size = (int) (96 * getResources().getDisplayMetrics().density);
        for (Giphy gif : gifs) {
            ImageView cell = new ImageView(getContext());
            cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
            String thumb = gif.getThumbPath() != null ? gif.getThumbPath() : gif.getPath();
            if (thumb != null) {
                cell.setImageBitmap(BitmapFactory.decodeFile(thumb));
            }
            cell.setOnClickListener(v -> {
                if (delegate != null) {
                    delegate.sendGif(gif);
                }
            });
            cell.setOnLongClickListener(v -> {
                if (delegate != null) {
                    delegate.onGifLongPress(gif);
                }
                return true;
            });
            row.addView(cell, new LayoutParams(size, size));
        }
        HorizontalScrollView scroll = new HorizontalScrollView(getContext());
        scroll.addView(row);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, size));
    }
}
