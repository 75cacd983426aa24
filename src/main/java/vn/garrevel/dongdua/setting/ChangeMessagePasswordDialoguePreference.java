/*
 * Dialog preference that holds the message password as a string. Each setPassword call stores the
 * value in memory and persists it. The dialog is built from the change_password layout, and
 * ChangeMessagePasswordPreference reads and writes the value through getPassword and setPassword.
 */
package vn.garrevel.dongdua.setting;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import vn.garrevel.dongdua.R;

public class ChangeMessagePasswordDialoguePreference extends DialogPreference {
    String password = "";

    public ChangeMessagePasswordDialoguePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRest) {
        super(context, attrs, defStyleAttr, defStyleRest);
    }

    public ChangeMessagePasswordDialoguePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ChangeMessagePasswordDialoguePreference(Context context, AttributeSet attrs) {
        // Falls back to the dialogPreferenceStyle theme attribute as the default style.
        this(context, attrs, R.attr.dialogPreferenceStyle);
    }

    public ChangeMessagePasswordDialoguePreference(Context context) {
        this(context, null);
    }

    public String getPassword(){
        return password;
    }

    public void setPassword(String password){
        this.password = password;
        // Persisting happens on every set, including the initial value set in onSetInitialValue.
        persistString(password);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, the current field value is the fallback if nothing has been persisted;
        // otherwise the XML default read in onGetDefaultValue is used. Either way, setPassword
        // writes the chosen value back to storage.
        setPassword(restorePersistedValue ? getPersistedString(password) : (String)defaultValue);
    }

    @Override
    public int getDialogLayoutResource() {
        return R.layout.change_password;
    }
}
