/*
 * Public chat screen backed by the "chatboxs" node of the Firebase database. onActivityCreated
 * builds the message adapter and the emoticon adapter only if they are still null. Because they
 * live in fields, a recreated view reuses them, while every view is looked up again and attached
 * to them. Messages are pushed to the same node that the adapter queries, so a sent message comes
 * back through the adapter like any other. The adapter listens only between onResume and onPause.
 */
package vn.garrevel.dongdua.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.firebase.ui.database.SnapshotParser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;

import esse.dongdua.common.ChatBox;

import java.util.Map;
import java.util.regex.Pattern;

import vn.garrevel.dongdua.CommonScreen;
import vn.garrevel.dongdua.DongDuaApp;
import vn.garrevel.dongdua.MainActivity;
import vn.garrevel.dongdua.R;
import vn.garrevel.dongdua.friend.ViewFriendScreen;
import vn.garrevel.dongdua.message.EmoticonAdapter;
import vn.garrevel.dongdua.profile.PersonalScreen;

public class ChatBoxScreen extends CommonScreen {
    /**
     * Database child that messages are both written to and read from.
     */
    public static final String CHATBOX_MESSAGE_CHILD = "chatboxs";
    RecyclerView messageListView;
    EditText msgContent;
    private RecyclerView.LayoutManager emoticonListLayoutManager;
    private LinearLayoutManager messageListLayoutManager;
    private DatabaseReference mDatabaseReference;
    ChatBoxMessageListAdapter messageListAdapter;
    View sendMsgButton;
    View sendMsgLayout;
    View emoticonButton;
    EmoticonAdapter emoticonAdapter;
    RecyclerView emoticonListView;

    ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.chat_box, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MainActivity main = (MainActivity) getActivity();
        if (main != null && !main.isFinishing()) {
            progressBar = rootView.findViewById(R.id.chat_box_progress_bar);
            messageListLayoutManager = new LinearLayoutManager(getActivity());
            // Stacking from the end keeps the newest messages at the bottom of the screen.
            messageListLayoutManager.setStackFromEnd(true);

            mDatabaseReference = DongDuaApp.getFirebaseDatabase().getReference().child(CHATBOX_MESSAGE_CHILD);
            SnapshotParser<ChatBox> parser = new SnapshotParser<ChatBox>() {
                @Override
                public ChatBox parseSnapshot(@NonNull DataSnapshot snapshot) {
                    // The snapshot key becomes the ChatBox id. This is the key that push()
                    // generated when the message was sent.
                    ChatBox chatbox = snapshot.getValue(ChatBox.class);
                    if (chatbox != null) {
                        chatbox.setId(snapshot.getKey());
                    }
                    // Hides the progress bar as soon as any message is parsed. With no messages,
                    // the parser never runs and the bar stays visible.
                    progressBar.setVisibility(View.GONE);
                    return chatbox;
                }
            };

            // The query is the whole child node, so every stored message is loaded.
            FirebaseRecyclerOptions<ChatBox> options = new FirebaseRecyclerOptions.Builder<ChatBox>().setQuery(mDatabaseReference, parser).build();

            // Reusing the adapter across view recreation keeps the single data observer registered
            // below.
            if (messageListAdapter == null) {
                messageListAdapter = new ChatBoxMessageListAdapter(options, new ChatBoxMessageListAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(ChatBox item) {
                        CommonScreen screen;
                        // Tapping your own message opens your profile, and tapping anyone else's
                        // opens their friend view.
                        if (item.getMsg_from() == DongDuaApp.getLoggedInUser().getId()) {
                            screen = new PersonalScreen();
                        } else {
                            screen = ViewFriendScreen.newInstance(item.getFrom_user());
                        }
                        ((MainActivity) getActivity()).replaceScreen(screen);
                    }
                });
                // Registered once with the adapter, so a recreated view adds no second observer.
                messageListAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onItemRangeInserted(int positionStart, int itemCount) {
                        super.onItemRangeInserted(positionStart, itemCount);
                        int msgCount = messageListAdapter.getItemCount();
                        int lastVisiblePosition = messageListLayoutManager.findLastCompletelyVisibleItemPosition();
                        // Auto-scrolls only when no row is fully visible (-1), or when the insert
                        // is at the end and the user was viewing the previous last row. For
                        // example, with 10 rows a new message at 10 gives msgCount 11: if row 9 is
                        // fully visible it scrolls, and if the user is up at row 5 it does not.
                        if (lastVisiblePosition == -1 || (positionStart >= (msgCount - 1) && lastVisiblePosition == (positionStart - 1))) {
                            messageListView.scrollToPosition(positionStart);
                        }
                    }
                });
            }

            emoticonButton = rootView.findViewById(R.id.chat_box_emoticon_icon_bt);
            emoticonListView = rootView.findViewById(R.id.chat_box_emoticon_list);
            emoticonListView.setHasFixedSize(true);
            emoticonListLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            emoticonListView.setLayoutManager(emoticonListLayoutManager);

            if (emoticonAdapter == null) {
                emoticonAdapter = new EmoticonAdapter(getActivity(), new EmoticonAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(Map.Entry<Pattern, Bitmap> item) {
                        // The emoticon key is a quoted regex. Removing the \Q and \E markers
                        // leaves the literal code, so "\Qabc\E" becomes "abc".
                        String code = item.getKey().pattern().replace("\\Q", "").replace("\\E", "");
                        // The code is appended after a space, so it stays a separate token in the
                        // message.
                        msgContent.setText(msgContent.getText().toString() + " " + code);
                    }
                });
                // The emoticon list is filled once, when the adapter is first created.
                emoticonAdapter.addAll(DongDuaApp.getEmoticons().entrySet());
            }
            // The existing adapters are attached to the freshly inflated views on each call.
            emoticonListView.setAdapter(emoticonAdapter);

            messageListView = rootView.findViewById(R.id.chat_box_list_message);
            messageListView.setHasFixedSize(true);
            messageListView.setLayoutManager(messageListLayoutManager);
            messageListView.setAdapter(messageListAdapter);

            msgContent = rootView.findViewById(R.id.chat_box_msg_content);
            msgContent.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    // The keyboard's send action sends the message, and returning true consumes
                    // it. Other actions fall through to the default handling.
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        sendMessage();
                        return true;
                    }
                    return false;
                }
            });
            sendMsgLayout = rootView.findViewById(R.id.chat_box_send_msg_layout);
            sendMsgButton = rootView.findViewById(R.id.chat_box_send_icon_bt);
            sendMsgButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendMessage();
                }
            });
            emoticonButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (emoticonListView.getVisibility() == View.VISIBLE) {
                        hideEmoticon();
                    } else {
                        showEmoticon();
                    }
                }
            });
        } else {
            Log.i(TAG, "Why activity is null:" + main);
        }
    }

    void sendMessage() {
        // Empty input is ignored.
        if (msgContent.length() == 0) return;
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(msgContent.getWindowToken(), 0);
        // The button is re-enabled right after the write is started. The write is not awaited, so
        // this only blocks clicks during the method call itself.
        sendMsgButton.setEnabled(false);
        ChatBox chatbox = new ChatBox();
        chatbox.setContent(msgContent.getText().toString());
        chatbox.setFrom_user(DongDuaApp.getLoggedInUser());
        chatbox.setMsg_from(DongDuaApp.getLoggedInUser().getId());
        // push() creates a new unique child key. The parser later reads that key back as the
        // message id.
        mDatabaseReference.push().setValue(chatbox);
        msgContent.setText("");
        sendMsgButton.setEnabled(true);
    }

    void showEmoticon() {
        emoticonListView.setVisibility(View.VISIBLE);
    }

    void hideEmoticon() {
        emoticonListView.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        // Stops the Firebase listener while the screen is not in the foreground. onResume starts
        // it again, and the two calls must stay paired.
        messageListAdapter.stopListening();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        messageListAdapter.startListening();
    }

    @Override
    public String myTitle() {
        return "Vỉa hè ";
    }
}
