package vn.garrevel.dongdua;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

/**
 * Base of the screens shown by MainActivity. Once its view is made a screen sets the toolbar title, its
 * visibility and the options menu from its own flags, unless mustValidateMenu is false.
 */
public abstract class CommonScreen extends Fragment {
    public final String TAG = getClass().getSimpleName();
    protected View rootView;
    protected SharedPreferences prefs;
    protected DongDuaApp dongduaApp;
    protected MainActivity mainActivity;
    protected boolean showSearchSettingButton = false;
    protected boolean showPrvNextButton = false;
    protected boolean mustValidateMenu = true;

    public abstract String myTitle();

    public boolean hasShowToolBar() {
        return true;
    }

    public void showShowPrvNextButton() {
        showPrvNextButton = true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        dongduaApp = (DongDuaApp) context.getApplicationContext();
        if (context instanceof MainActivity) mainActivity = (MainActivity) context;
    }

    /** The previous/next buttons that a caller turned on stay on for a screen that the system recreates. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) showPrvNextButton = savedInstanceState.getBoolean("showPrvNextButton");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("showPrvNextButton", showPrvNextButton);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mustValidateMenu && mainActivity != null) mainActivity.validateMenu(this);
    }
}
