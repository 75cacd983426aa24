/*
 * Dialog that asks for the message password and calls the given OnTaskComplete's onSuccess when
 * the typed text, trimmed, equals it. The password and listener live only in fields set by
 * newInstance, not in the fragment arguments, so a copy the system recreates has neither and
 * dismisses itself in onCreate.
 */
package vn.garrevel.dongdua.message;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import esse.dongdua.common.RequestResponse;

import vn.garrevel.dongdua.OnTaskComplete;

public class ShowPasswordDialogFragment extends DialogFragment {
    String password;
    OnTaskComplete listener;
    EditText editText;
    private void setPasswordAndOnTaskComplete(String password, OnTaskComplete listener) {
        this.password = password;
        this.listener = listener;
    }
    /**
     * Use this factory rather than the constructor: a fragment built without it has a null
     * listener and closes as soon as it is created.
     */
    public static ShowPasswordDialogFragment newInstance(String password, OnTaskComplete listener) {
        ShowPasswordDialogFragment fragment = new ShowPasswordDialogFragment();
        fragment.setPasswordAndOnTaskComplete(password, listener);
        return fragment;
    }

    /**
     * Recreated by the system, the dialog has lost its password and listener, so it closes: the
     * message screen asks again with a new one when it resumes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (listener == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Đong Đưa");
        builder.setMessage("Nhập mật khẩu bảo mật tin nhắn. Mật khẩu này đã được cài đặt trong phần Cài đặt->Bảo mật riêng tư->Bảo mật tin nhắn");
        editText = new EditText(getActivity());
        // Masks the typed characters.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setCancelable(false);
        builder.setPositiveButton("Nhập", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Trimming ignores spaces typed around the entry; the stored password is compared
                // untrimmed.
                String txt = editText.getText().toString().trim();
                if (txt.equals(password)) {
                    if (listener != null)
                        listener.onSuccess(new RequestResponse());
                } else {
                    // A wrong password only shows a toast; the button press still closes the
                    // dialog and no callback is made, so the caller is not told.
                    Toast.makeText(getActivity(), "Sai mật khẩu!", Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setView(editText);
        return builder.create();
    }
}
