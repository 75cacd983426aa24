/*
 * Fetches the HighLight list from the server in the background and, on success, puts it into the
 * adapter it was given. The reply's description field holds a JSON array of HighLight objects,
 * which is decoded on the main thread before the adapter is refreshed.
 */
package vn.garrevel.dongdua.highlight;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.reflect.TypeToken;

import esse.dongdua.common.HighLight;
import esse.dongdua.common.RequestResponse;

import java.util.ArrayList;

import vn.garrevel.dongdua.DongDuaApp;

public class GetHighLightTask extends AsyncTask<Void, Integer, RequestResponse> {

    static final String TAG = GetHighLightTask.class.getCanonicalName();
    HighLightListAdapter highLightAdapter;
    Context context;

    public GetHighLightTask(Context activity, HighLightListAdapter adapter) {
        this.context = activity;
        this.highLightAdapter = adapter;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        Log.i(TAG, "onProgressUpdate");
    }

    @Override
    protected RequestResponse doInBackground(Void... voids) {
        Log.i(TAG, "doInBackground");
        try {
            String result = DongDuaApp.getClient().callAPI("get_highlight_list");
            return DongDuaApp.gson.fromJson(result, RequestResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
            // Failures become code -999. onPostExecute ignores any non-zero code, so the list
            // stays as it was.
            return new RequestResponse(-999, e.getMessage());
        }
    }

    @Override
    protected void onPostExecute(RequestResponse results) {
        Log.i(TAG, "onPostExecute");
        if (results.getCode() == 0) {
            // This is a second JSON decode: the outer reply carries the list as a string in its
            // description field.
            ArrayList<HighLight> highlightList = DongDuaApp.gson.fromJson(results.getDesc(), new TypeToken<ArrayList<HighLight>>() {
            }.getType());
            // An empty list leaves the adapter's current items and display untouched.
            if (highlightList.size() > 0) {
                highLightAdapter.setHighLightList(highlightList);
                highLightAdapter.notifyDataSetChanged();
            }
        }
    }
}
