/*
 * Fetches profile data from the server's get_profile call on a background thread and passes the
 * response to an OnTaskComplete on the main thread: onSuccess for code 0, onFail for any other
 * code.
 */
package vn.garrevel.dongdua.profile;

import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;

import esse.dongdua.common.RequestResponse;
import esse.dongdua.common.User;

import vn.garrevel.dongdua.DongDuaApp;
import vn.garrevel.dongdua.OnTaskComplete;
import vn.garrevel.dongdua.client.RestClient;

public class GetProfileTask extends AsyncTask<User, Void, RequestResponse> {
    AppCompatActivity activity;
    OnTaskComplete onTaskComplete;
    public GetProfileTask(OnTaskComplete onTaskComplete) {
        this.onTaskComplete = onTaskComplete;
    }

    @Override
    protected RequestResponse doInBackground(User ...user) {

        RequestResponse response;
        try {
            RestClient client = DongDuaApp.getClient();
            // The user argument is optional, and without one no uid parameter is sent.
            if (user.length > 0)
                client.addParam("uid", user[0].getId());
            String json = client.callAPI("get_profile");

            response = DongDuaApp.gson.fromJson(json, RequestResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions become code -999 with the exception message, so they reach onFail.
            response = new RequestResponse(-999,  e.getMessage());
        }

        return response;
    }

    @Override
    protected void onPostExecute(RequestResponse result) {
        if (result.getCode() == 0) {
            onTaskComplete.onSuccess(result);
        }  else {
            onTaskComplete.onFail(result);
        }
    }

}
