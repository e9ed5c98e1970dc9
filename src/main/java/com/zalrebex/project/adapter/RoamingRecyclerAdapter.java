/*
 * Shows roaming numbers as single-TextView rows. Each row reads the country name, two spaces, a
 * plus sign and the number; the active entry also gets the activate_roaming string in parentheses
 * and a bold face. update replaces the whole list and redraws it, and a tap reports the row's
 * current adapter position to the delegate set with setDelegate.
 */
package com.zalrebex.project.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.project.R;
import com.zalrebex.zangi.core.model.http.ZangiRoamingNumber;
import com.zalrebex.zangi.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

/** The forwarding numbers, one row each ("ISO  number", the active one in bold); a tap tells the delegate the row. */
public class RoamingRecyclerAdapter extends RecyclerView.Adapter<RoamingRecyclerAdapter.Holder> {

    /**
     * Receives the adapter position of the tapped row, which indexes the list given to the last
     * update call.
     */
    public interface RoamingRecyclerOnClick {
        void onClick(int poz);
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView text;

        Holder(TextView text) {
            super(text);
            this.text = text;
        }
    }

    private final Context context;
    private final List<ZangiRoamingNumber> items = new ArrayList<>();
    private RoamingRecyclerOnClick delegate;

    public RoamingRecyclerAdapter(Context context) {
        this.context = context;
    }

    public void setDelegate(RoamingRecyclerOnClick delegate) {
        this.delegate = delegate;
    }

    /**
     * Copies the entries into the adapter's own list, so later edits to the caller's list show
     * only after another update; every row is rebound.
     */
    public void update(List<ZangiRoamingNumber> list) {
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Rows are built in code as one padded TextView per row spanning the list's width; there
        // is a single view type.
        TextView text = new TextView(context);
        int pad = ScreenUtils.dpToPx(16);
        text.setPadding(pad, pad, pad, pad);
        text.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new Holder(text);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        ZangiRoamingNumber item = items.get(position);
        // The suffix and typeface are set on every bind because holders are recycled; without the
        // NORMAL branch a reused row would stay bold.
        String state = item.getActive() ? " (" + context.getString(R.string.activate_roaming) + ")" : "";
        holder.text.setText(item.getCountryName() + "  +" + item.getRoamingNumber() + state);
        holder.text.setTypeface(null, item.getActive() ? Typeface.BOLD : Typeface.NORMAL);
        // The position is read at tap time rather than captured at bind, so it stays correct after
        // rows move without a rebind.
        holder.text.setOnClickListener(v -> {
            if (delegate != null) {
                delegate.onClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
