/*
 * Shows the TIM packages as a plain list dialog. Picking a row passes the sku at the same index to
 * the host's purchase method, so the dialog must be shown from a MainActivity.
 */
package vn.garrevel.dongdua.billing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import vn.garrevel.dongdua.MainActivity;

/**
 * Lists the TIM packages; a choice starts MainActivity.purchase with its sku.
 */
public class PurchaseDialog extends DialogFragment {
    /**
     * Parallel to LABELS: index 1 pairs sku tim1 with the 50 TIM label, so both arrays must keep
     * the same order and length.
     */
    static final String[] SKUS = {"tim", "tim1", "tim2"};
    static final String[] LABELS = {"Gói 20 TIM", "Gói 50 TIM", "Gói 100 TIM"};

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("Nạp TIM")
                .setItems(LABELS, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((MainActivity) getActivity()).purchase(SKUS[which]);
                    }
                })
                .setNegativeButton("Đóng", null)
                .create();
    }
}
