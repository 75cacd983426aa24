/*
 * Firebase-backed chat list adapter. FirebaseRecyclerAdapter supplies each ChatBox from the query
 * in the options and keeps the rows in sync with the database. Each row shows a bold, coloured
 * "Name: " prefix followed by the message with emoticons turned into images, plus a relative time.
 * Tapping a row passes that ChatBox to the listener given to the constructor.
 */
package vn.garrevel.dongdua.home;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;

import esse.dongdua.common.ChatBox;

import vn.garrevel.dongdua.DongDuaApp;
import vn.garrevel.dongdua.R;

public class ChatBoxMessageListAdapter extends FirebaseRecyclerAdapter<ChatBox, ChatBoxMessageListAdapter.ViewHolder> {
    public ChatBoxMessageListAdapter(@NonNull FirebaseRecyclerOptions<ChatBox> options, OnItemClickListener listener) {
        super(options);
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_box_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    protected void onBindViewHolder(@NonNull ViewHolder holder, int position, final ChatBox item) {
        // The prefix is the sender's full name plus ": ", so the spans below cover it exactly.
        SpannableString spannable = new SpannableString(item.getFrom_user().getFullname() + ": ");

        // Gender 1 colours the prefix magenta, and any other value uses dark grey. The span end is
        // the name length + 2, which covers the colon and the space. For example, "An" gives "An:
        // ", which is 4 characters, so the span is 0..4.
        if (item.getFrom_user().getGender() == 1) {
            spannable.setSpan(new ForegroundColorSpan(Color.MAGENTA), 0, item.getFrom_user().getFullname().length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#414042")), 0, item.getFrom_user().getFullname().length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, item.getFrom_user().getFullname().length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // TextUtils.concat keeps the spans of both parts, so the prefix styling survives next to
        // the emoticon images from getSmiledText.
        CharSequence content = TextUtils.concat(spannable, DongDuaApp.getSmiledText(holder.rootView.getContext(), item.getContent()));
        holder.tvContent.setText(content);
        // The time is shown relative, computed by calculateTime from the stored creation time.
        holder.tvTime.setText(DongDuaApp.calculateTime(item.getCreated_time()));
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The whole row is clickable and passes the bound item, which is captured as final
                // for the listener.
                listener.onItemClick(item);
            }
        });
    }

    public interface OnItemClickListener {
        void onItemClick(ChatBox item);
    }

    /**
     * Set once in the constructor and not null-checked before use.
     */
    OnItemClickListener listener;

    /**
     * Caches the row's content and time views so they are looked up once per row, not once per
     * bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvContent;
        TextView tvTime;
        View rootView;

        public ViewHolder(@NonNull View view) {
            super(view);
            rootView = view;
            tvContent = view.findViewById(R.id.chat_box_list_item_content);
            tvTime = rootView.findViewById(R.id.chat_box_list_item_time);
        }
    }
}
