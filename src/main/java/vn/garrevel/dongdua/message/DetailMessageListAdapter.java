/*
 * Turns the messages of one conversation into chat rows, each row shown as my bubble or the
 * partner's bubble. FirebaseUI keeps the list in sync with the database query and calls
 * onBindViewHolder with each parsed Message. The text of a row depends on content_type and
 * msg_type: a gift, an invitation, an accepted invitation, a normal message with emoticons, or
 * plain content. withUser gives the partner's name and gender for the generated sentences.
 */
package vn.garrevel.dongdua.message;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.storage.StorageReference;

import esse.dongdua.common.Message;
import esse.dongdua.common.User;

import vn.garrevel.dongdua.DongDuaApp;
import vn.garrevel.dongdua.GlideApp;
import vn.garrevel.dongdua.R;

public class DetailMessageListAdapter extends FirebaseRecyclerAdapter<Message, DetailMessageListAdapter.ViewHolder> {
    static final String TAG = DetailMessageListAdapter.class.getCanonicalName();
    /**
     * The partner whose name and gender fill the generated gift and invitation texts.
     */
    User withUser;

    public DetailMessageListAdapter (FirebaseRecyclerOptions<Message> options, User withUser) {
        super(options);

        this.withUser = withUser;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.chat_item, parent, false);
        return new ViewHolder(itemView);
    }
    @Override
    protected void onBindViewHolder(ViewHolder holder, int position, Message model) {
        // Logs every bind, including the message content.
        Log.i(TAG, "new message item with content type=" + model.getContent_type() +
                "- message type=" + model.getMsg_type() +
                "-" + model.getContent());

        // Points tvContent and tvTime at the views of the bubble that matches the sender, and
        // hides the other bubble. This runs again on every bind because a recycled holder may have
        // shown the other side before.
        if (model.getFrom() == DongDuaApp.getLoggedInUser().getId()) {
            holder.tvContent = holder.rootView.findViewById(R.id.chat_screen_list_item_content);
            holder.tvTime = holder.rootView.findViewById(R.id.chat_screen_list_item_time);

            holder.send_from_me_view.setVisibility(View.VISIBLE);
            holder.send_to_me_view.setVisibility(View.GONE);

        } else {
            holder.tvContent = holder.rootView.findViewById(R.id.chat_screen_list_item_content_to_me);
            holder.tvTime = holder.rootView.findViewById(R.id.chat_screen_list_item_time_to_me);

            holder.send_from_me_view.setVisibility(View.GONE);
            holder.send_to_me_view.setVisibility(View.VISIBLE);
        }
        // A reused holder may still show a gift image or an accept panel; only the rows below that
        // need them show them again.
        holder.rootView.findViewById(R.id.chat_item_image).setVisibility(View.GONE);
        holder.rootView.findViewById(R.id.chat_screen_list_item_someone_like_me_layout).setVisibility(View.GONE);
        // content_type 1 marks a gift, and it is checked before msg_type. The gift picture is
        // loaded from Firebase Storage, using the message content as the file name under the
        // upload/images path.
        if (model.getContent_type() == 1) {
            //GIFT
            String msg = withUser.getFullname() + " gửi tặng bạn một món quà";

            if (model.getFrom() == DongDuaApp.getLoggedInUser().getId()) {
                msg = "Bạn gửi tặng " + withUser.getFullname() + " một món quà ";
            }
            holder.tvContent.setText(msg);
            holder.tvTime.setText(DongDuaApp.calculateTime(model.getCreated_time()));
            ImageView imageView = holder.rootView.findViewById(R.id.chat_item_image);
            StorageReference giftImageRef = DongDuaApp.getFirebaseStorage().getReferenceFromUrl("gs://chat-app.example/upload/images/" + model.getContent());
            GlideApp.with(holder.rootView.getContext())
                    .load(giftImageRef)
                    .into(imageView);
            imageView.setVisibility(View.VISIBLE);
        } else {
            // An invitation (msg_type 2). The receiver sees a question that uses a pronoun chosen
            // by the partner's gender, and the sender sees a sentence saying they made the offer.
            if (model.getMsg_type() == 2 ) {
                //INVITE
                String msg = withUser.getFullname() + " muốn đong đưa cùng bạn. ";

                if (model.getMsg_to() == DongDuaApp.getLoggedInUser().getId()) {
                    if (withUser.getGender() == 0) {
                        msg += "Bạn có ưng anh ấy không?";
                    } else {
                        msg += "Bạn có ưng cô ấy không?";
                    }
                } else {
                    msg = "Bạn ngỏ lời muốn đong đưa cùng " + withUser.getFullname();
                }
                holder.tvContent.setText(msg);
                holder.tvTime.setText(DongDuaApp.calculateTime(model.getCreated_time()));

                // The accept panel appears only for an unread invitation addressed to the
                // signed-in user.
                if (model.getRead() == 0 && model.getMsg_to() == DongDuaApp.getLoggedInUser().getId()) {
                    holder.rootView.findViewById(R.id.chat_screen_list_item_someone_like_me_layout).setVisibility(View.VISIBLE);
                    holder.rootView.findViewById(R.id.chat_screen_list_item_someone_like_me_accept).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                }
            } else {
                // An accepted invitation (msg_type 4). Its wording depends on whether the
                // signed-in user is the one receiving the message.
                if (model.getMsg_type() == 4) {
                    //INVITED ACCEPT
                    String friendname = withUser.getFullname();
                    String msg;
                    if (model.getMsg_to() == DongDuaApp.getLoggedInUser().getId()) {
                        msg = friendname + " đã nhận lời mời đong đưa cùng bạn";
                    } else {
                        msg = "Bạn đã nhận lời đong đưa cùng " + withUser.getFullname();
                    }
                    holder.tvContent.setText(msg);
                    holder.tvTime.setText(DongDuaApp.calculateTime(model.getCreated_time()));
                } else {
                    // Only normal messages (msg_type 1) have their text passed through
                    // getSmiledText to insert emoticons; other types show the raw content.
                    if (model.getMsg_type() == 1) {
                        //NORMAL MESSAGE
                        Log.i(TAG, "message from other=" + model.getContent());
                        holder.tvContent.setText(DongDuaApp.getSmiledText(holder.rootView.getContext(), model.getContent()));
                    } else {
                        holder.tvContent.setText(model.getContent());
                    }
                    holder.tvTime.setText(DongDuaApp.calculateTime(model.getCreated_time()));
                }
            }
        }
        // Brings both bubbles' star images to the front after the visibility changes above, so
        // they draw over the other views in the row.
        holder.rootView.findViewById(R.id.chat_start_img).bringToFront();
        holder.rootView.findViewById(R.id.chat_start_img_to_me).bringToFront();
    }
    //IMPLEMENT VIEWHOLDER PATTERN
    public static class ViewHolder extends RecyclerView.ViewHolder{
        View rootView;
        View send_from_me_view, send_to_me_view;
        TextView tvContent, tvTime;

        public ViewHolder(View v) {
            super(v);
            rootView = v;
            send_from_me_view = v.findViewById(R.id.chat_item_from_me);
            send_to_me_view = rootView.findViewById(R.id.chat_item_to_me);
        }

    }
}
