/*
 * Lists link messages in a RecyclerView, each row showing a preview image, a description and the
 * link's host. Binding reads the message's first MessageLink for the text. The image comes from
 * the first source that has one: CacheManager's memory cache, a JPEG named after the message id in
 * the link image directory, the message's image URL, or else a letter tile made from the message
 * text. A tile that is generated is written to that JPEG, and the message is marked and stored
 * through the engine, so later binds load it from disk. Clicks, long presses and the shared
 * selection list work as in the other shared-media adapters.
 */
package com.zalrebex.project.screens.shared.media.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.zangi.Engine;
import com.zalrebex.project.R;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.links.MessageLink;
import com.zalrebex.project.core.services.impl.PathManager;
import com.zalrebex.project.core.utils.CacheManager;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.interfaces.BaseClickListeners;
import com.zalrebex.project.screens.utils.ImageLoader;
import com.zalrebex.project.screens.utils.InitialsAvatarBitmap;
import com.zalrebex.project.utils.ProjectUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class SharedLinkAdapter extends RecyclerView.Adapter<SharedLinkAdapter.SharedLinkHolder> {
    private static final String TAG = SharedLinkAdapter.class.getCanonicalName();

    /**
     * Never null, because setData swaps a null input for an empty list; this lets getItemCount
     * skip a null check.
     */
    private List<ZangiMessage> linkMessages = new ArrayList<ZangiMessage>();
    private List<ZangiMessage> selectedMssagesList = new ArrayList<ZangiMessage>();
    private Context mContext;
    private LinkImageLoader linkImageLoader;
    private int imageCornerRadius = ProjectUtils.dpToPx(5);

    private BaseClickListeners baseClickListeners;
    private int selectedItemColor;
    private int defaultItemsColor;

    /**
     * From API 23 the themed getColor overload is used; the else branch serves older releases.
     */
    private void initColors(Context context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            selectedItemColor = context.getResources().getColor(R.color.shared_media_selected_background_color, context.getTheme());
            defaultItemsColor = context.getResources().getColor(R.color.color_white, context.getTheme());
        } else {
            selectedItemColor = context.getResources().getColor(R.color.shared_media_selected_background_color);
            defaultItemsColor = context.getResources().getColor(R.color.color_white);
        }
    }

    class SharedLinkHolder extends RecyclerView.ViewHolder {
        ImageView linkSimpleDraweeView;
        TextView desc;
        TextView domain;

        SharedLinkHolder(View view) {
            super(view);
            linkSimpleDraweeView = (ImageView) view.findViewById(R.id.link_simple_drawee_view);
            desc = (TextView) view.findViewById(R.id.link_description);
            domain = (TextView) view.findViewById(R.id.link_domain);
        }
    }

    /**
     * Decodes previews straight from files; the object handed to processBitmap is the path string
     * given to loadImage.
     */
    private class LinkImageLoader extends ImageLoader {
        private boolean mCache = false;

        LinkImageLoader(Context context, boolean cache) {
            super(context, cache);
        }

        void addBitmapToCache(String key, Bitmap bitmap) {
            if ((bitmap != null) && (mImageCache != null) && (mCache)) {
                mImageCache.addBitmapToCache(key, bitmap);
            }
        }

        @Override
        protected Bitmap processBitmap(Object data) {
            return BitmapFactory.decodeFile((String) data);
        }
    }

    public SharedLinkAdapter(Context context, BaseClickListeners baseClickListeners) {
        mContext = context;
        linkImageLoader = new LinkImageLoader(context, true);
        this.baseClickListeners = baseClickListeners;
        initColors(context);
    }

    /**
     * Builds a 90 dp letter tile from the message text, saves it as JPEG at path and shows it; a
     * null tile leaves the image view untouched.
     */
    private void generateLinkTailBitmap(SharedLinkHolder holder, ZangiMessage message, String path) {

        InitialsAvatarBitmap iab = new InitialsAvatarBitmap(mContext, true);
        String name = message.getMsg();
        if (!TextUtils.isEmpty(name)) {
            name = message.getMsg().replace("https://www.", "").replace("https://", "").replace("http://www.", "").replace("http://", "");
        }
        int color = mContext.getResources().getColor(R.color.letter_background_color);
        int dpToPx = ProjectUtils.dpToPx(90);
        Bitmap iconBitmap = iab.getLetterTile(name, color, dpToPx);
        if (iconBitmap != null) {
            File file;
            try {
                // Creates the link image directory first, since path is built inside it by
                // onBindViewHolder.
                file = new File(PathManager.INSTANCE.getLINK_IMAGE_DIR());
                if (!file.exists()) {
                    file.mkdirs();
                }
                File myFile = new File(path);
                // try-with-resources closes the stream even when compress throws; quality 85
                // trades size for detail.
                try (FileOutputStream out = new FileOutputStream(myFile)) {
                    iconBitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                    out.flush();
                }
            } catch (Exception e) {
                e.printStackTrace();
                new File(path).delete();
                holder.linkSimpleDraweeView.setImageBitmap(iconBitmap);
                return;
            }
            Uri myUri = Uri.fromFile(new File(path));
            // Marks the message and saves it through the engine's message storage only after the
            // file was written.
            message.setMsgInfo("isTailPhoto");
            Engine.getInstance().getMessageStorage().storeMessage(message);
            // The saved file is shown by URI and the bitmap is also offered to the loader cache
            // under its path.
            holder.linkSimpleDraweeView.setImageURI(myUri);
            linkImageLoader.addBitmapToCache(path, iconBitmap);
        }
    }

    public ZangiMessage getItem(int position) {
        return linkMessages.get(position);
    }

    @Override
    public int getItemCount() {
        return linkMessages.size();
    }


    public int getItemPosition(String msgId) {
        for (int i = 0; i < linkMessages.size(); i++) {
            if (linkMessages.get(i).getMsgId().equals(msgId)) {
                return i;
            }
        }
        return -1;
    }

    public List<ZangiMessage> getSelectedMssagesList() {
        return selectedMssagesList;
    }

    /**
     * The list is kept by reference, not copied, and no notify method is called here.
     */
    public void setData(List<ZangiMessage> list) {
        if (list == null) {
            this.linkMessages = new ArrayList<ZangiMessage>();
        } else {
            this.linkMessages = list;
        }
    }


    public void setSelectedMssagesList(List<ZangiMessage> selectedMssagesList) {
        this.selectedMssagesList = selectedMssagesList;
    }


    @Override
    public void onBindViewHolder(final SharedLinkHolder holder, final int position) {
        final ZangiMessage message = linkMessages.get(position);
        // Assumes every message here carries at least one link; get(0) throws on an empty list.
        final MessageLink link = (MessageLink) message.getMessageLinks().get(0);
        String description;

        // A non-null title wins even when it is empty; a null or empty URI falls through to an
        // empty string.
        if (link.getTitle() != null) {
            description = link.getTitle();
        } else if (link.getUri() != null && !link.getUri().isEmpty()) {
            description = link.getUri();
        } else  {
            description = "";
        }

        String domainName = "";
        // getHost returns null for a URI without an authority; a malformed URI is only logged and
        // leaves the domain blank.
        try {
            if (link.getUri() != null) {
                URI uri = new URI(link.getUri());
                domainName = uri.getHost();
            }
        } catch (URISyntaxException e) {
            Log.d(TAG, "Ex = " + e.toString());
        }

        holder.desc.setText(description);
        holder.domain.setText(domainName);

        // One preview file per message id, so a message's preview is generated at most once while
        // the file exists.
        String path = PathManager.INSTANCE.getLINK_IMAGE_DIR() + message.getMsgId() + ".jpg";

        // The memory-cache key joins the image URL and message text; a null URL contributes the
        // text "null" through string concatenation.
        String imageUrlPlusMsg = message.getImageUrl() + message.getMsg();
        Bitmap cachedBitmap = CacheManager.INSTANCE.getBitmapFromMemCache(imageUrlPlusMsg);

        //check if memory cache has the bitmap
        if (cachedBitmap != null) {
            holder.linkSimpleDraweeView.setImageBitmap(cachedBitmap);
        } else {
            File myFile = new File(path);
            if (myFile.exists()) {
                linkImageLoader.loadImage(path, holder.linkSimpleDraweeView, 0);
            } else {
                // The value "NONE" is handled like a missing URL, so both lead to a generated
                // tile.
                if (message.getImageUrl() == null || message.getImageUrl().equals("NONE")) {
                    generateLinkTailBitmap(holder, message, path);
                } else {
                    holder.linkSimpleDraweeView.setImageURI(Uri.parse(message.getImageUrl()));
                }
            }
        }

        // A non-empty extra other than "NONE" overrides the description chosen above.
        if (message.getExtra() != null && !TextUtils.isEmpty(message.getExtra()) && !message.getExtra().equals("NONE")) {
            String extra = message.getExtra();
            holder.desc.setText(extra);
        }

        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link.getUri()));
            mContext.startActivity(intent);
        });


        // Taps and long presses report the position captured at bind time to BaseClickListeners.
        holder.itemView.setOnClickListener(v -> baseClickListeners.OnClickListener(holder.itemView, position));

        holder.itemView.setOnLongClickListener(v -> {
            baseClickListeners.OnLongClickListener(holder.itemView, position);
            return true;
        });

        // contains uses ZangiMessage equality to decide whether this row is drawn as selected.
        if (selectedMssagesList.contains(message)) {
            holder.itemView.setBackgroundColor(selectedItemColor);
        } else {
            holder.itemView.setBackgroundColor(defaultItemsColor);
        }
    }


    @Override
    public SharedLinkHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for layout params but not attached, since RecyclerView
        // attaches rows itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shared_media_link_item, parent, false);
        SharedLinkHolder holder = new SharedLinkHolder(view);
        return holder;
    }
}
