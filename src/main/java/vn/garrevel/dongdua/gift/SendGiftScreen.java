/*
 * Shows the gifts that can be sent to one user and opens a confirmation for the one tapped.
 * onCreateView restores the receiver from the arguments when needed and inflates the layout.
 * onActivityCreated then wires the views, shows the receiver's avatar and name, attaches a new
 * GiftGridAdapter and starts GetGiftList. GetGiftList fetches get_gift_list off the main thread
 * and fills the adapter. Tapping a gift opens SendGiftConfirm with a listener that closes this
 * screen once the gift has been sent.
 */
package vn.garrevel.dongdua.gift;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.reflect.TypeToken;

import esse.dongdua.common.Gift;
import esse.dongdua.common.RequestResponse;
import esse.dongdua.common.User;

import java.util.ArrayList;

import vn.garrevel.dongdua.DongDuaApp;
import vn.garrevel.dongdua.GlideApp;
import vn.garrevel.dongdua.MainActivity;
import vn.garrevel.dongdua.OnTaskComplete;
import vn.garrevel.dongdua.R;
import vn.garrevel.dongdua.client.RestClient;

public class SendGiftScreen extends DialogFragment {
    static final String TAG = "vn.garrevel.dongdua.gift.SendGiftScreen";
    GridView giftListView;
    View rootView;
    ImageView imgAvatar;
    TextView tvSendGiftTo;
    GiftGridAdapter giftAdapter;
    View cancelButton;

    /**
     * Set by newInstance or restored in onCreateView; onActivityCreated reads it without a null
     * check.
     */
    User receiveUser;

    private void setReceiveUser(User receiver) {
        this.receiveUser = receiver;
    }

    public static SendGiftScreen newInstance(User receiver) {
        SendGiftScreen frag = new SendGiftScreen();
        frag.setReceiveUser(receiver);
        // Kept in the arguments too, so a dialog that the system recreates gets the receiver back.
        Bundle args = new Bundle();
        args.putString("receiveUser", DongDuaApp.gson.toJson(receiver));
        frag.setArguments(args);
        return frag;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // A null receiver means newInstance did not run on this instance, so it is rebuilt from
        // the JSON argument.
        if (receiveUser == null) setReceiveUser(DongDuaApp.gson.fromJson(getArguments().getString("receiveUser"), User.class));

        rootView = inflater.inflate(R.layout.send_gift_screen, container, false);

        return rootView;
    }
    /**
     * Runs after onCreateView, so rootView is already inflated when the views are looked up here.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDialog().setTitle("Gửi quà tặng");
        // our custom views
        cancelButton = rootView.findViewById(R.id.send_gift_screen_cancel_bt);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendGiftScreen.this.dismiss();
            }
        });
        imgAvatar = rootView.findViewById(R.id.send_gift_screen_send_gift_to_avatar);
        // The avatar is loaded by appending the receiver's avatar id to the image service query.
        GlideApp.with(this.getContext()).load("https://media-store.example/images?s=64&c=true&id="+receiveUser.getAvatar()).into(imgAvatar);
        tvSendGiftTo = rootView.findViewById(R.id.send_gift_screen_send_gift_to_tv);
        tvSendGiftTo.setText("Hãy chọn món quà bạn muốn gửi tới "+ receiveUser.getFullname());
        giftListView= rootView.findViewById(R.id.send_gift_grid);
        // A new adapter is made on each call, so a second fetch starts from an empty list.
        giftAdapter = new GiftGridAdapter(getActivity());
        giftListView.setAdapter(giftAdapter);
        giftListView.setOnItemClickListener(new AdapterView.OnItemClickListener() { @Override     public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Gift gift = giftAdapter.getItem(position);
            // SendGiftConfirm calls only onSuccess on this listener, after a successful purchase
            // and send, and that call closes this screen too.
            SendGiftConfirm sendGiftConfirm = SendGiftConfirm.newInstance(new OnTaskComplete() {
                @Override
                public void onSuccess(RequestResponse result) {
                    SendGiftScreen.this.dismiss();
                }

                @Override
                public void onFail(RequestResponse result) {

                }
            },receiveUser, gift);
            ((MainActivity)getActivity()).showDialogFragment(sendGiftConfirm, "send_gift_confirm");
        }});
        // The gift list is fetched after the adapter is attached, because onPostExecute adds to
        // giftAdapter.
        GetGiftList getGiftList = new GetGiftList();
        getGiftList.execute();

    }

    private class GetGiftList extends AsyncTask<Void, Integer, RequestResponse> {
        /**
         * Any exception becomes a response with code -999, which onPostExecute shows as an error.
         */
        protected RequestResponse doInBackground(Void... params) {
            Log.i(TAG, "doInBackground");
            this.publishProgress(1);
            RestClient client = DongDuaApp.getClient();
            try {

                String result = client.callAPI(
                        "get_gift_list");
                Log.i(TAG, "result:" + result);
                return DongDuaApp.gson.fromJson(result, RequestResponse.class);
            } catch (Exception e) {
                e.printStackTrace();
                return new RequestResponse(-999, e.getMessage());
            }
        }

        protected void onPostExecute(RequestResponse results) {
            Log.i(TAG, "onPostExecute");
            if (results.getCode()!=0) {


                // The error dialog is shown only while the fragment is still attached to an
                // activity.
                if (getActivity() != null) ((MainActivity) getActivity()).showDialogFragment("Lỗi", results.getDesc());
            } else {
                // On success, desc holds a JSON array of gifts. The TypeToken gives Gson the
                // generic list type, which a plain class literal cannot express.
                ArrayList<Gift> lstGift = DongDuaApp.gson.fromJson(results.getDesc(), new TypeToken<ArrayList<Gift>>() {
                }.getType());

                giftAdapter.addAll(lstGift);
                // Required because the adapter's addAll override does not notify the grid.
                giftAdapter.notifyDataSetChanged();
            }
        }

        protected void onProgressUpdate(Integer... progress) {
            Log.i(TAG, "onProgressUpdate");
        }
    }
}
