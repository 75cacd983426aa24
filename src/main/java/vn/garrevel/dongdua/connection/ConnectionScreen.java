/*
 * Loads one kind of connection list from the backend and shows it in a four-column grid of users.
 * The kind is fixed by newInstance and controls both the title text and the API method called.
 * onActivityCreated sets up the grid and reuses any adapter the fragment already has. It starts
 * GetConnectionRequest only if that adapter is empty, and the request adds the parsed connections
 * to the adapter on the main thread. Tapping a cell opens ViewFriendListScreen with every user in
 * the grid, starting at the tapped one.
 */
package vn.garrevel.dongdua.connection;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;

import esse.dongdua.common.Connection;
import esse.dongdua.common.RequestResponse;

import java.util.ArrayList;
import java.util.HashMap;

import vn.garrevel.dongdua.CommonScreen;
import vn.garrevel.dongdua.DongDuaApp;
import vn.garrevel.dongdua.MainActivity;
import vn.garrevel.dongdua.R;
import vn.garrevel.dongdua.friend.ViewFriendListScreen;

public class ConnectionScreen extends CommonScreen {
    RecyclerView connectionGridView;
    RecyclerView.LayoutManager mLayoutManager;
    /**
     * Starts at -1, which matches none of the connection-type constants, so an instance built
     * without newInstance falls through to the visitor title and the visitor API method.
     */
    int connection_type = -1; //=1: Da ung nhau; =3: Nguoi toi dong dua; =2: Nguoi dong dua toi

    private void setConnection_type(int connection_type) {
        this.connection_type = connection_type;
    }

    /**
     * The only place connection_type is set. The value is kept in a field, not in the fragment
     * arguments.
     */
    public static ConnectionScreen newInstance(int connection_type){
        ConnectionScreen f = new ConnectionScreen();
        f.setConnection_type(connection_type);
        return f;
    }

    /**
     * Kept on the fragment rather than the view, so the loaded connections survive the view being
     * destroyed and recreated while this fragment instance lives.
     */
    ConnectionGridAdapter connectionGridAdapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.connection_screen, container, false);

        return rootView;
    }

    @Override
    public String myTitle() {
        // The default title is used for the visitor list and for any type without its own branch.
        String title = "Khách thăm";
        if (connection_type==Connection.CONNECTION_TYPE_CONNECTED){
            title = "Đã ưng nhau";
        }else if(connection_type==Connection.CONNECTION_TYPE_I_LIKE){
            title = "Người tôi đong đưa";
        }else if(connection_type==Connection.CONNECTION_TYPE_LIKE_ME){
            title = "Người đong đưa tôi";
        }
        return title;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        connectionGridView = rootView.findViewById(R.id.connection_user_grid);
        // Tells RecyclerView that content changes do not resize the grid itself, so it can skip a
        // full layout pass.
        connectionGridView.setHasFixedSize(true);
        mLayoutManager = new GridLayoutManager(getActivity(), 4);
        connectionGridView.setLayoutManager(mLayoutManager);

        if (connectionGridAdapter == null) {
            connectionGridAdapter = new ConnectionGridAdapter(getActivity(), new ConnectionGridAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(Connection item, int position) {
                    // The list passed on holds the other user of each connection, in grid order,
                    // so position selects the tapped user in the new screen.
                    ViewFriendListScreen screen = ViewFriendListScreen.newInstance(connectionGridAdapter.getAllItems(), position);
                    ((MainActivity) ConnectionScreen.this.getActivity()).replaceScreen(screen);
                }
            });
        }

        connectionGridView.setAdapter(connectionGridAdapter);

        // Fetches only when the adapter is empty, so returning to this screen reuses the loaded
        // data instead of appending a second copy of it. An empty server result means the fetch
        // runs again on the next visit.
        if (connectionGridAdapter.getItemCount() == 0) {
            new GetConnectionRequest().execute();
        }


    }



    /**
     * Runs the API call off the main thread and hands its RequestResponse to onPostExecute, which
     * runs on the main thread and updates the adapter there.
     */
    private class GetConnectionRequest extends AsyncTask<Void, Integer, RequestResponse> {
        @Override
        protected RequestResponse doInBackground(Void... params) {
            Log.i(TAG, "doInBackground");
            publishProgress(1);
            ArrayList<HashMap<String, Object>> results = new ArrayList<>();

            // Picks the API method from connection_type. Any value without its own branch,
            // including the default -1, asks for the visitor list.
            String methodAPI = "get_visitor_list";
            if (connection_type==Connection.CONNECTION_TYPE_CONNECTED){ // Da ung nhau
                methodAPI = "get_connected_list";
            }else if (connection_type==Connection.CONNECTION_TYPE_I_LIKE){  // Nguoi toi dong dua
                methodAPI = "get_ilike_list";
            }else if (connection_type==Connection.CONNECTION_TYPE_LIKE_ME){  // Nguoi dong dua toi
                methodAPI = "get_like_me_list";
            }else{                          // Khach tham
                methodAPI = "get_visitor_list";
            }
            String result = null;
            RequestResponse requestResponse = new RequestResponse();
            try {
                result = DongDuaApp.getClient().callAPI(methodAPI);
                Log.i(TAG, "result=" + result);
                // Parses the raw reply into a RequestResponse. Any exception from the call or the
                // parse is turned into code -999 with the exception message as desc, so
                // onPostExecute shows an error instead of the task failing.
                requestResponse = DongDuaApp.gson.fromJson(result, RequestResponse.class);

            } catch (Exception e) {
                e.printStackTrace();
                requestResponse.setCode(-999);
                requestResponse.setDesc(e.getMessage());
            }
            return requestResponse;
        }

        protected void onProgressUpdate(Integer... args) {

        }

        protected void onPostExecute(final RequestResponse results) {
            Log.i(TAG, "onPostExecute");
            // Code 0 means success, and desc then carries the JSON array of connections. For any
            // other code, desc is shown as the error text unless the user has left the screen.
            if (results.getCode() == 0){
                String data = results.getDesc();
                // The TypeToken keeps the element type, so Gson builds Connection objects rather
                // than generic maps. notifyDataSetChanged then redraws the whole grid, since
                // addAll does not notify.
                ArrayList<Connection> listConnections = DongDuaApp.gson.fromJson(data, new TypeToken<ArrayList<Connection>>(){}.getType());
                connectionGridAdapter.addAll(listConnections);
                connectionGridAdapter.notifyDataSetChanged();
            }else if (getActivity() != null){
                ((MainActivity)getActivity()).showDialogFragment("Lỗi", results.getDesc());
            }


        }
    }
}
