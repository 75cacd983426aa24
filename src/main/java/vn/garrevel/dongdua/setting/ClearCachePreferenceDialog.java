/*
 * Confirmation dialog that, on a positive close, clears Glide's image caches. The disk cache is
 * cleared on a background thread in an AsyncTask. The memory cache is then cleared on the main
 * thread, and a toast confirms the result.
 */
package vn.garrevel.dongdua.setting;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.preference.PreferenceDialogFragmentCompat;

import vn.garrevel.dongdua.DongDuaApp;
import vn.garrevel.dongdua.GlideApp;

public class ClearCachePreferenceDialog extends PreferenceDialogFragmentCompat {
    static final String TAG = ClearCachePreferenceDialog.class.getName();
    DongDuaApp application;
    Context context;
    public static ClearCachePreferenceDialog newInstance(String key) {
        final ClearCachePreferenceDialog preference = new ClearCachePreferenceDialog();
        Bundle args = new Bundle(1);
        args.putString(ARG_KEY, key);
        preference.setArguments(args);
        return preference;
    }

    public void onDialogClosed(boolean positiveResult) {
        if(positiveResult){
            // The context is taken when the dialog closes and is held by the task until it
            // finishes.
            new ClearCacheTask(getContext()).execute();
        }
    }

    class ClearCacheTask extends AsyncTask<Void,Void,Void> {
        Context context;
        public ClearCacheTask(Context context){
            this.context = context;
        }
        @Override
        protected Void doInBackground(Void... voids) {
            // Glide requires clearDiskCache to run off the main thread, which is why it runs in
            // doInBackground.
            GlideApp.get(context).clearDiskCache();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // clearMemory must run on the main thread, so it is done here, after the disk cache
            // has been cleared.
            GlideApp.get(context).clearMemory();
            DongDuaApp.toastMakeText(context,"Đã xóa bộ nhớ cache");
        }
    }
}
