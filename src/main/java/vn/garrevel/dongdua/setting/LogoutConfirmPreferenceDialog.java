/*
 * Confirmation dialog for logging out, created by SettingScreen for a LogoutConfirmPreference. A
 * positive close asks the host activity to log out.
 */
package vn.garrevel.dongdua.setting;

import android.os.Bundle;

import androidx.preference.PreferenceDialogFragmentCompat;

import vn.garrevel.dongdua.MainActivity;

public class LogoutConfirmPreferenceDialog extends PreferenceDialogFragmentCompat {
    static final String TAG = LogoutConfirmPreferenceDialog.class.getName();
    public static LogoutConfirmPreferenceDialog newInstance(String key) {
        final LogoutConfirmPreferenceDialog preference = new LogoutConfirmPreferenceDialog();
        Bundle args = new Bundle(1);
        args.putString(ARG_KEY, key);
        preference.setArguments(args);
        return preference;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // A negative close does nothing. A positive close requires the host activity to be a
        // MainActivity, because of the cast that follows.
        if(positiveResult){
            ((MainActivity)getActivity()).logout();
        }
    }
}
