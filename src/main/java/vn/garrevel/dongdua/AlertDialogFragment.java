/*
 * Shows an alert with up to three buttons whose title, message and labels come from the arguments
 * Bundle, and reports a positive or negative choice to an OnTaskComplete listener. newInstance
 * packs the strings into the arguments and puts the listener in a field. onCreateDialog reads the
 * strings back and adds a button only for a non-null label, so passing null for a label hides that
 * button.
 */
package vn.garrevel.dongdua;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;

import esse.dongdua.common.RequestResponse;

public class AlertDialogFragment extends DialogFragment {
    public static final String TAG = AlertDialogFragment.class.getCanonicalName();
    String title;
    String message;
    String positive;
    String negative;
    String neutral;
    OnTaskComplete listener;

    public AlertDialogFragment() {

    }

    /**
     * The listener lives only in this field and not in the arguments, so it must be set on the
     * same instance that is shown. Every click handler checks it for null before calling it.
     */
    public void setOnTaskComplete(OnTaskComplete listener_) {
        this.listener = listener_;
    }

    public static AlertDialogFragment newInstance(String title_, String message_, String positive_, String negative_, String neutral_, OnTaskComplete onTaskComplete_) {
        AlertDialogFragment frag = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title_);
        args.putString("message", message_);
        args.putString("positive", positive_);
        args.putString("negative", negative_);
        args.putString("neutral", neutral_);
        frag.setOnTaskComplete(onTaskComplete_);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // If the arguments are missing, getArguments returns null and the read throws. The
        // exception is caught, and the fields stay null, which yields a dialog with no title,
        // message or buttons.
        try{
               Bundle bundle = getArguments();
            title = bundle.getString("title");
            message = bundle.getString("message");
            positive = bundle.getString("positive");
            negative = bundle.getString("negative");
            neutral = bundle.getString("neutral");
        }catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }



        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);

        if (positive != null) {
            builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if(listener != null) {
                        // The positive button reports success, and the negative one below reports
                        // failure through onFail. Each passes an empty RequestResponse, so the
                        // listener learns only which button was pressed.
                        listener.onSuccess(new RequestResponse());
                    }
                }
            });
        }
        if (negative != null) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if(listener != null) {
                        listener.onFail(new RequestResponse());
                    }
                }
            });
        }
        if (neutral != null) {
            builder.setNeutralButton(neutral, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The neutral button never calls the listener; it only closes the dialog.
                    dismiss();
                }
            });
        }

        return builder.create();
    }
}
