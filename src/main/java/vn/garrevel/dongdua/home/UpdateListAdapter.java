/*
 * Binds Firebase Update entries to list rows in reverse order, so the last child of the query is
 * shown at position 0. getItem and onChildChanged flip positions with the same formula, which
 * keeps the bound rows and the change notices in step. onBindViewHolder fills a row from the
 * update's user and content and sends taps to the listener given to the constructor.
 */
package vn.garrevel.dongdua.home;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.common.ChangeEventType;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;

import esse.dongdua.common.Update;
import esse.dongdua.common.User;

import java.util.Calendar;

import vn.garrevel.dongdua.DongDuaApp;
import vn.garrevel.dongdua.GlideApp;
import vn.garrevel.dongdua.R;

public class UpdateListAdapter extends FirebaseRecyclerAdapter<Update, UpdateListAdapter.ViewHolder> {
    public static final String TAG = "vn.garrevel.dongdua.home.UpdateListAdapter";
    /**
     * Phần tử mới nhất nằm trên cùng
     */
    @Override
    public Update getItem(int position) {
        // With 5 items, position 0 reads snapshot index 4 and position 4 reads index 0.
        return super.getItem(getItemCount() - 1 - position);
    }

    /**
     * Positions are reversed as in getItem, so changes are told at the reversed positions. A
     * removal comes at newIndex, counted before it, when one entry more was shown.
     */
    @Override
    public void onChildChanged(ChangeEventType type, DataSnapshot snapshot, int newIndex, int oldIndex) {
        // Example: a fifth entry added at index 4 gives a count of 5, so last is 4 and 4 - 4 = 0,
        // the top row.
        int last = getItemCount() - 1;
        // Example: with 4 entries shown, the newest (index 3) is removed; the count is now 3, last
        // goes from 2 to 3, and 3 - 3 = 0 is the top row.
        if (type == ChangeEventType.REMOVED) last++;
        super.onChildChanged(type, snapshot, last - newIndex, last - oldIndex);
    }

    /**
     * Receives the row's user on each row tap; it holds whatever the constructor was given.
     */
    OnItemClickListener listener;
    public interface OnItemClickListener{
        void onItemClick(User item);
    }

    public UpdateListAdapter(FirebaseRecyclerOptions<Update> options, OnItemClickListener l) {
        super(options);
        this.listener = l;
    }

    @Override
    public UpdateListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.update_list_view_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    protected void onBindViewHolder(ViewHolder holder, int position, final Update item) {
        // With no user attached, the row's views are not set at all and the row is hidden, so a
        // reused row shows nobody's details.
        holder.rootView.setVisibility(item.getUser() == null ? View.GONE : View.VISIBLE);
        if(item.getUser()==null){
            return;
        }
        holder.tvFullname.setText(item.getUser().getFullname());

        // The avatar is fetched by user id; the loading image shows while it loads and the default
        // avatar shows on failure.
        String avatarUrl = "https://app-backend.example/avatars?id="+item.getUser().getId();
        GlideApp.with(holder.rootView.getContext()).load(avatarUrl)
                .placeholder(R.mipmap.loading_image)
                .error(R.mipmap.default_avatar)
                .into(holder.imAvatar);

        // Age is the current calendar year minus the birth year, whatever the birthday. A birth
        // year ten below the current year gives 10.
        int age = Calendar.getInstance().get(Calendar.YEAR) - item.getUser().getBirth_year();
        // A gender of 0 gives "Nam" and any other value gives "Nữ", followed by the age, as in
        // "Nam, 10 tuổi".
        String genderString = "Nam, ";
        if(item.getUser().getGender() != 0){
            genderString = "Nữ, ";
        }
        genderString += age + " tuổi";
        holder.tvAge.setText(genderString);

        // Lấy hình ảnh trong nội dung.
        if(item.getUpdate_type()==Update.UPDATE_TYPE_UPLOAD_IMAGE){
            // Image rows show the image group with a fixed caption instead of the update text.
            // Other types hide the group; this has to be set on every bind because rows are
            // reused.
            holder.imageViewGroup.setVisibility(View.VISIBLE);
            String imglink = "https://app-backend.example/images?s=64&c=true&id="+item.getImage();
            GlideApp.with(holder.rootView.getContext()).load(imglink)
                    .placeholder(R.mipmap.loading_image)
                    .error(R.mipmap.default_avatar)
                    .into(holder.showImage);
            holder.tvContent.setText("đã tải lên 1 ảnh");
        }else{
            holder.imageViewGroup.setVisibility(View.GONE);
            holder.tvContent.setText(item.getUpdate_content());
        }

        holder.tvTime.setText(DongDuaApp.calculateTime(item.getCreated_time()));

        // The default text is district and province. When a nation is set and differs from "Việt
        // Nam", ignoring case, province and nation are shown instead. A null nation keeps the
        // district form.
        String textLoc = "ở "+item.getUser().getDistrict()+", "+item.getUser().getProvince();
        if(item.getUser().getNation() != null &&
                !item.getUser().getNation().equalsIgnoreCase("Việt Nam")){
            textLoc = "ở "+item.getUser().getProvince() +", "+item.getUser().getNation();
        }
        holder.tvLocation.setText(textLoc);
        // The location line is hidden only when nation and province are both null; otherwise it
        // stays visible with the text built above.
        if(item.getUser().getNation() == null && item.getUser().getProvince() == null){
            holder.tvLocation.setVisibility(View.GONE);
        } else {
            holder.tvLocation.setVisibility(View.VISIBLE);
        }

        // An online value of 0 picks the online icon, and any other value picks the offline one.
        if(item.getUser().getOnline() == 0){
            holder.imgOnline.setImageResource(R.mipmap.online_icon);
        }else {
            holder.imgOnline.setImageResource(R.mipmap.ic_offline);
        }
        // A new listener is set on each bind and captures this row's item, so a reused holder
        // forwards the user it currently shows.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(item.getUser());
            }
        });
    }

    /**
     * Holds a row's views, looked up once when the row is inflated so that binding does not search
     * the view tree again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        TextView tvFullname;
        TextView tvAge;
        ImageView imAvatar;
        TextView tvTime;
        TextView tvContent;
        ImageView showImage;
        View imageViewGroup;
        TextView tvLocation;
        ImageView imgOnline;
        public ViewHolder(View v) {
            super(v);
            rootView = v;
            tvFullname = v.findViewById(R.id.update_list_view_item_fullname);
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
}
