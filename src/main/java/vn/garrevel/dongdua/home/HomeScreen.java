/*
 * Shows a live list of updates read from the "updates" node of the Firebase database, newest
 * first, and opens a profile screen when a row's user is tapped. onCreateView only inflates the
 * layout. onActivityCreated finds the views, builds the adapter once per fragment instance and
 * attaches it to the RecyclerView, so a recreated view is rebound to the same adapter. onResume
 * and onPause start and stop the adapter's listening, which relies on onActivityCreated having set
 * listAdapter first. The progress bar is hidden as soon as a snapshot is parsed or rows are
 * inserted.
 */
package vn.garrevel.dongdua.home;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.firebase.ui.database.SnapshotParser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;

import esse.dongdua.common.Update;
import esse.dongdua.common.User;

import vn.garrevel.dongdua.CommonScreen;
import vn.garrevel.dongdua.DongDuaApp;
import vn.garrevel.dongdua.MainActivity;
import vn.garrevel.dongdua.R;
import vn.garrevel.dongdua.friend.ViewFriendScreen;
import vn.garrevel.dongdua.profile.PersonalScreen;

public class HomeScreen extends CommonScreen{
    public static final String UPDATE_CHILD = "updates";
    /**
     * Query root for the list; it is assigned only when the adapter is first built.
     */
    private DatabaseReference mDatabaseReference;

    private LinearLayoutManager mLayoutManager;

    private ProgressBar progressBar;

    RecyclerView updateListView;
    UpdateListAdapter listAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.home_screen, container, false);
        return rootView;
    }

    @Override
    public void onPause() {
        // Detaches the live query while the screen is not in front; it is paired with
        // startListening in onResume.
        listAdapter.stopListening();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reattaches the live query so the rows follow the database again while the screen is
        // shown.
        listAdapter.startListening();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MainActivity activity = (MainActivity)getActivity();
        // Without a live MainActivity the views are left unbound and no adapter is built.
        if(activity == null || activity.isFinishing()){
            Log.i(TAG, "Why activity is null:" + activity);
            return;
        }
        progressBar = rootView.findViewById(R.id.home_screen_progress);
        updateListView = rootView.findViewById(R.id.update_list_view);
        // A fixed size lets RecyclerView skip measuring the list itself again when only its items
        // change.
        updateListView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        updateListView.setLayoutManager(mLayoutManager);

        // The adapter, its parser and its observers are made once; when the view is recreated, the
        // existing adapter is reattached below with its listeners kept.
        if(listAdapter == null) {
            mDatabaseReference = DongDuaApp.getFirebaseDatabase().getReference().child(UPDATE_CHILD);
            // Turns each child snapshot into an Update and stores the child's key as its id,
            // because the key is not part of the stored value. A null value is returned as null,
            // without an id.
            SnapshotParser<Update> parser = new SnapshotParser<Update>() {
                @Override
                public Update parseSnapshot(DataSnapshot dataSnapshot) {
                    Update update= dataSnapshot.getValue(Update.class);
                    if(update != null){
                        update.setId(dataSnapshot.getKey());
                    }
                    // Hiding the spinner here removes it as soon as the first entry is parsed,
                    // before any row is bound.
                    progressBar.setVisibility(View.GONE);
                    return update;
                }
            };

            FirebaseRecyclerOptions<Update> options =
                    new FirebaseRecyclerOptions.Builder<Update>()
                            .setQuery(mDatabaseReference, parser)
                            .build();

            // A tap passes the row's user. The logged-in user is sent to their own personal
            // screen, and anyone else to a friend view built from that user.
            listAdapter = new UpdateListAdapter(options, new UpdateListAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(User item) {
                    // Open the profile of the clicked user
                    CommonScreen vf = null;
                    // Nếu là chính user thì chuyển đến trang cá nhân
                    if (item.getId() == DongDuaApp.getLoggedInUser().getId()) {
                        vf = new PersonalScreen();
                    } else {
                        vf = ViewFriendScreen.newInstance(item);
                    }
                    mainActivity.replaceScreen(vf);
                }
            });

            // Any insertion, at any position, jumps the list back to row 0, where the adapter's
            // reversed order puts the newest update.
            listAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    super.onItemRangeInserted(positionStart, itemCount);
                    int updateCount = listAdapter.getItemCount();
                    int lastVisiblePosition = mLayoutManager.findLastCompletelyVisibleItemPosition();
                    // Newest items are shown first, so scroll to the top.
                    mLayoutManager.scrollToPosition(0);
                    progressBar.setVisibility(View.GONE);
                }
            });
        }

        // This runs on every call so that a newly inflated RecyclerView gets the adapter kept from
        // before.
        updateListView.setAdapter(listAdapter);
    }

    @Override
    public String myTitle() {
        return "Trang chủ";
    }
}
