/*
 * Shows a call-end confirmation as a DialogFragment with a custom layout and leave and dismiss
 * buttons. The host context must implement CallEndDialogListener, because onAttach casts it; each
 * button click is forwarded to that host along with this fragment.
 */
package com.selbevan.videolobby.video_lobby.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.selbevan.videolobby.video_lobby.R;

public class CustomAlertDialog extends DialogFragment {
    CallEndDialogListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host that does not implement the interface fails here at attach time, before the
            // dialog is ever built.
            listener = (CallEndDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(" must implement NoticeDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflated with no parent, so the custom view is added as the dialog body.
        builder.setView(requireActivity().getLayoutInflater().inflate(R.layout.call_end_dialog_view, null));
        builder.setPositiveButton(R.string.leave, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Guards against clicks arriving while listener is still unset.
                if (listener != null) {
                    listener.onDialogPositiveClick(CustomAlertDialog.this);
                }
            }
        });
        builder.setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (listener != null) {
                    listener.onDialogNegativeClick(CustomAlertDialog.this);
                }
            }
        });

        AlertDialog dialog = builder.create();
        // AlertDialog buttons exist only after the dialog is shown, so the colours are applied in
        // the show listener: red for dismiss and text_blue for leave.
        dialog.setOnShowListener(dia -> {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.red));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.text_blue));
        });

        return dialog;
    }


    public interface CallEndDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);

        void onDialogNegativeClick(DialogFragment dialog);
    }
}
