/*
 * Sends a like_user request for one user in the background and reports the outcome through the
 * screen that started it. The caller must pass two Long values: the target uid first, then the s
 * value. Any failure becomes code -999 with the exception message, which is shown in an error
 * dialog on the screen's activity. On code 0 the listener, if there is one, receives the response.
 */
package vn.garrevel.dongdua.friend;

import android.os.AsyncTask;
import android.util.Log;

import esse.dongdua.common.RequestResponse;

import vn.garrevel.dongdua.CommonScreen;
import vn.garrevel.dongdua.DongDuaApp;
import vn.garrevel.dongdua.MainActivity;
import vn.garrevel.dongdua.OnTaskComplete;
import vn.garrevel.dongdua.client.RestClient;

//Nhay cho 1 nguoi
public class LikeUserTask extends AsyncTask<Long, Integer, RequestResponse> {
    CommonScreen screen;
    OnTaskComplete listener;
    /**
     * The screen supplies the log tag and the activity for the error dialog. The listener may be
     * null, in which case success is silent.
     */
    public LikeUserTask(CommonScreen screen, OnTaskComplete listener){
        this.screen = screen;
        this.listener = listener;
    }

    @Override
    protected RequestResponse doInBackground(Long... params) {
        Log.i(screen.TAG, "doInBackground");
        publishProgress(1);
        RequestResponse response = null;
        try {
            //  0: uid, 1: s
            RestClient client = DongDuaApp.getClient();
            // Parameters are added to the shared client before callAPI. Passing fewer than two
            // values makes this indexing throw, and the catch below turns that into a -999
            // response.
            client.addParam("uid", params[0].longValue());
            client.addParam("s", params[1].longValue());
            String result = client.callAPI("like_user");
            Log.i(screen.TAG, "result:" + result);

            response = DongDuaApp.gson.fromJson(result, RequestResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
            response = new RequestResponse();
            response.setCode(-999);
            response.setDesc(e.getMessage());
        }
        return response;
    }

    @Override
    protected void onPostExecute(RequestResponse result) {
        // Success is code 0. Any other code, including -999 from the catch, shows desc as the
        // dialog text.
        if (result.getCode() == 0) {
            if (listener !=null)
                listener.onSuccess(result);

        } else {
            ((MainActivity) screen.getActivity()).showDialogFragment("Lỗi", result.getDesc());
        }
    }
    @Override
    protected void onProgressUpdate(Integer... progress) {
        Log.i(screen.TAG, "onProgressUpdate");
    }
}
