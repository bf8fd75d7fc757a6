/*
 * Shows a two-button alert built from resource ids and reports the chosen button back as a
 * fragment result. show packs the ids and request keys into the arguments bundle, onCreate unpacks
 * them into fields, onCreateDialog builds the dialog from those fields, and onClick posts an empty
 * result under the pressed button's request key before dismissing. A null request key means that
 * button sends no result, and show always passes null for the cancel key.
 */
package com.google.android.repairmode.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.repairmode.R;

public class AlertDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    public int mCancel;
    public int mMessage;
    public int mOkay;
    public String mRequestCancel;
    public String mRequestOkay;
    public int mTitle;

    /**
     * Adds the dialog to the activity's fragment manager rather than the fragment's child manager.
     * Results posted in onClick therefore go to the activity's manager, and a listener has to be
     * registered there to receive them.
     */
    public static void show(
            Fragment fragment,
            int titleResId,
            int messageResId,
            int okayResId,
            String requestKeyOkay) {
        // The cancel button always uses R.string.cancel; callers cannot choose its label.
        int cancelResId = R.string.cancel;
        Bundle bundle = new Bundle();
        bundle.putInt("arg_res_id_title", titleResId);
        bundle.putInt("arg_res_id_message", messageResId);
        bundle.putInt("arg_res_id_okay", okayResId);
        bundle.putInt("arg_res_id_cancel", cancelResId);
        bundle.putString("arg_request_key_okay", requestKeyOkay);
        bundle.putString("arg_request_key_cancel", null);
        AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
        alertDialogFragment.setArguments(bundle);
        FragmentManager fragmentManager = fragment.getActivity().getSupportFragmentManager();
        // No view container; the dialog window hosts the content. The tag is "AlertDialog".
        alertDialogFragment.show(fragmentManager, "AlertDialog");
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // A value of -2 is BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE; any other value, such as a
        // neutral button, is ignored without dismissing.
        if (which == -2) {
            if (this.mRequestCancel != null) {
                getParentFragmentManager()
                        .setFragmentResult(this.mRequestCancel, new Bundle());
            }
            dismiss();
            return;
        }
        if (which != -1) {
            return;
        }
        if (this.mRequestOkay != null) {
            getParentFragmentManager()
                    .setFragmentResult(this.mRequestOkay, new Bundle());
        }
        dismiss();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle arguments = getArguments();
        // Without arguments the ids stay 0 and the keys stay null, so no title is shown and
        // neither button sends a result.
        if (arguments != null) {
            this.mTitle = arguments.getInt("arg_res_id_title");
            this.mMessage = arguments.getInt("arg_res_id_message");
            this.mOkay = arguments.getInt("arg_res_id_okay");
            this.mCancel = arguments.getInt("arg_res_id_cancel");
            this.mRequestOkay = arguments.getString("arg_request_key_okay", null);
            this.mRequestCancel = arguments.getString("arg_request_key_cancel", null);
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        int title = this.mTitle;
        // Only a positive title id sets a title, so the default of 0 leaves the dialog untitled.
        if (title > 0) {
            builder.setTitle(title);
        }
        builder.setMessage(this.mMessage);
        builder.setPositiveButton(this.mOkay, this);
        builder.setNegativeButton(this.mCancel, this);
        builder.setOnDismissListener(this);
        return builder.create();
    }
}
