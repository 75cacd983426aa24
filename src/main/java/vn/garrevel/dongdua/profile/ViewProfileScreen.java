/*
 * onCreateView restores viewUser from its JSON argument when the field is empty, and
 * onActivityCreated sends it to GetProfileTask. A successful reply replaces profiles and calls
 * updateUI; a failed one shows the error dialog. updateUI fills gender, name and birthday from
 * viewUser, puts the type 1 profile entry into the blast text, and adds one two-column table row
 * for each other entry.
 */
package vn.garrevel.dongdua.profile;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import esse.dongdua.common.Profile;
import esse.dongdua.common.RequestResponse;
import esse.dongdua.common.User;

import java.util.ArrayList;

import vn.garrevel.dongdua.CommonScreen;
import vn.garrevel.dongdua.DongDuaApp;
import vn.garrevel.dongdua.MainActivity;
import vn.garrevel.dongdua.OnTaskComplete;
import vn.garrevel.dongdua.R;

/**
 * Shows another user's details plus a table of their profile entries. Create it through
 * newInstance; myTitle, the profile request and updateUI all read viewUser, which the arguments
 * keep for a screen that the system recreates.
 */
public class ViewProfileScreen extends CommonScreen {
    User viewUser;
    ArrayList<Profile> profiles = new ArrayList<>();

    TextView tvGender;
    TextView tvBlast;
    public ViewProfileScreen() {
        mustValidateMenu = false;

    }
    @Override
    public String myTitle() {
        // Returns null until viewUser is set by newInstance or onCreateView.
        if (viewUser != null) {
            return viewUser.getFullname();
        }
        return null;
    }
    private void setViewUser(User user) {
        viewUser = user;
    }
    static public ViewProfileScreen newInstance(User user) {
        ViewProfileScreen screen = new ViewProfileScreen();
        screen.setViewUser(user);
        Bundle args = new Bundle();
        args.putString("viewUser", DongDuaApp.gson.toJson(user));
        screen.setArguments(args);
        return screen;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Only a screen rebuilt by the system through the no-argument constructor arrives with
        // viewUser null; it is then parsed back from the saved JSON.
        if (viewUser == null) setViewUser(DongDuaApp.gson.fromJson(getArguments().getString("viewUser"), User.class));
        rootView = inflater.inflate(R.layout.view_profile_screen, container, false);
        return rootView;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        GetProfileTask task = new GetProfileTask(new OnTaskComplete() {
            @Override
            public void onSuccess(RequestResponse result) {
                // Desc holds the JSON array of profile entries; the list is replaced, not appended
                // to.
                profiles = DongDuaApp.gson.fromJson(result.getDesc(), new TypeToken<ArrayList<Profile>>() {}.getType());
                updateUI();
            }

            @Override
            public void onFail(RequestResponse resp) {
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) activity.showDialogFragment("Lỗi", resp.getDesc());
            }
        });
        task.execute(viewUser);
    }

    void updateUI() {
        // The spinner is swapped for the content before the activity check, so it hides even when
        // rows cannot be built.
        rootView.findViewById(R.id.view_profile_screen_scrollview).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.view_friend_screen_progress).setVisibility(View.GONE);
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null || activity.isFinishing()) {
            Log.i(TAG, "Why activity is null:" + activity);
            return;

        }
        TextView genderView = rootView.findViewById(R.id.view_profile_screen_gender);
        // Gender 0 shows Nam; any other value shows Nữ.
        if (viewUser.getGender() == 0) {
            genderView.setText("Nam");
        } else {
            genderView.setText("Nữ");
        }
        TextView tvFullname = rootView.findViewById(R.id.view_profile_screen_fullname);
        tvFullname.setText(viewUser.getFullname());
        TextView tvBirthday = rootView.findViewById(R.id.view_profile_screen_birthday);
        // Shown as day-month-year joined by hyphens; e.g. 5, 7 and 1990 give 5-7-1990.
        tvBirthday.setText(viewUser.getBirth_date() + "-" + viewUser.getBirth_month() + "-" + viewUser.getBirth_year());

        TableLayout table = rootView.findViewById(R.id.view_profile_screen_table);
        tvBlast = rootView.findViewById(R.id.view_profile_screen_blast);
        // The entry with type 1 goes to the blast text; the loop below skips that type so it is
        // not shown twice.
        Profile blastProfile = DongDuaApp.getProfileFromKey(profiles, 1);
        if (blastProfile != null) {
            tvBlast.setText(blastProfile.getContent());
        }
        for (int i = 0; i < profiles.size(); i++) {
            Profile profile = profiles.get(i);
            if (profile.getProfile_type() != 1) {
                TableRow row = new TableRow(getActivity());
                TextView nameTV = new TextView(getActivity());
                nameTV.setTextColor(Color.parseColor("#414042"));
                // Sizes are in sp so they follow the user's font scale: names use 13 sp, values 16
                // sp with up to ten lines.
                nameTV.setTextSize(TypedValue.COMPLEX_UNIT_SP,13.0f);
                nameTV.setText(profile.getName());

                TextView valueTV = new TextView(getActivity());
                valueTV.setText(profile.getContent());
                valueTV.setTextColor(Color.parseColor("#414042"));
                valueTV.setTextSize(TypedValue.COMPLEX_UNIT_SP,16.0f);
                valueTV.setMaxLines(10);
                // 5 dp of padding on each side, converted to pixels for this device.
                valueTV.setPadding(DongDuaApp.dpToPx(getActivity(), 5),DongDuaApp.dpToPx(getActivity(), 5),
                        DongDuaApp.dpToPx(getActivity(), 5),DongDuaApp.dpToPx(getActivity(), 5));

                row.addView(nameTV);
                row.addView(valueTV);
                table.addView(row);
            }
        }
    }
}
