/*
 * Shows one conversation with one other user and sends text messages to them through the Firebase
 * Realtime Database. Each side keeps its own copy of the thread, under messages/<owner firebase
 * uid>/<other user's id>. The screen reads from the signed-in user's copy and writes each sent
 * message to both copies. The partner comes from newInstance, or from the fragment arguments when
 * the system recreates the screen. Setup runs in onActivityCreated, and the message adapter
 * listens for changes only between onResume and onPause.
 */
package vn.garrevel.dongdua.message;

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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.firebase.ui.database.SnapshotParser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;

import esse.dongdua.common.Message;
import esse.dongdua.common.User;

import java.util.Calendar;
import java.util.Map;
import java.util.regex.Pattern;

import vn.garrevel.dongdua.CommonScreen;
import vn.garrevel.dongdua.DongDuaApp;
import vn.garrevel.dongdua.GlideApp;
import vn.garrevel.dongdua.MainActivity;
import vn.garrevel.dongdua.R;
import vn.garrevel.dongdua.friend.ViewFriendScreen;

public class ChatScreen extends CommonScreen {
    View sendMsgLayout;
    View sendMsgButton, emoticonButton;
    EditText msgContent;
    RecyclerView messageListView, emoticonListView;
    User withUser;
    /**
     * Node messages/<my firebase uid>/<partner id>, which holds my copy of this thread; it is the
     * source of the message list and the target of every send.
     */
    DatabaseReference mDatabaseReferenceFromMe;
    /**
     * Node messages/<partner firebase uid>/<my id>, which holds the partner's copy; it stays null
     * when the partner has no firebase uid.
     */
    DatabaseReference mDatabaseReferenceToUser;
    /**
     * Starts as true; newInstance is the only place it is set, so a screen the system recreates
     * keeps this default.
     */
    boolean security = true;
    LinearLayoutManager messageLayoutManager;
    EmoticonAdapter emoticonAdapter;

    DetailMessageListAdapter messageListAdapter;
    @Override
    public String myTitle() {
        // Before withUser is set, the title is null.
        if (withUser != null) {
            return withUser.getFullname();
        }
        return null;
    }

    public ChatScreen() {
        // This screen hides the search and settings button that CommonScreen can show.
        showSearchSettingButton = false;
    }
    private void setWithUserAndSecure(User withUser, boolean security) {
        this.withUser = withUser;
        this.security = security;
    }
    /**
     * withUser must not be null, because getId() is read on it here. For user 2, the security flag
     * is forced to true whatever value is passed in. withUser is kept in the arguments too, for a
     * screen that the system recreates.
     */
    public static ChatScreen newInstance(User withUser, boolean security) {
        ChatScreen cs = new ChatScreen();

        // chats with user 2 are always secure
        cs.setWithUserAndSecure(withUser, withUser.getId() == 2 ? true : security);
        Bundle args = new Bundle();
        args.putString("withUser", DongDuaApp.gson.toJson(withUser));
        cs.setArguments(args);
        return cs;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // When the system recreates the screen through the no-argument constructor, withUser is
        // still null, so it is rebuilt from the JSON that newInstance stored. Only withUser is
        // restored this way; security is not.
        if (withUser == null) withUser = DongDuaApp.gson.fromJson(getArguments().getString("withUser"), User.class);
        rootView = inflater.inflate(R.layout.chat_screen, container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final MainActivity parentActivity = (MainActivity) getActivity();
        // Setup stops early if the screen is detached or its activity is finishing, so none of the
        // views below are wired in that case.
        if (parentActivity == null || parentActivity.isFinishing()) {
            Log.i(TAG, "Why activity is null:" + parentActivity);
            return;
        }

        rootView.findViewById(R.id.chat_screen_user_info_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ViewFriendScreen screen = ViewFriendScreen.newInstance(withUser);
                ((MainActivity) getActivity()).replaceScreen(screen);
            }
        });

        emoticonListView = rootView.findViewById(R.id.chat_screen_emoticon_list);

        emoticonListView.setHasFixedSize(true);
        RecyclerView.LayoutManager emoticonLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        emoticonListView.setLayoutManager(emoticonLayoutManager);
        // The emoticon adapter is kept on the fragment, so a recreated view reuses it and the
        // emoticons are not added a second time.
        if (emoticonAdapter == null) {
            emoticonAdapter = new EmoticonAdapter(getActivity(), new EmoticonAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(Map.Entry<Pattern, Bitmap> item) {
                    // The key is a regex, so its pattern() text has to be turned back into the
                    // literal smiley before it goes into the text box.
                    String smiley = item.getKey().pattern();
                    // Strips the \Q and \E quoting markers. For example, Pattern.quote(":)") has
                    // the pattern \Q:)\E, which becomes ":)" here.
                    smiley = smiley.replace("\\Q", "").replace("\\E", "");
                    // Appends a space and then the smiley to the end of the current text, so the
                    // cursor position is ignored.
                    msgContent.setText(msgContent.getText().toString() + " " + smiley);
                }
            });
            emoticonAdapter.addAll(DongDuaApp.getEmoticons().entrySet());
        }
        emoticonListView.setAdapter(emoticonAdapter);
        emoticonButton = rootView.findViewById(R.id.chat_smile_icon_bt);


        messageListView = rootView.findViewById(R.id.chat_screen_list_message);
        messageListView.setHasFixedSize(true);

        messageLayoutManager = new LinearLayoutManager(getActivity());
        // Stacking from the end makes the list open at the newest messages, at the bottom.
        messageLayoutManager.setStackFromEnd(true);
        messageListView.setLayoutManager(messageLayoutManager);

        mDatabaseReferenceFromMe = DongDuaApp.getFirebaseDatabase().getReference()
                .child("messages").child(DongDuaApp.getLoggedInUser().getFirebaseUid()).child("" + withUser.getId());
        // Opening the chat clears the unread flag on my copy of the thread.
        mDatabaseReferenceFromMe.child("has-unread").setValue(false);

        // If the partner has no firebase uid, mDatabaseReferenceToUser stays null, and sendMessage
        // then writes only my copy.
        if (withUser.getFirebaseUid() != null) {
            mDatabaseReferenceToUser = DongDuaApp.getFirebaseDatabase().getReference()
                    .child("messages").child(withUser.getFirebaseUid()).child("" + DongDuaApp.getLoggedInUser().getId());
        }

        SnapshotParser<Message> parser = new SnapshotParser<Message>() {
            @Override
            public Message parseSnapshot(DataSnapshot dataSnapshot) {
                // Takes the node key as the message id. A node that does not map to a Message
                // gives null, and that null is returned unchanged.
                Message msg = dataSnapshot.getValue(Message.class);
                if (msg != null) {
                    msg.setId(dataSnapshot.getKey());
                }
                return msg;
            }
        };

        // Lists the children of my copy's "messages" node.
        FirebaseRecyclerOptions<Message> options =
                new FirebaseRecyclerOptions.Builder<Message>()
                        .setQuery(mDatabaseReferenceFromMe.child("messages"), parser)
                        .build();

        // The adapter and its observer are made once; a recreated view reuses both.
        if (messageListAdapter == null) {
            // Created only once and kept on the fragment, so the observer is registered a single
            // time even when the view is built again.
            messageListAdapter = new DetailMessageListAdapter(options, withUser);
            messageListAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    super.onItemRangeInserted(positionStart, itemCount);
                    //scroll to the newest message only when the latest message is visible
                    int numberOfItems = messageListAdapter.getItemCount();
                    // Returns -1 when no row is fully visible, for example on the first load, and
                    // in that case the list always scrolls.
                    int lastVisiblePosition = messageLayoutManager.findLastCompletelyVisibleItemPosition();
                    // Otherwise it scrolls only when the insert is at the end and the row just
                    // before it was the last fully visible one. Example: with 9 rows, an insert at
                    // 9 makes the count 10; it scrolls if row 8 was visible, and not if the user
                    // had scrolled up to row 5.
                    if (lastVisiblePosition == -1 || (positionStart >= (numberOfItems - 1) && lastVisiblePosition == (positionStart - 1))) {
                        messageListView.scrollToPosition(positionStart);
                    }
                }
            });
        }
        messageListView.setAdapter(messageListAdapter);

        msgContent = rootView.findViewById(R.id.chat_screen_msg_content);

        msgContent.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Only the keyboard's Send action sends; other editor actions return false so the
                // default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendMessage();
                    return true;
                }
                return false;
            }
        });


        sendMsgLayout = rootView.findViewById(R.id.chat_screen_send_msg_layout);
        sendMsgButton = rootView.findViewById(R.id.chat_send_icon_bt);
        sendMsgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        TextView fullname = rootView.findViewById(R.id.chat_screen_fullname);
        fullname.setText(withUser.getFullname());

        Calendar calendar = Calendar.getInstance();
        // The age is the current year minus the birth year, so it can be one higher than the real
        // age until the birthday comes. A gender of 0 picks the first label and any other value
        // picks the second.
        int age = calendar.get(Calendar.YEAR) - withUser.getBirth_year();
        TextView ageContent = rootView.findViewById(R.id.chat_screen_age);
        String tuoi = String.valueOf(age) + " tuổi";
        if (withUser.getGender() == 0) {
            ageContent.setText("Nam, " + tuoi);
        } else {
            ageContent.setText("Nữ, " + tuoi);
        }

        TextView location = rootView.findViewById(R.id.chat_screen_location);
        String at = "ở " + withUser.getDistrict() + ", " + withUser.getProvince();
        // The default format is district and province. When nation is set and is not "Việt Nam" in
        // any letter case, it becomes province and nation; a null nation keeps the default.
        if (withUser.getNation() != null && !withUser.getNation().equalsIgnoreCase("Việt Nam")) {
            at = "ở " + withUser.getProvince() + ", " + withUser.getNation();
        }
        location.setText(at);

        ImageView userAvatarButton = rootView.findViewById(R.id.chat_screen_avatar);
        userAvatarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewFriendScreen screen = ViewFriendScreen.newInstance(withUser);
                ((MainActivity) getActivity()).replaceScreen(screen);
            }
        });
        // The avatar id is appended to a fixed image URL with size and crop parameters.
        String userAvatarURL = "https://chat-app.example/images?s=64&c=true&id=" + withUser.getAvatar();

        // Shows a loading image while the avatar downloads, and the default avatar if it fails.
        GlideApp.with(getActivity())
                .load(userAvatarURL)
                .placeholder(R.mipmap.loading_image)
                .error(R.mipmap.default_avatar)
                .into(userAvatarButton);

        final ImageView onlineStatus = rootView.findViewById(R.id.chat_screen_online_status);
        final TextView lastOnlineTxt = rootView.findViewById(R.id.chat_screen_last_online);
        // An online value of 0 shows the status dot and the online text. Any other value hides the
        // dot and shows the last online time, formatted by DongDuaApp.calculateTime.
        if (withUser.getOnline() == 0) {
            onlineStatus.setVisibility(View.VISIBLE);
            lastOnlineTxt.setText("Đang online");
        } else {
            onlineStatus.setVisibility(View.GONE);
            lastOnlineTxt.setText("Đăng nhập lần cuối " + DongDuaApp.calculateTime(withUser.getLast_time_online()));
        }

        emoticonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (emoticonListView.getVisibility() == View.VISIBLE) {
                    hideEmoticon();
                } else {
                    showEmoticon();
                }
            }
        });
    }
    /**
     * Does nothing when the text box is empty. Otherwise it hides the keyboard, builds a text
     * message (msg_type 1, content_type 0), writes it to both copies, and clears the box.
     */
    void sendMessage() {
        if (msgContent.length() == 0) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(msgContent.getWindowToken(), 0);

        // The button is disabled during the writes and enabled again at the end of this method;
        // the setValue calls do not wait for the server to answer.
        sendMsgButton.setEnabled(false);

        //begin sending
        Message msg = new Message();
        msg.setFrom(DongDuaApp.getLoggedInUser().getId());
        msg.setMsg_to(withUser.getId());
        msg.setMsg_type(1);

        msg.setContent_type(0);
        msg.setContent(msgContent.getText().toString());

        // The same timestamp is written to last-time in both copies.
        long updateTime = System.currentTimeMillis();
        if (mDatabaseReferenceToUser != null) {
            // The partner's copy is written first: the message, me as its "user", has-unread set
            // to true, and the summary fields.
            mDatabaseReferenceToUser.child("messages").push().setValue(msg);
            mDatabaseReferenceToUser.child("user").setValue(DongDuaApp.getLoggedInUser());
            mDatabaseReferenceToUser.child("has-unread").setValue(true);
            mDatabaseReferenceToUser.child("last-message").setValue(msg.getContent());
            mDatabaseReferenceToUser.child("last-time").setValue(updateTime);
        }

        // setRead is called only after the partner's copy has been pushed, so only my own copy of
        // the message is marked as read.
        msg.setRead(1);
        mDatabaseReferenceFromMe.child("messages").push().setValue(msg);
        // My copy stores the partner as its "user" and never sets has-unread.
        mDatabaseReferenceFromMe.child("user").setValue(withUser);
        mDatabaseReferenceFromMe.child("last-message").setValue(msg.getContent());
        mDatabaseReferenceFromMe.child("last-time").setValue(updateTime);

        msgContent.setText("");
        sendMsgButton.setEnabled(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * The emoticon button calls this and hideEmoticon as a toggle, based on the list's current
     * visibility.
     */
    void showEmoticon() {
        emoticonListView.setVisibility(View.VISIBLE);
    }

    void hideEmoticon() {
        emoticonListView.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        // Stops the Firebase listener while the screen is paused; onResume starts it again.
        messageListAdapter.stopListening();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        messageListAdapter.startListening();
    }
}
