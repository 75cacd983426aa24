/*
 * Shows users as grid cells, each cell built from the user_grid_item layout. Binding a cell loads
 * the avatar with Glide, cuts the full name to 10 characters and shows or hides an online marker.
 * Users are appended to an internal list through add and addAll. Neither method calls a notify
 * method, so the grid picks up new items only when the caller triggers a RecyclerView
 * notification. A tap on a cell passes the whole list and the cell's current position to the
 * listener given to the constructor.
 */
package vn.garrevel.dongdua.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import esse.dongdua.common.User;

import java.util.ArrayList;
import java.util.Collection;

import vn.garrevel.dongdua.GlideApp;
import vn.garrevel.dongdua.R;

public class UserGridAdapter extends RecyclerView.Adapter<UserGridAdapter.ViewHolder>{
    Context context;
    ArrayList<User> userItems;
    OnItemClickListener listener;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflater comes from the context passed to the constructor, not from parent's
        // context.
        LayoutInflater layoutInflater =
                (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.user_grid_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        User user = userItems.get(position);
        // set avatar
        String url = "https://app.example/images?s=64&c=true&id=" + user.getAvatar();
        GlideApp.with(context)
                .load(url)
                .placeholder(R.mipmap.loading_image)
                .error(R.mipmap.default_avatar)
                .into(holder.avatar);
        // set full name, cut to at most 10 characters
        String name = user.getFullname();
        if(name != null) {
            // For example, a 14-character name keeps only its first 10 characters. A null name
            // skips the check and is passed to setText as is.
            if(name.length() > 10){
                name = name.substring(0,10);
            }
        }
        holder.tvFullName.setText(name);

        // indicate user's online status
        if(user.getOnline()!=0){
            holder.imOnline.setVisibility(View.GONE);
        } else {
            holder.imOnline.setVisibility(View.VISIBLE);
        }

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at bind time, so it
                // follows later moves. It is RecyclerView.NO_POSITION (-1) if the holder has no
                // adapter position at that moment.
                listener.onItemClick(userItems, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return userItems.size();
    }

    public UserGridAdapter(Context context, OnItemClickListener listener) {
        this.context = context;
        userItems = new ArrayList<User>();
        this.listener = listener;
    }

    public void add(User object) {
        userItems.add(object);
    }

    public void addAll(Collection<? extends User> collection) {
        userItems.addAll(collection);
    }

    /**
     * Looks up the three child views once per inflated cell, so rebinding does not call
     * findViewById again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        TextView tvFullName;
        ImageView avatar;
        View imOnline;
        public ViewHolder(View v) {
            super(v);
            rootView = v;
            tvFullName = v.findViewById(R.id.user_grid_item_fullname);
            avatar = rootView.findViewById(R.id.user_grid_item_avatar);
            imOnline = rootView.findViewById(R.id.user_grid_item_online);
        }
    }

    public interface OnItemClickListener {
        /**
         * Receives the adapter's own list, so changes the receiver makes to it affect the grid's
         * data.
         */
        void onItemClick(ArrayList<User> items, int position);
    }
}
