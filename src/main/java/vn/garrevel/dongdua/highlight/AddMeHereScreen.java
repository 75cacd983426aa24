/*
 * Shows a dialog that offers to put the logged-in user on the HighLight list for 15 TIM, the
 * balance fetched from the server. When the activity is ready, the dialog loads the user's avatar
 * and starts a GetTimTask whose result goes to the onTaskComplete callback. That callback parses
 * the balance and writes the notice, and it only shows the agree button when the balance reaches
 * 15. Pressing agree runs AddMeToHighLight in the background. On success it closes the dialog and
 * tells the listener given to newInstance; on failure it shows the server's description in an
 * error dialog on MainActivity.
 */
package vn.garrevel.dongdua.highlight;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import esse.dongdua.common.RequestResponse;
import esse.dongdua.common.User;

import vn.garrevel.dongdua.DongDuaApp;
import vn.garrevel.dongdua.GlideApp;
import vn.garrevel.dongdua.MainActivity;
import vn.garrevel.dongdua.OnTaskComplete;
import vn.garrevel.dongdua.R;
import vn.garrevel.dongdua.billing.GetTimTask;

public class AddMeHereScreen extends DialogFragment {
    static final String TAG = AddMeHereScreen.class.getCanonicalName();
    View rootView, cancelButton;
    TextView tvNotice;
    View addMoreTimButton;
    ImageView imgAvatar;
    User user;
    Activity context;
    DongDuaApp application;
    View agreeButton;
    OnTaskComplete listener;
    ProgressDialog progress;

    public void setOnTaskComplete(OnTaskComplete listener) {
        this.listener = listener;
    }

    /**
     * The listener is kept only in a field, not in the fragment arguments.
     */
    public static AddMeHereScreen newInstance(OnTaskComplete listener) {
        AddMeHereScreen dialog = new AddMeHereScreen();
        dialog.setOnTaskComplete(listener);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.add_me_here_screen, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The logged-in user must be non-null here, because its avatar id is read a few lines
        // below.
        user = DongDuaApp.getLoggedInUser();
        // The onTaskComplete field is set by its initializer when the instance is built, so it is
        // non-null here. The balance request runs while the rest of the views are wired up, and
        // the notice text is filled in later by that callback.
        new GetTimTask(onTaskComplete).execute();
        getDialog().setTitle("Thêm vào HighLight");
        cancelButton = rootView.findViewById(R.id.add_me_here_cancel_bt);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        imgAvatar = rootView.findViewById(R.id.add_me_here_screen_avatar);
        // The avatar id is appended to the image service URL. A loading image shows until the
        // image arrives, and the default avatar shows if the request fails.
        GlideApp.with(getContext())
                .load("https://app.example/images?s=64&c=true&id=" + user.getAvatar())
                .placeholder(R.mipmap.loading_image)
                .error(R.mipmap.default_avatar)
                .into(imgAvatar);
        tvNotice = rootView.findViewById(R.id.add_me_here_screen_notice);

        addMoreTimButton = rootView.findViewById(R.id.add_me_here_add_more_tim);
        addMoreTimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity main = (MainActivity) getActivity();
                // Opens the purchase flow for the "tim" product through the hosting MainActivity,
                // which must therefore be that class.
                main.purchase("tim");
            }
        });
        agreeButton = rootView.findViewById(R.id.add_me_here_screen_agree);
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AddMeToHighLight().execute();
            }
        });
    }

    /**
     * Background call that charges the user and adds them to the HighLight list. It maps the
     * server's JSON reply onto a RequestResponse, where code 0 means success.
     */
    private class AddMeToHighLight extends AsyncTask<Void, Integer, RequestResponse> {

        @Override
        protected void onProgressUpdate(Integer... values) {
            Log.i(TAG, "onProgressUpdate");
        }

        @Override
        protected RequestResponse doInBackground(Void... voids) {
            Log.i(TAG, "doInBackground");
            publishProgress(1);
            try {
                String result = DongDuaApp.getClient().callAPI("add_to_highlight");
                Log.i(TAG, "result:" + result);
                return DongDuaApp.gson.fromJson(result, RequestResponse.class);
            } catch (Exception e) {
                e.printStackTrace();
                // Any network or parsing failure becomes a response with code -999 and the
                // exception message, so onPostExecute always gets an object to inspect.
                return new RequestResponse(-999, e.getMessage());
            }
        }

        @Override
        protected void onPostExecute(RequestResponse results) {
            Log.i(TAG, "onPostExecute");
            if (results.getCode() == 0) {
                Toast.makeText(getActivity(), "Giao dịch thành công", Toast.LENGTH_LONG).show();
                // The dialog is dismissed before the listener runs. The listener gets a new, empty
                // RequestResponse, not the server reply.
                dismiss();
                if (listener != null) listener.onSuccess(new RequestResponse());
            } else {
                MainActivity main = (MainActivity) getActivity();
                // A non-zero code, including the local -999, shows the description text as the
                // error message.
                main.showDialogFragment("Lỗi", results.getDesc());
            }
        }
    }

    /**
     * Receives the GetTimTask result. It expects the description to hold the TIM balance as a
     * decimal integer.
     */
    OnTaskComplete onTaskComplete = new OnTaskComplete() {
        @Override
        public void onSuccess(RequestResponse results) {
            long countTim = Long.parseLong(results.getDesc());
            String message = "";
            // Below 15 the agree button is hidden and the notice asks for a top-up. For example, a
            // balance of 12 hides the button, while 15 or 20 shows it with the confirmation text.
            if (countTim < 15) {
                message = "Bạn đang có <font color='red'>%s TIM</font>. Số <font color='red'>TIM</font> của bạn không đủ để thực hiện giao dịch yêu cầu <font color='red'>15 TIM</font>. Xin vui lòng nạp thêm <font color='red'> TIM</font> để thực hiện giao dịch.";
                // Both branches fill the single %s with the balance. This one uses the raw
                // description string and the other uses the parsed long, which gives the same
                // digits.
                message = String.format(message, results.getDesc());
                agreeButton.setVisibility(View.INVISIBLE);
            } else {
                message = "Bạn đang có <font color='red'>%s TIM</font>. Hệ thống sẽ trừ của bạn <font color='red'>15 TIM</font> để đưa bạn vào danh sách HighLight. Bạn có đồng ý không?";
                message = String.format(message, countTim);
                agreeButton.setVisibility(View.VISIBLE);
            }
            // Html.fromHtml renders the font color tags, so the counts and amounts appear in red.
            tvNotice.setText(Html.fromHtml(message));
        }

        @Override
        public void onFail(RequestResponse results) {
            MainActivity main = (MainActivity) getActivity();
            main.showDialogFragment("Lỗi", results.getDesc());
        }
    };
}
