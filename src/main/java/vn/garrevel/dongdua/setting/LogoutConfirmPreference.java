/*
 * Dialog preference with no behaviour of its own. SettingScreen recognises it by type, opens
 * LogoutConfirmPreferenceDialog for it and fills in its summary and dialog message. All
 * constructors chain to the four-argument one.
 */
package vn.garrevel.dongdua.setting;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public class LogoutConfirmPreference extends DialogPreference {
    public LogoutConfirmPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRest) {
        super(context, attrs, defStyleAttr, defStyleRest);
    }

    public LogoutConfirmPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public LogoutConfirmPreference(Context context, AttributeSet attrs) {
        // Passes 0 as the default style attribute, so no theme attribute supplies a default style.
        this(context, attrs, 0);
    }

    public LogoutConfirmPreference(Context context) {
        this(context, null);
    }

}
