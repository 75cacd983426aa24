/*
 * Shows the app's emoticons as a horizontal row of images and reports a tap back with the tapped
 * entry. Each entry pairs the regex that matches an emoticon's text with its bitmap. ChatScreen
 * fills the adapter through addAll before attaching it and uses the tapped pattern to insert the
 * smiley text.
 */
package vn.garrevel.dongdua.message;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Pattern;

import vn.garrevel.dongdua.DongDuaApp;
import vn.garrevel.dongdua.R;

public class EmoticonAdapter extends RecyclerView.Adapter<EmoticonAdapter.ViewHolder> {
    Context context;
    /**
     * The list order is the display order. The entries are used as passed in and are not copied.
     */
    ArrayList<Map.Entry<Pattern, Bitmap>> items;
    OnItemClickListener listener;

    public EmoticonAdapter(Context context, OnItemClickListener listener) {
        this.listener = listener;
        this.context = context;
        items = new ArrayList<Map.Entry<Pattern, Bitmap>>();
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.emoticon_item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        Map.Entry<Pattern, Bitmap> item = items.get(position);

        Bitmap bitmap = item.getValue();

        // Each side of the bitmap is raised to at least 32 before dpToPx converts it. For example,
        // a 20x40 bitmap becomes 32x40 before conversion.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        //emoticon minimum with height 32x32
        if (width < 32) {
            width = 32;
        }
        if (height < 32) {
            height = 32;
        }

        width = DongDuaApp.dpToPx(context, width);
        height = DongDuaApp.dpToPx(context, height);

        // A new scaled bitmap is created on every bind; the source bitmap is not changed.
        Bitmap res = Bitmap.createScaledBitmap(bitmap, width, height, true);
        holder.img.setImageBitmap(res);
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the entry bound to this row at the time of the bind.
                listener.onItemClick(item);
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        ImageView img;

        public ViewHolder(View v) {
            super(v);
            rootView = v;
            img = v.findViewById(R.id.emoticon_item_bitmap);
        }
    }
    /**
     * Neither add method notifies observers. ChatScreen fills the adapter before attaching it, so
     * the first layout already sees every entry.
     */
    public void add(Map.Entry<Pattern, Bitmap> entry) {
        items.add(entry);
    }

    public void addAll(Collection<? extends Map.Entry<Pattern, Bitmap> > collection) {
        items.addAll(collection);
    }

    //interface to interact with adapter
    public interface OnItemClickListener {
        void onItemClick(Map.Entry<Pattern, Bitmap> item);
    }
}
