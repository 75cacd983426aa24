/*
 * Shows a horizontal strip of highlighted users above a four-column grid of search results.
 * onActivityCreated loads the logged-in user's avatar into the add-me-here button and creates each
 * adapter only once, so they survive view recreation. It starts SendSearchRequest and
 * GetHighLightTask only while their adapters are empty. The search reads the filters
 * SearchParamScreen saved in prefs plus the page field and appends the parsed users to the grid.
 * The add-me-here button opens an AddMeHereScreen dialog whose success reloads the highlights into
 * the same adapter.
 */
package vn.garrevel.dongdua.search;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;

import esse.dongdua.common.RequestResponse;
import esse.dongdua.common.User;

import java.lang.reflect.Type;
import java.util.ArrayList;

import vn.garrevel.dongdua.CommonScreen;
import vn.garrevel.dongdua.DongDuaApp;
import vn.garrevel.dongdua.GlideApp;
import vn.garrevel.dongdua.MainActivity;
import vn.garrevel.dongdua.OnTaskComplete;
import vn.garrevel.dongdua.R;
import vn.garrevel.dongdua.client.RestClient;
import vn.garrevel.dongdua.friend.ViewFriendListScreen;
import vn.garrevel.dongdua.friend.ViewFriendScreen;
import vn.garrevel.dongdua.highlight.AddMeHereScreen;
import vn.garrevel.dongdua.highlight.GetHighLightTask;
import vn.garrevel.dongdua.highlight.HighLightListAdapter;
import vn.garrevel.dongdua.profile.PersonalScreen;

public class SearchScreen extends CommonScreen {

    // Search
    View addMeHereButton;
    /**
     * Loads the logged-in user's avatar, marking the button for adding oneself to the highlights.
     */
    ImageView imgAddMeHere;
    // dữ liêu cho gridview
    int page = 0;
    // END Search

    public SearchScreen() {
        super();
        // Turns on the search setting button that SearchParamScreen turns off.
        showSearchSettingButton = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.search_screen, container, false);
        return rootView;
    }

    /**
     * Both adapters live in fields so a recreated view reuses loaded items and skips the requests
     * below.
     */
    HighLightListAdapter highLightAdapter;
    RecyclerView highLightListView;
    RecyclerView userGridView;
    UserGridAdapter userGridAdapter;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MainActivity activity = (MainActivity) getActivity();
        // Leaves setup undone when the fragment has no activity or the activity is finishing.
        if (activity == null || activity.isFinishing()) {
            Log.i(TAG, "Why activity is null:" + activity);
            return;
        }

        imgAddMeHere = rootView.findViewById(R.id.search_screen_add_me_here_img);
        // The highlight button shows the logged-in user's avatar. This needs DongDuaApp.getLoggedInUser()
        // to be non-null here.
        String url = "https://media-host.example/images?s=64&c=true&id=" + DongDuaApp.getLoggedInUser().getAvatar();
        GlideApp
          .with(getActivity())
          .load(url)
          .placeholder(R.mipmap.loading_image)
          .error(R.mipmap.default_avatar)
          .into(imgAddMeHere);

        if (highLightAdapter == null) {
            highLightAdapter = new HighLightListAdapter(getActivity(), new HighLightListAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(
                        User item) {
                    CommonScreen screen;
                    // The logged-in user's own highlight opens PersonalScreen; any other opens
                    // ViewFriendScreen for that single user.
                    if (item.getId() == DongDuaApp.getLoggedInUser().getId()) {
                        screen = new PersonalScreen();
                    } else {
                        screen =
                                ViewFriendScreen.newInstance(item);
                    }
                    ((MainActivity)(getActivity()))
                            .replaceScreen(screen);

                }
            });
        }
        highLightListView = rootView.findViewById(R.id.highlight_list);
        highLightListView.setHasFixedSize(true);

        // Horizontal and not reversed, so highlights scroll sideways from the start.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.HORIZONTAL, false);
        highLightListView.setLayoutManager(mLayoutManager);
        highLightListView.setAdapter(highLightAdapter);

        userGridView = rootView.findViewById(R.id.search_user_grid);
        userGridView.setHasFixedSize(true);

        // Four columns per row.
        RecyclerView.LayoutManager userGridLayoutManager = new GridLayoutManager(getActivity(), 4);
        userGridView.setLayoutManager(userGridLayoutManager);
        if (userGridAdapter == null) {
            userGridAdapter =
                    new UserGridAdapter(
                            getActivity(), new UserGridAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(
                                ArrayList<User> items, int position) {
                            CommonScreen screen;
                            // As in the highlight strip, the own id opens PersonalScreen; others
                            // open ViewFriendListScreen at the clicked position within the grid's
                            // user list.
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
        }
        userGridView.setAdapter(userGridAdapter);
        addMeHereButton = rootView.findViewById(R.id.search_screen_add_me_here);
        addMeHereButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddMeHereScreen screen = AddMeHereScreen.newInstance(
                        new OnTaskComplete() {
                            // On success a new GetHighLightTask reloads the strip into the same
                            // adapter, so the added entry can appear.
                            @Override
                            public void onSuccess(RequestResponse result) {
                                new GetHighLightTask(getActivity(), highLightAdapter)
                                        .execute();
                            }

                            @Override
                            public void onFail(RequestResponse result) {
                                ((MainActivity)getActivity()).showDialogFragment("Lỗi", result.getDesc());
                            }
                        });
                ((MainActivity)getActivity()).showDialogFragment(screen, "HighLight");
            }
        });
        // Searches only while the grid is empty, so returning to this screen keeps earlier
        // results.
        if (userGridAdapter.getItemCount() == 0) {
            new SendSearchRequest().execute();
        }
        // Highlights are loaded on the same rule, only when the strip is empty.
        if (highLightAdapter.getItemCount() == 0) {
            new GetHighLightTask(getActivity(), highLightAdapter)
                    .execute();
        }
    }

    @Override
    public String myTitle() {
        return "Tìm kiếm";
    }

    private class SendSearchRequest extends AsyncTask<Void, Integer, RequestResponse> {

        @Override
        protected RequestResponse doInBackground(Void... voids) {
            Log.i(TAG, "doInBackground");
            // onProgressUpdate is empty, so this call has no visible effect.
            publishProgress(1);
            try {
                RestClient client = DongDuaApp.getClient();
                // Each default marks a filter as unset when SearchParamScreen has not saved it
                // yet.
                String city = prefs.getString("search_province", null);
                int gender = prefs.getInt("search_gender", -1);
                int from = prefs.getInt("search_from", -1);
                int to = prefs.getInt("search_to", -1);
                Log.i(TAG, "send search param:" + city + "-" + gender + "-" + from + "-" + to + "-" + page);
                // Filters are sent only when set: gender uses >= 0 because 0 is a valid index,
                // while the age bounds need > 0, so a saved gender 0 is sent but a bound of -1 or
                // 0 is omitted.
                if (city != null) {
                    client.addParam("city", city);
                }
                if (gender >= 0) {
                    client.addParam("gender", gender);
                }
                if (from > 0) {
                    client.addParam("from", from);
                }
                if (to > 0) {
                    client.addParam("to", to);
                }

                // The page is always sent, even when no filter is set.
                client.addParam("page", page);
                String str = client.callAPI("search");
                Log.i(TAG, "result:" + str);
                return DongDuaApp.gson.fromJson(str, RequestResponse.class);

            } catch (Exception e) {
                e.printStackTrace();
                // Any failure becomes code -999 with the exception message and is shown as an
                // error dialog.
                return new RequestResponse(-999, e.getMessage());
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(RequestResponse result) {
            Log.i(TAG, "onPostExecute");

            if (result.getCode() == 0) {
                Type type = new TypeToken<ArrayList<User>>(){}.getType();
                ArrayList<User> items = DongDuaApp.gson.fromJson(result.getDesc(), type);
                // An empty or null result ends here with no message and leaves the grid as it was.
                if (items == null || items.size() == 0) {
                    return;
                }
                // Appends rather than replaces; the request only starts while the grid is empty,
                // so this fills it.
                userGridAdapter.addAll(items);
                userGridAdapter.notifyDataSetChanged();
            } else if (getActivity() != null) {
                ((MainActivity)SearchScreen.this.getActivity()).showDialogFragment("Lỗi", result.getDesc());
            }
        }
    }
}
