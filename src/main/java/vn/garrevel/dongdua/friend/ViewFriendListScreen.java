/*
 * Pages through a list of users one at a time, showing each in a ViewFriendScreen placed in an
 * inner frame. The list and the starting index come from newInstance; the list is also kept as
 * JSON in the fragment arguments and the index in the saved state, so a recreated screen can
 * rebuild both in onCreate. The next and previous menu actions move the index within the list's
 * bounds and swap in the screen for the new user. The title is the current user's full name.
 */
package vn.garrevel.dongdua.friend;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;

import esse.dongdua.common.User;

import java.util.ArrayList;

import vn.garrevel.dongdua.CommonScreen;
import vn.garrevel.dongdua.DongDuaApp;
import vn.garrevel.dongdua.MainActivity;
import vn.garrevel.dongdua.R;

public class ViewFriendListScreen extends CommonScreen {
    /**
     * Holds this screen's own copy of the list passed in, so later changes to the caller's list do
     * not affect it.
     */
    ArrayList<User> userList = new ArrayList<>();
    int currentUserPosition = 0;
    private void setUserListAndPosition(ArrayList<User> userList, int currentPosition) {
        // Turns on the previous and next buttons for this screen.
        showPrvNextButton = true;
        this.userList.addAll(userList);
        this.currentUserPosition = currentPosition;
    }

    public static ViewFriendListScreen newInstance(ArrayList<User> userList, int currentPosition){
        ViewFriendListScreen f = new ViewFriendListScreen();
        f.setUserListAndPosition(userList, currentPosition);
        Bundle args = new Bundle();
        // The list is stored as JSON because the arguments outlive this instance's fields when the
        // system recreates the fragment. The index is not stored here; onSaveInstanceState keeps
        // it instead.
        args.putString("userList", DongDuaApp.gson.toJson(userList));
        f.setArguments(args);
        return f;
    }

    /**
     * A screen that the system recreates takes its list back from the arguments and its position
     * from the saved state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores only when the list is still empty, so an instance that kept its fields does not
        // add the users a second time.
        if (savedInstanceState != null && userList.isEmpty())
            setUserListAndPosition(DongDuaApp.gson.fromJson(getArguments().getString("userList"),
                    new TypeToken<ArrayList<User>>(){}.getType()), savedInstanceState.getInt("position"));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", currentUserPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.view_friend_list_screen, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Shows the user at the starting position in the inner frame, unless the frame already
        // holds one (coming back to this screen). The position is not range-checked here, so the
        // caller must pass a valid index.
        if (getChildFragmentManager().findFragmentById(R.id.view_friend_list_screen_frame) == null)
            setCurrentUser(currentUserPosition);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(TAG, "onOptionsItemSelected");
        if (getActivity()==null) return super.onOptionsItemSelected(item);
        switch(item.getItemId()){
            case R.id.action_next:{
                // Stops at the last index. For example, with 5 users and position 4, 4 >= 5 - 1
                // holds, so a toast is shown and the position stays 4.
                if (userList.size()==0 || currentUserPosition >= userList.size() - 1){
                    Toast.makeText(getActivity(), "Bạn đã ở cuối danh sách", Toast.LENGTH_LONG).show();
                }else{
                    currentUserPosition += 1;
                    setCurrentUser(currentUserPosition);
                }
                return true;
            }
            case R.id.action_prv:{
                // Stops at index 0 with a toast, and the same check blocks moving on an empty
                // list.
                if (userList.size()==0 || currentUserPosition <= 0){
                    Toast.makeText(getActivity(), "Bạn đang ở đầu danh sách", Toast.LENGTH_LONG).show();
                }else{
                    currentUserPosition -= 1;
                    setCurrentUser(currentUserPosition);
                }
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void setCurrentUser(final int position){
        // With an empty list nothing is shown and the position is left unchanged.
        if (userList.size()==0) return;
        currentUserPosition = position;
        // Builds a new ViewFriendScreen for the chosen user and puts it in place of whatever the
        // inner frame held.
        ViewFriendScreen screen = ViewFriendScreen.newInstance(userList.get(position));
        screen.showShowPrvNextButton();
        ((MainActivity)getActivity()).replaceScreenInScreen(R.id.view_friend_list_screen_frame, screen);
    }

    @Override
    public String myTitle() {
        // Returns null when the list is empty, because there is no user to read a name from.
        if (userList.size() > 0) {
            return userList.get(currentUserPosition).getFullname();
        }

        return null;
    }
}
