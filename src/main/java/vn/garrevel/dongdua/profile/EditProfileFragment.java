/*
 * Settings-style screen for editing the logged-in user's full name and numbered profile fields.
 * onCreatePreferences loads the preference layout, binds the full name preference to the user, and
 * starts a GetProfileTask whose result fills the profiles list; updateProfileList then binds each
 * profile preference, keyed 1 to 29, to its stored value. Each accepted change updates the screen
 * and local data at once and starts a background task that sends it to the server, showing an
 * error dialog if the reply code is not 0. The binders and their change listeners share the
 * profiles list, which is replaced when the load finishes.
 */
package vn.garrevel.dongdua.profile;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.gson.reflect.TypeToken;

import esse.dongdua.common.Profile;
import esse.dongdua.common.RequestResponse;
import esse.dongdua.common.User;

import java.util.ArrayList;

import vn.garrevel.dongdua.DongDuaApp;
import vn.garrevel.dongdua.MainActivity;
import vn.garrevel.dongdua.OnTaskComplete;
import vn.garrevel.dongdua.R;
import vn.garrevel.dongdua.client.RestClient;

public class EditProfileFragment extends PreferenceFragmentCompat {
    static final String TAG = "vn.garrevel.dongdua.profile.EditProfileFragment";
    DongDuaApp application;
    /**
     * Starts empty, so no field shows a stored value until the profile load finishes; the parsed
     * server list then replaces it as a whole.
     */
    ArrayList<Profile> profiles;
    User user;
    public EditProfileFragment() {
        profiles = new ArrayList<Profile>();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.edit_profile_prefs, rootKey);
        application = (DongDuaApp)getActivity().getApplication();
        user = DongDuaApp.getLoggedInUser();
        final EditTextPreference editFullname = findPreference("edit_profile_prefs_fullname");
        // Shows the current name as default, summary and edit text, so the edit dialog opens with
        // it filled in.
        editFullname.setDefaultValue(user.getFullname());
        editFullname.setSummary(user.getFullname());
        editFullname.setText(user.getFullname());
        editFullname.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String fullname = (String)newValue;
                // A blank name such as "   " trims to length 0, and returning false rejects the
                // change, so the stored value stays and nothing is sent.
                if (fullname.trim().length() == 0)
                    return false;
                //update to server and local
                new UpdateFullnameTask().execute(fullname);
                // The summary and the local name change at once, before the server replies. If the
                // update fails, an error dialog is shown but the new name stays.
                editFullname.setSummary(fullname);
                // Changes the logged-in user object in place, then asks the activity to reload its
                // menu header.
                user.setFullname(fullname);
                ((MainActivity) getActivity()).loadMenuHeader();
                // Returning true lets the preference store the new text.
                return true;
            }
        });
        // Profile fields are bound only after this load succeeds; on failure the response's desc
        // is shown in an error dialog.
        new GetProfileTask(new OnTaskComplete() {
            @Override
            public void onSuccess(RequestResponse result) {
                // The response's desc carries the profile list as a JSON array, which is parsed
                // into Profile objects.
                profiles = DongDuaApp.gson.fromJson(result.getDesc(), new TypeToken<ArrayList<Profile>>(){}.getType());
                updateProfileList();
            }

            @Override
            public void onFail(RequestResponse result) {
                if (getActivity() != null) ((MainActivity)getActivity()).showDialogFragment("Lỗi", result.getDesc());
            }
        }).execute();
    }

    /**
     * Binds each preference whose key is a number from 1 to 29; a key with no preference in the
     * layout, or a preference of another type, is skipped.
     */
    void updateProfileList() {

        // profile preferences are keyed "1" to "29"
        for (int key = 1; key <= 29; key++) {
            Preference preference = findPreference(String.valueOf(key));
            if (preference instanceof EditTextPreference) {
                setEditPrefsParam((EditTextPreference) preference, key);
            } else if (preference instanceof ListPreference) {
                setListPrefsParam((ListPreference) preference, key);
            }
        }
    }
    void setEditPrefsParam( final EditTextPreference editPrefs, final int key) {
        // A field with no stored profile keeps its layout default but still gets the change
        // listener, so it can be filled in.
        Profile profile = DongDuaApp.getProfileFromKey(profiles, key);
        if (profile != null) {
            editPrefs.setSummary(profile.getContent());
            editPrefs.setText(profile.getContent());
        }
        editPrefs.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String content = (String)newValue;
                // As with the full name, blank input is rejected and nothing is sent.
                if (content.trim().length() == 0)
                    return false;
                //update to server and local
                new UpdateProfileTask(String.valueOf(key), editPrefs.getTitle().toString(), content).execute();
                // The local list changes before the server replies, so it holds the new value even
                // if the upload fails.
                DongDuaApp.setProfileFromKey(profiles, key, editPrefs.getTitle().toString(), content);
                editPrefs.setSummary(content);
                return true;
            }
        });

    }
    void setListPrefsParam( final ListPreference listPreference, final int key) {
        Profile profile = DongDuaApp.getProfileFromKey(profiles, key);
        if (profile != null) {
            listPreference.setValue(profile.getContent());
            listPreference.setSummary(profile.getContent());
        }
        listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String content = (String)newValue;
                // A list value is sent without the blank check used for text fields.
                new UpdateProfileTask(String.valueOf(key), listPreference.getTitle().toString(), content).execute();
                DongDuaApp.setProfileFromKey(profiles, key, listPreference.getTitle().toString(), content);
                listPreference.setSummary(content);
                return true;
            }
        });

    }

    /**
     * Sends a new full name to update_fullname on a background thread and reports the outcome on
     * the main thread.
     */
    private class UpdateFullnameTask extends AsyncTask<String, Integer, RequestResponse> {
        @Override
        protected RequestResponse doInBackground(String... newName) {
            Log.i(TAG, "doInBackground");
            publishProgress(1);
            RestClient client = DongDuaApp.getClient();
            try {
                client.addParam("n", newName[0]);
                String json = client.callAPI("update_fullname");
                Log.i(TAG, "result:" + json);
                return DongDuaApp.gson.fromJson(json, RequestResponse.class);
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, such as a network or parse failure, becomes a response with code
                // -999 and the exception message, which onPostExecute shows as an error.
                return new RequestResponse(-999, e.getMessage());
            }
        }

        @Override
        protected void onPostExecute(RequestResponse result) {
            Log.i(TAG, "onPostExecute");
            // Code 0 means success. Any other code shows the desc in an error dialog while the
            // screen is still shown.
            if (result.getCode() == 0) {
                Log.i(TAG, "Update success");

            } else if (getActivity() != null) {
                result.getCode();
                ((MainActivity)getActivity()).showDialogFragment("Lỗi", result.getDesc());
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            Log.i(TAG, "onProgressUpdate");
        }
    }

    /**
     * Sends one profile field (id, name and value) to update_profile.
     */
    private class UpdateProfileTask extends AsyncTask<String, Integer, RequestResponse> {
        String id, name, value;
        public UpdateProfileTask(String id, String name, String value) {
            this.id = id;
            this.name = name;
            this.value = value;
        }
        @Override
        protected RequestResponse doInBackground(String... params) {
            Log.i(TAG, "doInBackground");
            publishProgress(1);
            RestClient client = DongDuaApp.getClient();
            try {
                client.addParam("id", id);
                client.addParam("val", value);
                client.addParam("name", name);
                String json = client.callAPI("update_profile");
                Log.i(TAG, "result:" + json);
                return DongDuaApp.gson.fromJson(json, RequestResponse.class);
            } catch (Exception e) {
                e.printStackTrace();
                return new RequestResponse(-999, e.getMessage());
            }
        }

        @Override
        protected void onPostExecute(RequestResponse result) {
            Log.i(TAG, "onPostExecute");
            if (result.getCode() == 0) {
                Log.i(TAG, "Update success");
                // Only a change the server accepted is passed to the app's profile update log.
                DongDuaApp.changeProfileUpdateLog(name, value);
            } else if (getActivity() != null) {
                ((MainActivity)getActivity()).showDialogFragment("Lỗi", result.getDesc());
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            Log.i(TAG, "onProgressUpdate");
        }
    }
}
