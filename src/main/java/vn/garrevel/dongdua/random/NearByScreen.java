/*
 * Shows nearby users as a list of Update rows. onActivityCreated wires the RecyclerView to an
 * adapter that is created only once and kept across view recreation, and starts GetRandomRequest
 * only while that adapter is empty. The request fetches a JSON user array in the background;
 * onPostExecute parses it and setViewByListUpdate wraps each user in a synthetic Update carrying a
 * distance text. A row click opens PersonalScreen for the logged-in user and a
 * ViewFriendListScreen at that position for anyone else.
 */
package vn.garrevel.dongdua.random;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;

import esse.dongdua.common.RequestResponse;
import esse.dongdua.common.Update;
import esse.dongdua.common.User;

import java.lang.reflect.Type;
import java.util.ArrayList;

import vn.garrevel.dongdua.CommonScreen;
import vn.garrevel.dongdua.DongDuaApp;
import vn.garrevel.dongdua.MainActivity;
import vn.garrevel.dongdua.R;
import vn.garrevel.dongdua.client.RestClient;
import vn.garrevel.dongdua.friend.ViewFriendListScreen;
import vn.garrevel.dongdua.profile.PersonalScreen;

public class NearByScreen extends CommonScreen {

    ProgressBar progressBar;
    RecyclerView nearByListView;
    RecyclerView.LayoutManager mLayoutManager;
    /**
     * Kept in a field so a recreated view reuses the loaded rows instead of fetching again.
     */
    NearByListAdapter listAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // rootView is the shared field that onActivityCreated later searches for the progress bar
        // and list.
        rootView = inflater.inflate(R.layout.near_by_screen, container, false);
        return rootView;
    }

    /**
     * Needs listAdapter to exist and DongDuaApp.getLoggedInUser() to be non-null, since each
     * user's distance is measured from the logged-in user.
     */
    void setViewByListUpdate(ArrayList<User> items) {

        for (User user : items) {
            Update update = new Update();
            update.setUser(user);
            // Last online time goes into created_time so the adapter's time column shows when the
            // user was last online.
            update.setCreated_time(user.getLast_time_online());
            // The result is treated as kilometres: 0.35 becomes 350 and reads "350m", 0.0004
            // truncates to 0 and gets the "next to you" text, and 2.8 truncates to "2km".
            double distance
                    = DongDuaApp.calculateDistance(
                    user.getLatitude(), user.getLongitude(),
                    DongDuaApp.getLoggedInUser().getLatitude(), DongDuaApp.getLoggedInUser().getLongitude());

            String desc = "";
            if (distance < 1) {
                int distanceMet = (int)(distance * 1000);
                if (distanceMet == 0) {
                    desc = "Đang ở kế bên bạn";
                } else {
                    desc = "Đang ở cách đây khoảng " + " -> " + (distanceMet) + "m";
                }
            } else {
                desc = "Đang ở cách đây khoảng " + " ->" + ((int)distance) + "km";
            }
            update.setUpdate_content(desc);
            // The adapter shows update_content as text unless the type equals
            // Update.UPDATE_TYPE_UPLOAD_IMAGE.
            update.setUpdate_type(0);

            listAdapter.add(update);
        }

        // One notify after all rows are added instead of one per add.
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MainActivity activity = (MainActivity) getActivity();
        // Leaves setup undone when the fragment has no activity or the activity is finishing.
        if (activity == null || activity.isFinishing()) {
            Log.i(TAG, "Why activity is null:" + activity);
            return;
        }
        progressBar = rootView.findViewById(R.id.near_by_progress);
        nearByListView = rootView.findViewById(R.id.near_by_list_view);
        nearByListView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(getActivity());
        nearByListView.setLayoutManager(mLayoutManager);
        // The adapter is created only on first use; reaching the else branch means rows may
        // already exist, so the progress bar is hidden at once.
        if (listAdapter == null) {
            listAdapter = new NearByListAdapter(new NearByListAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(
                        ArrayList<User> items, int position) {
                    CommonScreen screen;
                    // The logged-in user's own row opens PersonalScreen instead of the friend
                    // viewer.
                    if (items.get(position).getId() == DongDuaApp.getLoggedInUser().getId()) {
                        screen = new PersonalScreen();
                    } else {
                        screen =
                                ViewFriendListScreen.newInstance(items, position);
                    }

                    ((MainActivity)(getActivity()))
                            .replaceScreen(screen);
                }
            });
        } else {
            progressBar.setVisibility(View.GONE);
        }
        nearByListView.setAdapter(listAdapter);

        // Fetches only while the adapter is empty, so returning to this screen does not reload; an
        // empty or failed result leaves it empty and the next visit tries again.
        if (listAdapter.getItemCount() == 0) {
            new GetRandomRequest().execute();
        }
    }

    @Override
    public String myTitle() {
        return "Người quanh tôi";
    }

    private class GetRandomRequest extends AsyncTask<Void, Integer, RequestResponse> {

        @Override
        protected RequestResponse doInBackground(Void... voids) {
            Log.i(TAG, "doInBackground");
            try {
                RestClient client = DongDuaApp.getClient();
                String str = client.callAPI("get_near_by_list");
                // Parses the whole response into RequestResponse; the user array travels as JSON
                // text in its desc.
                return DongDuaApp.gson.fromJson(str, RequestResponse.class);

            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, network or parsing, becomes code -999 with the exception message,
                // which onPostExecute shows in an error dialog.
                return new RequestResponse(-999, e.getMessage());
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(RequestResponse result) {
            if (result.getCode() == 0) {
                Type type = new TypeToken<ArrayList<User>>() {
                }.getType();
                ArrayList<User> items = DongDuaApp.gson.fromJson(result.getDesc(), type);
                // A null or empty array leaves the list unchanged and shows no message.
                if (items != null && items.size() != 0) {
                    Log.i(TAG, "size of search result:" + items.size());
                    setViewByListUpdate(items);
                }
            } else if (getActivity() != null) {
                ((MainActivity)getActivity()).showDialogFragment("Lỗi", result.getDesc());
            }
            // Runs after success and failure alike, so the spinner always stops.
            progressBar.setVisibility(View.GONE);
        }
    }
}
