package com.cydedex.ui.smartz.datepicker;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows one info block of the home tab: its title above its text.
 */
public class TitleContentDialog extends AlertDialog {

    public TitleContentDialog(Context context, String title, String content) {
        super(context);
        setTitle(title);
        setMessage(content);
    }
}
