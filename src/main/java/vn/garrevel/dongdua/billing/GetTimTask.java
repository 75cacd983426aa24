/*
 * Runs the get_tim backend call on a background thread and parses the JSON body into a
 * RequestResponse. On the main thread it hands the result to the listener: code 0 goes to
 * onSuccess, any other code to onFail. A null listener drops the result.
 */
package vn.garrevel.dongdua.billing;

import android.os.AsyncTask;
import android.util.Log;

import esse.dongdua.common.RequestResponse;
import vn.garrevel.dongdua.DongDuaApp;
import vn.garrevel.dongdua.OnTaskComplete;

/**
 * Asks get_tim for the user's TIM balance; on success desc holds it as a decimal number.
 */
public class GetTimTask extends AsyncTask<Void, Void, RequestResponse> {
    private static final String TAG = "GetTimTask";
    OnTaskComplete listener;

    public GetTimTask(OnTaskComplete listener) {
        this.listener = listener;
    }

    @Override
    protected RequestResponse doInBackground(Void... voids) {
        try {
            String result = DongDuaApp.getClient().callAPI("get_tim");
            Log.i(TAG, "result:" + result);
            return DongDuaApp.gson.fromJson(result, RequestResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, network or parsing, becomes code -999 carrying the exception message,
            // so the caller hears of it through onFail.
            return new RequestResponse(-999, e.getMessage());
        }
    }

    @Override
    protected void onPostExecute(RequestResponse result) {
        if (listener == null) return;
        if (result.getCode() == 0) listener.onSuccess(result);
        else listener.onFail(result);
    }
}
