/*
 * Builds a dialog with no title from the dialog_loading layout that neither back presses nor
 * outside touches can close. Callers get it only through create and must dismiss it themselves.
 */
package com.lorvenia.dotgethersport.support.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.lorvenia.dotgethersport.R;

/**
 * A small dialog with a spinner, shown while a request runs.
 */
public class LoadingDialog extends Dialog {

    private LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public static LoadingDialog create(Context context) {
        return new LoadingDialog(context);
    }
}
