/*
 * Asks the user to confirm buying one gift for a receiver and then sends it. onCreateView restores
 * the receiver and gift when needed, wires the buttons, loads the gift image and calls getTim.
 * getTim compares the TIM balance held by MainActivity with the gift's price, then writes the
 * notice and shows or hides the agree button. Agreeing runs SendGiftTask, which calls the buy_gift
 * API off the main thread. On success the task stores the new balance, writes the gift as a chat
 * message through sendGift, then dismisses the dialog and calls the listener. On failure it
 * re-enables the agree button and shows the server's error text.
 */
package vn.garrevel.dongdua.gift;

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

import com.google.firebase.database.DatabaseReference;

import esse.dongdua.common.Gift;
import esse.dongdua.common.Message;
import esse.dongdua.common.RequestResponse;
import esse.dongdua.common.User;

import vn.garrevel.dongdua.DongDuaApp;
import vn.garrevel.dongdua.GlideApp;
import vn.garrevel.dongdua.MainActivity;
import vn.garrevel.dongdua.OnTaskComplete;
import vn.garrevel.dongdua.R;
import vn.garrevel.dongdua.billing.PurchaseDialog;
import vn.garrevel.dongdua.client.RestClient;

/**
 * Confirms spending TIM on one gift for one receiver. State comes from newInstance, so this dialog
 * must be created through it; the receiver and the gift are kept in the arguments for a dialog
 * that the system recreates, the listener is not.
 */
public class SendGiftConfirm extends DialogFragment {
    View cancelButton;
    View agreeButton;
    /**
     * Null after the dialog is restored from its arguments, which is why onPostExecute checks it
     * before calling onSuccess.
     */
    OnTaskComplete listener;
    User receiver;
    Gift gift;
    static final String TAG = "vn.garrevel.dongdua.gift.SendGiftConfirm";
    TextView tvNotice;
    ImageView imgAvatar;
    private void setUserAndGift(OnTaskComplete listener, User receiver, Gift gift) {
        this.listener = listener;
        this.receiver = receiver;
        this.gift = gift;
    }
    View addMoreTimButton;
    /**
     * The receiver and the gift are stored as JSON made by the app's shared Gson, and onCreateView
     * reads them back with the same Gson.
     */
    public static SendGiftConfirm newInstance(OnTaskComplete listener, User receiver, Gift gift) {
        SendGiftConfirm frag = new SendGiftConfirm();
        frag.setUserAndGift(listener, receiver, gift);
        Bundle args = new Bundle();
        args.putString("receiver", DongDuaApp.gson.toJson(receiver));
        args.putString("gift", DongDuaApp.gson.toJson(gift));
        frag.setArguments(args);
        return frag;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // A null gift means newInstance did not run on this instance, so the receiver and gift are
        // rebuilt from the JSON arguments and the listener stays null.
        if (gift == null) setUserAndGift(null, DongDuaApp.gson.fromJson(getArguments().getString("receiver"), User.class),
                DongDuaApp.gson.fromJson(getArguments().getString("gift"), Gift.class));

        View view = inflater.inflate(R.layout.send_gift_confirm, container, false);

        getDialog().setTitle("Xác nhận");
        // our custom views
        cancelButton = view.findViewById(R.id.send_gift_confirm_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendGiftConfirm.this.dismiss();
            }
        });
        imgAvatar= view.findViewById(R.id.send_gift_confirm_image);
        // The gift image comes from the same storage folder that the gift grid uses.
        GlideApp.with(inflater.getContext())
                .load(DongDuaApp.getFirebaseStorage().getReferenceFromUrl("gs://media-store.example/upload/images/" + gift.getImage()))
                .into(imgAvatar);
        tvNotice = view.findViewById(R.id.send_gift_confirm_notice);
        addMoreTimButton = view.findViewById(R.id.send_gift_confirm_add_more);
        addMoreTimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PurchaseDialog purchaseDialog = new PurchaseDialog();
                ((MainActivity)getActivity()).showDialogFragment(purchaseDialog, "Nạp TIM");
            }
        });
        agreeButton = view.findViewById(R.id.send_gift_confirm_agree);
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // One purchase at a time: the button comes back only if this one fails.
               agreeButton.setEnabled(false);
               SendGiftTask task = new SendGiftTask(gift);
               task.execute();
            }
        });
        // getTim must run after agreeButton and tvNotice are found, because it sets their text and
        // visibility.
        this.getTim();
        return view;
    }



    /**
     * The balance is cast to int and compared with the price. For example, 50 TIM against a price
     * of 30 shows the deduction text and the agree button, while 20 TIM against 30 shows the
     * shortage text and hides the button. INVISIBLE keeps the button's space in the layout.
     */
    public void getTim() {
        String message = "";
        int tim = (int) ((MainActivity) this.getActivity()).getTIM();
        if (tim >= gift.getPrice()) {
            message = "Bạn đang có <font color='red'>" + tim + " TIM</font>. Hệ thống sẽ trừ của bạn <font color='red'>" + gift.getPrice()  +" TIM</font> để gửi món quà đến cho "+receiver.getFullname()+". Bạn có đồng ý không?";
            agreeButton.setVisibility(View.VISIBLE);
        }
        else
        {
            message = "Bạn đang có <font color='red'>" + tim + " TIM</font>. Số <font color='red'>TIM</font> của bạn không đủ để thực hiện giao dịch yêu cầu <font color='red'>" + gift.getPrice() + " TIM</font>. Xin vui lòng nạp thêm <font color='red'> TIM</font> để thực hiện giao dịch.";
            agreeButton.setVisibility(View.INVISIBLE);
        }
        // Html.fromHtml renders the font tags, so the amounts appear in red.
        tvNotice.setText(Html.fromHtml(message));

    }
    /**
     * Writes the gift as a message with content type 1 and the gift's image name as its content.
     * One copy goes under messages/{sender Firebase uid}/{receiver id}, and a second goes under
     * messages/{receiver Firebase uid}/{sender id} when the receiver has a Firebase uid.
     */
    void sendGift(Gift gift) {
        Message msg = new Message();
        msg.setContent(gift.getImage());
        msg.setContent_type(1);// img
        msg.setContent_type(1);

        msg.setMsg_to(receiver.getId());
        msg.setFrom(DongDuaApp.getLoggedInUser().getId());
        long current = System.currentTimeMillis();
        DatabaseReference myDB = DongDuaApp.getFirebaseDatabase().getReference();
        myDB = myDB.child("messages");
        DatabaseReference userDB = myDB.child(DongDuaApp.getLoggedInUser().getFirebaseUid()).child("" + receiver.getId());

        // The sender's own thread is marked as having nothing unread.
        userDB.child("has-unread").setValue(false);
        DatabaseReference partnerDB = null;
        // With no Firebase uid for the receiver, only the sender's copy is written.
        if (receiver.getFirebaseUid() != null) {
            partnerDB = DongDuaApp.getFirebaseDatabase().getReference().child("messages")
                    .child(receiver.getFirebaseUid()).child("" + DongDuaApp.getLoggedInUser().getId());
        }

        if (partnerDB != null) {
            // The receiver's copy is pushed before setRead(1), so only the sender's copy is marked
            // read. Moving setRead above this line would mark the receiver's copy as read as well.
            partnerDB.child("messages").push().setValue(msg);
            // Each side stores the other person's user object: the receiver's thread gets the
            // sender here, and the sender's thread gets the receiver below.
            partnerDB.child("user").setValue(DongDuaApp.getLoggedInUser());
            partnerDB.child("has-unread").setValue(true);
            partnerDB.child("last-message").setValue(msg.getContent());
            // Both threads get the same timestamp, taken once above.
            partnerDB.child("last-time").setValue(current);
        }
        msg.setRead(1);
        userDB.child("messages").push().setValue(msg);
        userDB.child("user").setValue(receiver);
        userDB.child("last-message").setValue(msg.getContent());
        userDB.child("last-time").setValue(current);

    }
    private class SendGiftTask extends AsyncTask<Long, Integer, RequestResponse> {
        Gift gift;
        // Taken when the purchase starts, so its result still reaches the app when this dialog has
        // been closed meanwhile.
        MainActivity activity = (MainActivity) getActivity();
        public SendGiftTask(Gift gift) {
            this.gift = gift;
        }
        /**
         * The execute parameters are unused, and the gift id is sent as gid. Any exception is
         * turned into a response with code -999 and the exception message.
         */
        protected RequestResponse doInBackground(Long... params) {
            Log.i(TAG, "doInBackground");
            this.publishProgress(1);
            try {

                RestClient client = DongDuaApp.getClient();
                client.addParam("gid", gift.getId());
                String result = client.callAPI(
                        "buy_gift");
                Log.i(TAG, "result:" + result);
                return DongDuaApp.gson.fromJson(result, RequestResponse.class);
            } catch (Exception e) {
                e.printStackTrace();
                return new RequestResponse(-999, e.getMessage());
            }
        }

        protected void onPostExecute(RequestResponse results) {
            Log.i(TAG, "onPostExecute");
            // Code 0 means the purchase went through. Desc then holds the new balance as text,
            // which Long.parseLong converts; non-numeric text would throw NumberFormatException.
            if (results.getCode()==0) {
                Toast.makeText(activity, "Giao dịch thành công", Toast.LENGTH_LONG).show();
                activity.setTIM(Long.parseLong(results.getDesc()));
                // The message is written even if this dialog has been closed, because sendGift
                // needs only the receiver and the task's gift.
                sendGift(gift);
                // The listener from SendGiftScreen closes the gift list, so both dialogs close
                // after a successful send, unless this one was closed meanwhile.
                if (isAdded()) {
                    SendGiftConfirm.this.dismiss();
                    if (listener!=null) listener.onSuccess(new RequestResponse());
                }
            } else {
                // Re-enabling lets the user retry after a failed purchase.
                agreeButton.setEnabled(true);
                activity.showDialogFragment("Lỗi", results.getDesc());
            }
        }

        /**
         * Progress is only logged.
         */
        protected void onProgressUpdate(Integer... progress) {
            Log.i(TAG, "onProgressUpdate");
        }
    }
}
