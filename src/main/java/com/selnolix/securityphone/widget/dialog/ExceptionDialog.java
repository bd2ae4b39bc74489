/*
 * Cancelable dialog in LoadingDialogStyle whose content is the layout resource given to the
 * constructor; the layout is set only in onCreate, when the dialog is first created.
 */
package com.selnolix.securityphone.widget.dialog;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.selnolix.securityphone.R;

public class ExceptionDialog extends AlertDialog {
    private Context context;
    private int dialogLayout;

    public ExceptionDialog(Context context, int dialogLayout) {
        super(context, R.style.LoadingDialogStyle);
        this.context = context;
        this.dialogLayout = dialogLayout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setCancelable(true);
        this.setContentView(dialogLayout);
    }

    public void setButtonClick() {

    }
}
