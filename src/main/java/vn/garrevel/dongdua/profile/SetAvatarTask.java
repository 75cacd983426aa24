/*
 * Sends a set_avatar request for one Image off the main thread and applies the result on the main
 * thread. On code 0 it stores the image id as the logged-in user's avatar, calls the listener's
 * onSuccess, then calls DongDuaApp.changeAvatarUpdateLog; on any other code it shows the
 * description in a toast and calls onFail. An exception during the call becomes code -999 carrying
 * its message, so it takes the failure path. The listener may be null.
 */
package vn.garrevel.dongdua.profile;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import esse.dongdua.common.Image;
import esse.dongdua.common.RequestResponse;

import vn.garrevel.dongdua.DongDuaApp;
import vn.garrevel.dongdua.MainActivity;
import vn.garrevel.dongdua.OnTaskComplete;
import vn.garrevel.dongdua.client.RestClient;

public class SetAvatarTask extends AsyncTask<Void, Integer, RequestResponse> {
    static final String TAG = SetAvatarTask.class.getCanonicalName();
    Activity activity;
    Image image;
    DongDuaApp application;
    OnTaskComplete listener;
    public SetAvatarTask(Activity act, Image img, OnTaskComplete onTaskComplete)
    {
        image = img;
        activity = act;
        // The cast requires the activity's Application to be a DongDuaApp, or the constructor
        // throws.
        application = (DongDuaApp)act.getApplication();
        listener = onTaskComplete;
    }
    @Override
    protected RequestResponse doInBackground(Void... params) {
        Log.i(TAG, "doInBackground");
        publishProgress(1);
        RestClient client = DongDuaApp.getClient();
        RequestResponse requestResponse;

        try {

            // The image id is sent under the key "aid".
            client.addParam("aid", image.getId());
            String result = client.callAPI("set_avatar");
            Log.i(TAG, "result:" + result);
            requestResponse = DongDuaApp.gson.fromJson(result, RequestResponse.class);

        } catch (Exception e) {
            e.printStackTrace();
            requestResponse = new RequestResponse(-999, e.getMessage());
        }
        return requestResponse;
    }

    @Override
    protected void onPostExecute(RequestResponse result) {
        Log.i(TAG, "onPostExecute");
        if (result.getCode() == 0) {
            Log.i(TAG, "Change avatar");
            // The avatar id is updated before the listener runs, so a listener that reads the
            // user, such as updateViewOnUpdateImage, sees the new avatar.
            DongDuaApp.getLoggedInUser().setAvatar(image.getId());
            if(listener != null)
                listener.onSuccess(result);

            DongDuaApp.changeAvatarUpdateLog(image.getId());
        } else {

            Toast.makeText(activity, result.getDesc(), Toast.LENGTH_LONG).show();
            if(listener != null)
                listener.onFail(result);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        Log.i(TAG, "onProgressUpdate");
        if(activity instanceof MainActivity){

        }
    }

}
