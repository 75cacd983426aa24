/*
 * Fragment that lists the logged-in user's conversations and opens a chat when one is tapped.
 * onActivityCreated wires the RecyclerView to a MessageListAdapter and, only while the adapter is
 * empty, reads the conversations once from the Firebase Realtime Database under messages/<uid>,
 * turning each child into a MessageListItem. onResume hides the list behind a password dialog when
 * a message password is saved in the preferences, and shows it again only once the dialog reports
 * success. onResume relies on the list view found in onActivityCreated, which the fragment
 * lifecycle runs first.
 */
package vn.garrevel.dongdua.message;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import esse.dongdua.common.MessageListItem;
import esse.dongdua.common.RequestResponse;
import esse.dongdua.common.User;

import vn.garrevel.dongdua.CommonScreen;
import vn.garrevel.dongdua.DongDuaApp;
import vn.garrevel.dongdua.MainActivity;
import vn.garrevel.dongdua.OnTaskComplete;
import vn.garrevel.dongdua.R;

public class MessageScreen extends CommonScreen {
    RecyclerView messageListView;
    MessageListAdapter messageListAdapter;
    DatabaseReference mDatabaseReference;

    public MessageScreen() {
        super();
        showSearchSettingButton = false;
    }
    @Override
    public String myTitle() {
        return "Tin nhắn";
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The view built by the base call is not used; rootView holds the inflated message layout,
        // which onActivityCreated searches for the list.
        rootView = inflater.inflate(R.layout.message_screen, container, false);

        return rootView;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final MainActivity activity =(MainActivity)getActivity();
        // Setup is skipped when the fragment has no live activity.
        if (activity != null && !activity.isFinishing()) {
            messageListView = rootView.findViewById(R.id.message_list_view);

            // Adapter changes cannot alter the RecyclerView's own size, which lets it skip a full
            // relayout on updates.
            messageListView.setHasFixedSize(true);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
            messageListView.setLayoutManager(mLayoutManager);
            // The adapter lives in a field, so when this fragment's view is rebuilt, rows already
            // loaded are kept and reattached.
            if (messageListAdapter == null) {
                messageListAdapter = new MessageListAdapter(getActivity(), new MessageListAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(MessageListItem item) {
                        // Opens a chat with the conversation's other user and swaps it in for this
                        // screen.
                        ChatScreen frag = ChatScreen.newInstance(item.getWith_user(), true);
                        ((MainActivity) getActivity()).replaceScreen(frag);
                    }
                });
            }
            messageListView.setAdapter(messageListAdapter);

            // Loading happens only into an empty adapter, so a rebuilt view with rows already
            // present neither reads the database again nor adds rows twice.
            if (messageListAdapter.getItemCount() == 0) {

                mDatabaseReference = DongDuaApp.getFirebaseDatabase().getReference()
                        .child("messages").child(DongDuaApp.getLoggedInUser().getFirebaseUid());

                // A single read, not a live listener, so later messages do not update the list;
                // children are ordered by key by default, so limitToLast(100) takes the 100 with
                // the largest keys.
                mDatabaseReference.limitToLast(100).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Iterable<DataSnapshot> iterables = dataSnapshot.getChildren();
                        for (DataSnapshot snap : iterables) {
                            Log.i(TAG, snap.toString());
                            // A conversation without the flag counts as read.
                            boolean hasUnread = Boolean.TRUE.equals(snap.child("has-unread").getValue(Boolean.class));
                            try {

                                // A child missing last-message or last-time throws here (toString
                                // on null, or a null Long unboxed to long) and is skipped by the
                                // catch below, so partial records never become rows.
                                String lastMsg = snap.child("last-message").getValue().toString();
                                long lastTime = snap.child("last-time").getValue(Long.class);
                                User u = snap.child("user").getValue(User.class);
                                MessageListItem item = new MessageListItem();
                                item.setHasUnread(hasUnread);
                                // The child key becomes the item id that the adapter's
                                // areItemsTheSame compares.
                                item.setId(snap.getKey());
                                item.setLastMessage(lastMsg);
                                item.setLastTime(lastTime);
                                item.setWith_user(u);
                                messageListAdapter.add(item);
                            } catch (Exception e) {
                                Log.i(TAG, "visit but not send message " + e.getMessage());
                            }

                        }
                        // Needed because the adapter's SortedList callbacks report nothing; this
                        // redraws every row once after the whole batch.
                        messageListAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // The check avoids casting a null activity when the fragment is already
                        // detached.
                        if (getActivity() != null)
                            ((MainActivity) getActivity()).showDialogFragment("Lỗi", databaseError.toException().getMessage());
                    }
                });
            }
        } else {
            Log.i(TAG, "Why activity is null:" + activity);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "Message Screen Onresume");

        // An empty or blank saved password means the list is not protected.
        String message_password = prefs.getString(getString(R.string.setting_message_password_dialog), "");
        if (message_password.trim().length() > 0) {
            // Hidden before the dialog appears, so the conversations are not visible while the
            // password is asked.
            messageListView.setVisibility(View.GONE);
            ShowPasswordDialogFragment dialog = ShowPasswordDialogFragment.newInstance(message_password,
                    new OnTaskComplete() {
                        @Override
                        public void onSuccess(RequestResponse result) {
                            messageListView.setVisibility(View.VISIBLE);
                        }

                        // Nothing happens on failure, so the list would stay hidden until the next
                        // resume.
                        @Override
                        public void onFail(RequestResponse result) {

                        }
                    });
            ((MainActivity)getActivity()).showDialogFragment(dialog, "showpassword");
        } else {
            messageListView.setVisibility(View.VISIBLE);
        }
    }
}
