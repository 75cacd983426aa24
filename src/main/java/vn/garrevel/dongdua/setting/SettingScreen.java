/*
 * Settings fragment that loads its preferences from R.xml.settings. It fills in the logout
 * preference's summary and dialog message with the logged-in user's full name. It opens a matching
 * dialog fragment for each of the three custom preference types.
 */
package vn.garrevel.dongdua.setting;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import vn.garrevel.dongdua.DongDuaApp;
import vn.garrevel.dongdua.R;

public class SettingScreen extends PreferenceFragmentCompat {
    static final String TAG = SettingScreen.class.getName();

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.settings, rootKey);
        // The key must exist in R.xml.settings as a LogoutConfirmPreference, and getLoggedInUser() must
        // return non-null here.
        LogoutConfirmPreference preference = findPreference(getString(R.string.setting_log_out_prefs));
        // If getFullname() returns null, string concatenation shows it as the text "null".
        preference.setSummary("Đăng xuất khỏi tài khoản " + DongDuaApp.getLoggedInUser().getFullname());
        preference.setDialogMessage("Bạn có chắc chắn đăng xuất khỏi tài khoản " + DongDuaApp.getLoggedInUser().getFullname() + " không?");
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        DongDuaApp application = (DongDuaApp)getActivity().getApplication();
        DialogFragment f = null;
        // Dispatch is by runtime type. Any other preference type falls through to the base class's
        // handling at the end.
        if (preference instanceof ChangeMessagePasswordDialoguePreference) {
            f = ChangeMessagePasswordPreference.newInstance(preference.getKey());
        }
        else if(preference instanceof ClearCachePreference){
            f = ClearCachePreferenceDialog.newInstance(preference.getKey());
        }
        else if(preference instanceof LogoutConfirmPreference){
            f = LogoutConfirmPreferenceDialog.newInstance(preference.getKey());
        }
        if (f != null) {
            // Setting this fragment as the target lets the dialog fragment's getPreference find
            // the preference by the key stored in its arguments.
            f.setTargetFragment(this, 0);
            f.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }
}
