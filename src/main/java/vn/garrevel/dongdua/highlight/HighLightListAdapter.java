/*
 * RecyclerView adapter that shows one avatar per HighLight entry and reports taps on a row as the
 * entry's User. Items start as an empty list. setHighLightList swaps the whole list, and add,
 * addAll and clear change it in place. None of these calls notify the RecyclerView, so the caller
 * must call notifyDataSetChanged afterwards, as GetHighLightTask does.
 */
package vn.garrevel.dongdua.highlight;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import esse.dongdua.common.HighLight;
import esse.dongdua.common.User;

import java.util.ArrayList;
import java.util.Collection;

import vn.garrevel.dongdua.GlideApp;
import vn.garrevel.dongdua.R;

public class HighLightListAdapter extends RecyclerView.Adapter<HighLightListAdapter.ViewHolder> {
    Context context;
    ArrayList<HighLight> highLightItems;
    OnItemClickListener listener;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Uses the context given at construction, not the parent's context, to get the inflater.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.highlight_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        HighLight item = highLightItems.get(position);
        final User user = item.getUser();
        // The avatar URL is built from the user's numeric id.
        String avatarUrl = "https://app.example/avatars?id=" + user.getId();

        GlideApp.with(context)
                .load(avatarUrl)
                .placeholder(R.mipmap.loading_image)
                .error(R.mipmap.default_avatar)
                .into(holder.avatar);
        // The online indicator is hidden for every row.
        holder.imOnline.setVisibility(View.GONE);
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is called without a null check, so the constructor must receive a
                // non-null one.
                listener.onItemClick(user);
            }
        });
    }

    @Override
    public int getItemCount() {
        return highLightItems.size();
    }

    public HighLightListAdapter(Context context, OnItemClickListener listener) {
        this.context = context;
        this.highLightItems = new ArrayList<>();
        this.listener = listener;
    }

    public void add(HighLight object) {
        highLightItems.add(object);
    }

    public void addAll(Collection<? extends HighLight> collection) {
        highLightItems.addAll(collection);
    }

    public void setHighLightList(ArrayList<HighLight> highLightList) {
        // Keeps the caller's list itself, not a copy, so later changes the caller makes to that
        // list show up in this adapter.
        this.highLightItems = highLightList;
    }

    public void clear() {
        highLightItems.clear();
    }

    public interface OnItemClickListener {
        void onItemClick(User user);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        ImageView avatar;
        View imOnline;

        public ViewHolder(View v) {
            super(v);
            rootView = v;
            avatar = v.findViewById(R.id.highlight_list_item_avatar);
            imOnline = rootView.findViewById(R.id.highlight_list_item_online);
        }
    }
}
