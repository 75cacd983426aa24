/*
 * Turns a list of Update records into RecyclerView rows, each showing the record's user with
 * avatar, age, location, online icon, time and either text or an uploaded image. Callers fill the
 * backing list through add or addAll and must then call notifyDataSetChanged themselves.
 * onBindViewHolder reads the Update at a position and fills a ViewHolder whose views were looked
 * up once per inflated row. A row click hands the listener a fresh user list from getAllUser
 * together with the row's current adapter position, so indexes in that list match row positions.
 */
package vn.garrevel.dongdua.random;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import esse.dongdua.common.Update;
import esse.dongdua.common.User;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

import vn.garrevel.dongdua.DongDuaApp;
import vn.garrevel.dongdua.GlideApp;
import vn.garrevel.dongdua.R;

public class NearByListAdapter
        extends RecyclerView.Adapter<NearByListAdapter.ViewHolder> {

    /**
     * Receives the user list built by getAllUser and the clicked row's adapter position, which
     * indexes into that list.
     */
    public interface OnItemClickListener {
        void onItemClick(ArrayList<User> items, int position);
    }

    public static final String TAG = NearByListAdapter.class.getCanonicalName();
    /**
     * Backing list for every row; add and addAll append here without notifying, so the caller owns
     * the notify call.
     */
    ArrayList<Update> items = new ArrayList<>();
    /**
     * Called on every row click without a null check, so the constructor argument must be non-null
     * for clicks to work.
     */
    OnItemClickListener listener;

    public NearByListAdapter(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.update_list_view_item, parent, false);

        return new ViewHolder(itemView);
    }

    /**
     * Binds one Update. An Update without a user hides the row and returns before any other view
     * is touched.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Update update = items.get(position);
        // Visibility is set on every bind because rows are recycled: a row hidden for a user-less
        // Update must be shown again when it is reused.
        holder.rootView.setVisibility(update.getUser() == null ? View.GONE : View.VISIBLE);
        if (update.getUser() == null) {
            return;
        }
        holder.tvFullname.setText(update.getUser().getFullname());

        // The avatar URL appends the user's avatar id to a fixed query; Glide shows the loading
        // image meanwhile and the default avatar on failure.
        String avatarUrl = "https://media-host.example/images?s=64&c=true&id=" + update.getUser().getAvatar();
        GlideApp
                .with(holder.rootView.getContext())
                .load(avatarUrl)
                .placeholder(R.mipmap.loading_image)
                .error(R.mipmap.default_avatar)
                .into(holder.imAvatar);

        Calendar cal = Calendar.getInstance();
        int thisYear = cal.get(Calendar.YEAR);

        // Age is only the difference in years, so a user whose birthday has not come yet this year
        // is shown one year older.
        int age = thisYear - update.getUser().getBirth_year();
        // Gender 0 takes the first label and every other value takes the second.
        String ageString = update.getUser().getGender() == 0 ? "Nam, " + age + " tuổi" : "Nữ, " + age + " tuổi";

        holder.tvAge.setText(ageString);

        // update type 1 is an uploaded image
        if (update.getUpdate_type() == Update.UPDATE_TYPE_UPLOAD_IMAGE) {
            // The image group is set in both branches so a recycled row never keeps the previous
            // record's visibility.
            holder.imageViewGroup.setVisibility(View.VISIBLE);
            String imageUrl = "https://media-host.example/images?s=64&c=true&id=" + update.getImage();
            GlideApp.with(holder.rootView.getContext())
                    .load(imageUrl)
                    .placeholder(R.mipmap.loading_image)
                    .error(R.mipmap.default_avatar)
                    .into(holder.showImage);
            holder.tvContent.setText("đã tải lên 1 ảnh");
        } else {
            holder.imageViewGroup.setVisibility(View.GONE);
            holder.tvContent.setText(update.getUpdate_content());
        }
        // The time text is derived from created_time by DongDuaApp.calculateTime; NearByScreen
        // fills created_time with the user's last online time.
        holder.tvTime.setText(DongDuaApp.calculateTime(update.getCreated_time()));

        // The default text is district then province; it is replaced below only for a non-null
        // nation that differs, ignoring case, from the domestic name.
        String infoText = "ở " + update.getUser().getDistrict() + ", " + update.getUser().getProvince();

        if (update.getUser().getNation() != null && !update.getUser().getNation().equalsIgnoreCase("Việt Nam")) {
            infoText = "ở " + update.getUser().getProvince() + ", " + update.getUser().getNation();
        }
        holder.tvLocation.setText(infoText);
        // The line is hidden only when both nation and province are null; a null district alone
        // still shows the text.
        if (update.getUser().getNation() == null && update.getUser().getProvince() == null) {
            holder.tvLocation.setVisibility(View.GONE);
        } else {
            holder.tvLocation.setVisibility(View.VISIBLE);
        }

        // An online value of 0 selects the online icon and any other value the offline one.
        if (update.getUser().getOnline() == 0) {
            holder.imgOnline.setImageResource(R.mipmap.online_icon);
        } else {
            holder.imgOnline.setImageResource(R.mipmap.ic_offline);
        }
        // holder.getAdapterPosition() is read at click time, not captured from the bind position,
        // so the index stays correct after items before this row shift.
        holder.rootView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAllUser is rebuilt on each click, so the listener sees the list as it
                        // is at that moment.
                        listener.onItemClick(
                                NearByListAdapter.this.getAllUser(), holder.getAdapterPosition());
                    }
                });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Caches the row's child views once per inflation so binding does not search the view tree
     * each time.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvFullname;
        ImageView imAvatar;
        TextView tvAge;
        TextView tvContent;
        TextView tvTime;
        TextView tvLocation;
        View imageViewGroup;
        ImageView showImage;
        ImageView imgOnline;

        View rootView;

        public ViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            tvFullname = itemView.findViewById(R.id.update_list_view_item_fullname);
            imAvatar = rootView.findViewById(R.id.update_list_view_item_avatar);
            tvAge = rootView.findViewById(R.id.update_list_view_item_age);
            tvContent = rootView.findViewById(R.id.update_list_view_item_content);
            imageViewGroup = rootView.findViewById(R.id.update_list_view_show_image_group);
            showImage = rootView.findViewById(R.id.update_list_view_show_image_item);
            tvTime = rootView.findViewById(R.id.update_list_view_item_time);
            tvLocation = rootView.findViewById(R.id.update_list_view_item_location);
            imgOnline = rootView.findViewById(R.id.update_list_item_online_img);

        }
    }

    /**
     * Appends without notifying; the caller must call notifyDataSetChanged afterwards.
     */
    public void addAll(Collection<? extends Update> newItem) {
        this.items.addAll(newItem);
    }

    public void add(Update newItem) {
        this.items.add(newItem);
    }

    /**
     * Returns the live backing list, so changes made through it change the adapter's data.
     */
    public ArrayList<Update> getAllItems() {
        return items;
    }

    /**
     * Builds one entry per Update in order, null where an Update has no user, so index i always
     * matches adapter position i.
     */
    public ArrayList<User> getAllUser() {
        ArrayList<User> result = new ArrayList<>();
        for (Update update : items) {
            result.add(update.getUser());
        }
        return result;
    }
}
