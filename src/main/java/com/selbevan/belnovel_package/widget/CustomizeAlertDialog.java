/*
 * Builds a titleless dialog from a layout whose titles, subtitle, two buttons, input field and
 * close icon all start hidden. Chained setters each reveal and fill one part and return the same
 * dialog, so a caller sets only the parts it needs and then calls showDialog. Button taps are
 * passed, with this dialog, to the listener given at construction, which decides what happens
 * next; the close icon dismisses directly.
 */
package com.selbevan.belnovel_package.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selbevan.belnovel_package.R;

public class CustomizeAlertDialog extends Dialog {
    private final Context mContext;
    private final TextView txtTitle, txtTitle2, txtSubTitle, txtNegativeButton, txtPositiveButton;
    private final EditText editText;

    public CustomizeAlertDialog(final Context context, final OnDialogClickListener listener) {
        super(context);
        mContext = context;
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.alert_dialog);

        txtTitle = findViewById(R.id.txtTitle);
        txtTitle2 = findViewById(R.id.txtTitle2);
        txtSubTitle = findViewById(R.id.txtSubtitle);
        txtNegativeButton = findViewById(R.id.txtNegativeButton);
        txtPositiveButton = findViewById(R.id.txtPositiveButton);
        editText = findViewById(R.id.editText);

        // Starting with everything gone means an unset part never shows with placeholder layout
        // text.
        txtTitle.setVisibility(View.GONE);
        txtTitle2.setVisibility(View.GONE);
        txtSubTitle.setVisibility(View.GONE);
        txtNegativeButton.setVisibility(View.GONE);
        txtPositiveButton.setVisibility(View.GONE);
        editText.setVisibility(View.GONE);

        // The listener is called without a null check, so a non-null listener is required once a
        // button can be tapped.
        txtNegativeButton.setOnClickListener(view -> listener.onDialogNegativeButtonClick(this));

        txtPositiveButton.setOnClickListener(view -> listener.onDialogPositiveButtonClick(this));

        ImageView close = findViewById(R.id.close);
        close.setVisibility(View.GONE);
        close.setOnClickListener(view -> dismiss());
    }

    /**
     * Both title views get the text, but only txtTitle is made visible here. A null title only
     * shows a toast and leaves the views unchanged; it still returns this, so a chain keeps going.
     */
    public CustomizeAlertDialog setTitle(String title) {
        if (title != null) {
            txtTitle.setVisibility(View.VISIBLE);
            txtTitle.setText(title);
            txtTitle2.setText(title);
        } else
            Toast.makeText(mContext, mContext.getResources().getString(R.string.title_should_not_null), Toast.LENGTH_LONG).show();
        return this;
    }

    /**
     * Null is handled as in setTitle: a toast, no view change, and the chain continues.
     */
    public CustomizeAlertDialog setSubTitle(String subTitle) {
        if (subTitle != null) {
            txtSubTitle.setVisibility(View.VISIBLE);
            txtSubTitle.setText(subTitle);
        } else
            Toast.makeText(mContext, mContext.getResources().getString(R.string.subtitle_should_not_null), Toast.LENGTH_LONG).show();
        return this;
    }

    /**
     * With a null label the button stays hidden, so the listener's positive callback cannot fire.
     */
    public CustomizeAlertDialog setPositiveButton(String positiveText) {
        if (positiveText != null) {
            txtPositiveButton.setVisibility(View.VISIBLE);
            txtPositiveButton.setText(positiveText);
        } else
            Toast.makeText(mContext, mContext.getResources().getString(R.string.positive_button_should_not_be_null), Toast.LENGTH_LONG).show();
        return this;
    }

    /**
     * No-argument form shows the button with the app's default label from resources.
     */
    public CustomizeAlertDialog setPositiveButton() {
        txtPositiveButton.setVisibility(View.VISIBLE);
        txtPositiveButton.setText(mContext.getResources().getString(R.string.alert_yess));
        return this;
    }

    /**
     * With a null label the button stays hidden, so the negative callback cannot fire.
     */
    public CustomizeAlertDialog setNegativeButton(String negativeText) {
        if (negativeText != null) {
            txtNegativeButton.setVisibility(View.VISIBLE);
            txtNegativeButton.setText(negativeText);
        } else
            Toast.makeText(mContext, mContext.getResources().getString(R.string.negative_button_should_not_be_null), Toast.LENGTH_LONG).show();
        return this;
    }

    /**
     * No-argument form uses the app's default negative label from resources.
     */
    public CustomizeAlertDialog setNegativeButton() {
        txtNegativeButton.setVisibility(View.VISIBLE);
        txtNegativeButton.setText(mContext.getResources().getString(R.string.alert_noo));
        return this;
    }

    /**
     * Shows the field with whatever text it already holds.
     */
    public CustomizeAlertDialog setEditText() {
        editText.setVisibility(View.VISIBLE);
        return this;
    }

    public CustomizeAlertDialog setEditText(String text) {
        editText.setVisibility(View.VISIBLE);
        editText.setText(text);
        return this;
    }

    /**
     * Returns this so the caller can keep a reference to the shown dialog.
     */
    public CustomizeAlertDialog showDialog() {
        this.show();
        return this;
    }

    /**
     * Callbacks receive the dialog so the handler can read editText content or dismiss it.
     */
    public interface OnDialogClickListener {
        void onDialogPositiveButtonClick(CustomizeAlertDialog dialog);

        void onDialogNegativeButtonClick(CustomizeAlertDialog dialog);
    }
}
