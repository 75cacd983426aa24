/*
 * Shows a grid of connections, each cell holding the avatar and name of whoever is on the other
 * side of the connection from the logged-in user. The owning screen creates the adapter with a
 * click listener, fills it through add or addAll, and must then notify it of the change itself,
 * because neither method does. onBindViewHolder and getAllItems use the same rule to pick the
 * other user, so a cell's adapter position also indexes that user in getAllItems. Taps are
 * forwarded to the listener with the tapped connection and its current position.
 */
package vn.garrevel.dongdua.connection;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import esse.dongdua.common.Connection;
import esse.dongdua.common.User;

import java.util.ArrayList;
import java.util.Collection;

import vn.garrevel.dongdua.DongDuaApp;
import vn.garrevel.dongdua.GlideApp;
import vn.garrevel.dongdua.R;

/**
 * Holds the connections in the order they were added; the list starts empty and is only ever
 * appended to.
 */
public class ConnectionGridAdapter extends RecyclerView.Adapter<ConnectionGridAdapter.ViewHolder>{
    Context context;
    OnItemClickListener listener;
    ArrayList<Connection> connectionItems;

    public ConnectionGridAdapter(Context c, OnItemClickListener listener){
        super();
        this.context = c;
        this.listener = listener;
        connectionItems = new ArrayList<>();
    }

    @Override
    public ConnectionGridAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates the cell layout against the parent without attaching it, so that RecyclerView
        // can attach it and apply the grid's layout params.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.user_grid_item, parent, false);
        return new ConnectionGridAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Connection item = connectionItems.get(position);

        // The other side of the connection, as in getAllItems: the source when the logged-in user is
        // the destination.
        final User otherUser = item.getDst_user_id() == DongDuaApp.getLoggedInUser().getId() ? item.getSrc_user() : item.getDst_user();
        // The avatar is fetched by the other user's id. Glide shows the loading image while the
        // request runs and the default avatar if it fails.
        String avartarURL = "https://app-backend.example/avatars?id=" + otherUser.getId();

        GlideApp.with(context).load(avartarURL)
                .placeholder(R.mipmap.loading_image)
                .error(R.mipmap.default_avatar)
                .into(holder.avatar);

        // Long names are cut to their first 10 characters to fit the cell, so "Nguyen Van Anh" is
        // shown as "Nguyen Van". A null name skips the check and is passed to setText as is.
        String fullName = otherUser.getFullname();
        if (fullName!=null && fullName.length() > 10){
            fullName = fullName.substring(0, 10);
        }
        holder.tvFullName.setText(fullName);

        // The online marker is hidden for every cell.
        holder.imOnline.setVisibility(View.GONE);

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the holder's position at the moment of the tap rather than the position it
                // was bound at, so the index stays right if items have moved since binding.
                listener.onItemClick(item, holder.getAdapterPosition());
            }
        });

    }

    @Override
    public int getItemCount() {
        return connectionItems.size();
    }

    public interface OnItemClickListener {
        void onItemClick(Connection item, int position);
    }

    /**
     * Looks up the avatar, name and online-marker views once per inflated cell, so that binding
     * only has to fill them in.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{
        ImageView avatar;
        TextView tvFullName;
        View rootView;
        View imOnline;
        public ViewHolder(View v){
            super(v);
            rootView = v;
            this.avatar = v.findViewById(R.id.user_grid_item_avatar);
            this.tvFullName = rootView.findViewById(R.id.user_grid_item_fullname);
            this.imOnline = rootView.findViewById(R.id.user_grid_item_online);
        }
    }

    /**
     * Appends without notifying RecyclerView, so the caller must call a notify method before the
     * grid shows the new item.
     */
    public void add(Connection object) {
            connectionItems.add(object);
        }


    /**
     * Like add, this appends the whole collection and leaves the notification to the caller.
     */
    public void addAll(Collection<? extends Connection> collection) {
        connectionItems.addAll(collection);
    }

    // Returns the other side of each connection, relative to the logged-in user
    public ArrayList<User> getAllItems(){
        // The logged-in user's id is read once and compared with each connection's destination id.
        long owner_id = DongDuaApp.getLoggedInUser().getId();
        ArrayList<User> userList = new ArrayList<>();
        for (int i=0 ; i<connectionItems.size() ; i++){
            Connection connection = connectionItems.get(i);
            // Gives one user per connection, in the same order as connectionItems, so an adapter
            // position indexes the same entry in the returned list.
            if (connection.getDst_user_id() == owner_id){
                userList.add(connection.getSrc_user());
            }else{
                userList.add(connection.getDst_user());
            }

        }

        return userList;
    }


}
