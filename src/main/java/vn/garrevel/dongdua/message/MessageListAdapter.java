/*
 * Shows the user's conversations in a RecyclerView, newest first. Items are kept in a SortedList
 * ordered by last time, descending; add and addAll insert into it, and onBindViewHolder fills a
 * recycled row from the item at a position and makes its text bold when the item is unread.
 * Tapping a row marks that item read, restyles the row, then hands the item to the
 * OnItemClickListener given at construction. The SortedList callbacks report no changes, so after
 * adding items the caller must notify the adapter itself.
 */
package vn.garrevel.dongdua.message;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import esse.dongdua.common.MessageListItem;

import java.util.Collection;

import vn.garrevel.dongdua.DongDuaApp;
import vn.garrevel.dongdua.GlideApp;
import vn.garrevel.dongdua.R;

public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.ViewHolder> {
    /**
     * Ordered by the comparator set up in the constructor, so position 0 holds the conversation
     * with the largest last time.
     */
    private SortedList<MessageListItem> items;
    private Context context;
    private OnItemClickListener listener;
    /**
     * Looks up the row's child views once per inflated row, so binding does not search the layout
     * again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        ImageView imAvatar, imgOnline;
        TextView tvFullname, tvTime, tvContent;
        public ViewHolder(View v) {
            super(v);
            rootView = v;
            tvFullname = v.findViewById(R.id.message_list_item_fullname);
            tvContent = rootView.findViewById(R.id.message_list_item_content);
            tvTime = rootView.findViewById(R.id.message_list_item_time);
            imAvatar = rootView.findViewById(R.id.message_list_item_avatar);
            imgOnline = rootView.findViewById(R.id.message_list_item_online_img);
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public MessageListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        // create a new view
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
        );
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is still passed so the row gets layout params that fit it.
        View v = inflater.
                inflate(R.layout.message_list_item, parent, false);
        return new MessageListAdapter.ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final MessageListItem item = items.get(position);

        holder.tvFullname.setText(item.getWith_user().getFullname());
        holder.tvContent.setText(item.getLastMessage());
        holder.tvTime.setText(DongDuaApp.calculateTime(item.getLastTime()));
        // The avatar value is appended to the query as is, with no encoding.
        String url = "https://app.example/images?s=64&c=true&id=" + item.getWith_user().getAvatar();
        // The loading image shows while the avatar loads, and the default avatar replaces it if
        // the load fails.
        GlideApp.with(context).load(url).placeholder(R.mipmap.loading_image).error(R.mipmap.default_avatar).into(holder.imAvatar);

        // Both styles must be set on every bind, because a recycled holder may still carry the
        // bold text of an earlier unread row.
        updateReadStatus(holder, item.isHasUnread());

        holder.rootView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The item is read once opened, so a later bind keeps the row's styling plain.
                item.setHasUnread(false);
                // Restyles the visible row at once instead of waiting for a rebind.
                updateReadStatus(holder, false);
                // The listener receives the item only after it has been marked read.
                listener.onItemClick(item);
            }
        });
    }
    /**
     * Sets all three text views of the row to bold when unread is true and to normal otherwise,
     * keeping each view's current typeface family.
     */
    void updateReadStatus(ViewHolder holder, boolean unread) {
        if (unread) {
            holder.tvFullname.setTypeface(holder.tvFullname.getTypeface(), Typeface.BOLD);
            holder.tvContent.setTypeface(holder.tvContent.getTypeface(), Typeface.BOLD);
            holder.tvTime.setTypeface(holder.tvTime.getTypeface(), Typeface.BOLD);
        } else {
            holder.tvFullname.setTypeface(holder.tvFullname.getTypeface(), Typeface.NORMAL);
            holder.tvContent.setTypeface(holder.tvContent.getTypeface(), Typeface.NORMAL);
            holder.tvTime.setTypeface(holder.tvTime.getTypeface(), Typeface.NORMAL);
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return items.size();
    }
    /**
     * The context is kept for inflating rows and loading avatars, and the listener receives each
     * tapped item.
     */
    public MessageListAdapter(Context activity, OnItemClickListener listener) {
        context = activity;
        items = new SortedList<MessageListItem>(MessageListItem.class, new SortedList.Callback<MessageListItem>(){

            @Override
            public int compare(MessageListItem o1, MessageListItem o2) {
                // Descending by last time: for times 200 and 100 this returns -1, so the item with
                // 200 comes first.
                if (o1.getLastTime() > o2.getLastTime())
                    return -1;
                else if (o1.getLastTime() < o2.getLastTime())
                    return 1;
                else
                    return 0;
            }

            // These four callbacks do nothing, so RecyclerView hears of no insert, removal, move
            // or change, and callers must refresh it with notifyDataSetChanged.
            @Override
            public void onInserted(int position, int count) {

            }

            @Override
            public void onRemoved(int position, int count) {

            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {

            }

            @Override
            public void onChanged(int position, int count) {

            }

            @Override
            public boolean areContentsTheSame(MessageListItem oldItem, MessageListItem newItem) {
                // Only the time is compared, so a replacement item with a new message but the same
                // time counts as unchanged.
                return oldItem.getLastTime() == newItem.getLastTime();
            }

            @Override
            public boolean areItemsTheSame(MessageListItem item1, MessageListItem item2) {
                // Row identity is the conversation id, so two conversations with the same
                // timestamp stay two rows.
                return item1.getId().equals(item2.getId());
            }
        });
        this.listener = listener;
    }

    /**
     * SortedList looks for an existing entry only among items that compare equal, that is, items
     * with the same last time; one with the same id is replaced, and otherwise a new row is
     * inserted.
     */
    public void add(MessageListItem object) {
        items.add(object);
    }

    /**
     * The batch is sorted and merged in one pass, with the same duplicate rule as add.
     */
    public void addAll(Collection<MessageListItem> collection) {
        items.addAll(collection);
    }
    public interface OnItemClickListener {
        void onItemClick(MessageListItem item);
    }

}
