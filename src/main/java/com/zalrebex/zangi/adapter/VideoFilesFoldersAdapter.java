/*
 * Fills a grid of video folders, each cell a vertical layout with a thumbnail above a "name
 * (count)" label. Each folder is a pair of a name and its entries, and the thumbnail comes from
 * the first entry through one shared VideoThumbnailLoader.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.upcosystems.upco.R;
import com.zalrebex.zangi.screens.sms.gallery.VideoThumbnailLoader;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.zangi.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

/** Cells of the video folders: the newest video's frame, the folder name and its count. */
public class VideoFilesFoldersAdapter extends BaseAdapter {
    private final Context context;
    private final List<Pair<String, ArrayList<VideoEntry>>> folders;
    private final VideoThumbnailLoader loader;

    public VideoFilesFoldersAdapter(Context context, List<Pair<String, ArrayList<VideoEntry>>> folders) {
        this.context = context;
        this.folders = folders;
        this.loader = new VideoThumbnailLoader(context);
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    @Override
    public Object getItem(int position) {
        return folders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is assumed to be one of these LinearLayouts. New cells are built with
        // the thumbnail at child 0 and the label at child 1, and the lookups below rely on that
        // order.
        LinearLayout cell = (LinearLayout) convertView;
        if (cell == null) {
            cell = new LinearLayout(context);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            ImageView thumb = new ImageView(context);
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Thumbnails span the cell width at a fixed 120dp height and are center-cropped to
            // fill it.
            cell.addView(thumb, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtils.INSTANCE.dpToPx(120)));
            cell.addView(new TextView(context));
        }
        Pair<String, ArrayList<VideoEntry>> folder = folders.get(position);
        ImageView thumb = (ImageView) cell.getChildAt(0);
        TextView name = (TextView) cell.getChildAt(1);
        // R.drawable.video is passed to the loader along with the entry.
        if (!folder.second.isEmpty()) {
            loader.loadThumbnail(folder.second.get(0), thumb, R.drawable.video);
        }
        // For example, a folder "Camera" with 12 entries shows "Camera (12)".
        name.setText(folder.first + " (" + folder.second.size() + ")");
        return cell;
    }
}
