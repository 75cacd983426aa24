/*
 * Dialog fragment that changes the message password held by
 * ChangeMessagePasswordDialoguePreference. onBindDialogView reads the current password and hides
 * the old-password field and its label when no password is set. onResume installs its own
 * positive-button handler, so a failed check returns early and the dialog stays open. On success,
 * the trimmed new password goes through callChangeListener and then setPassword, and the dialog is
 * dismissed.
 */
package vn.garrevel.dongdua.setting;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;

import vn.garrevel.dongdua.R;

public class ChangeMessagePasswordPreference extends PreferenceDialogFragmentCompat {
    static final String TAG = ChangeMessagePasswordPreference.class.getName();
    String password;
    EditText oldPass, newPass, newPassConfirm;

    /**
     * The key stored under ARG_KEY is what the base class uses to look up the preference later.
     */
    public static ChangeMessagePasswordPreference newInstance(String key) {
        final ChangeMessagePasswordPreference preference = new ChangeMessagePasswordPreference();
        Bundle args = new Bundle(1);
        args.putString(ARG_KEY, key);
        preference.setArguments(args);
        return preference;
    }

    /**
     * Only logs; saving is done by the positive-button handler, not here.
     */
    public void onDialogClosed(boolean positiveResult) {
        Log.i(TAG, "onDialogClosed:"+positiveResult);
    }

    @Override
    public void onBindDialogView(View view){
        super.onBindDialogView(view);
        // This cast requires the preference to be a ChangeMessagePasswordDialoguePreference, which
        // SettingScreen ensures when it picks this fragment.
        password = ((ChangeMessagePasswordDialoguePreference)getPreference()).getPassword();
        oldPass = view.findViewById(R.id.change_password_old_password);
        newPass = view.findViewById(R.id.change_password_new_password);
        newPassConfirm = view.findViewById(R.id.change_password_new_password_confirm);
        if(password==null || password.length()==0){
            oldPass.setVisibility(View.GONE);
            view.findViewById(R.id.change_password_old_password_text).setVisibility(View.GONE);
        }
        else{
            oldPass.setVisibility(View.VISIBLE);
            view.findViewById(R.id.change_password_old_password_text).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The dialog's buttons exist only once it is shown, so the handler is set in onResume.
        // Replacing the default listener is what lets a failed check return without closing the
        // dialog.
        final AlertDialog d = (AlertDialog)getDialog();
        Button positiveButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // check old password
                if(password!=null && password.length()>0){
                    // The typed old password is trimmed before comparing; for example, with stored
                    // "abc", typing " abc " passes.
                    if(!password.equals(oldPass.getText().toString().trim())){
                        Toast.makeText(getContext(), "Mật khẩu cũ không đúng. Xin vui lòng nhập lại!", Toast.LENGTH_LONG).show();
                        oldPass.setText("");
                        return;
                    }
                }

                // check re-password
                if(!newPass.getText().toString().equals(newPassConfirm.getText().toString())){
                    Toast.makeText(getContext(), "Mật khẩu mới không khớp nhau. Vui lòng nhập lại!",Toast.LENGTH_LONG).show();
                    newPass.setText("");
                    newPassConfirm.setText("");
                    return;
                }
                // change password
                String s = newPass.getText().toString().trim();
                ChangeMessagePasswordDialoguePreference preference = (ChangeMessagePasswordDialoguePreference)getPreference();
                // If the change listener rejects the value, the password stays unchanged but the
                // dialog is still dismissed below.
                if(preference.callChangeListener(s)){
                    preference.setPassword(s);
                }
                dismiss();
            }
        });
    }
}
