package com.cydedex.ui.smartz.datepicker;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cydedex.R;

/**
 * Shows one of the home tab's info blocks: its title and its text, closed by OK.
 */
public class TitleContentDialog extends Dialog {

    private final String title;
    private final String content;

    public TitleContentDialog(Context context, String title, String content) {
        super(context, R.style.Theme_Light_NoTitle_Dialog);
        this.title = title;
        this.content = content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_title_content);
        ((TextView) findViewById(R.id.tv_title)).setText(title);
        ((TextView) findViewById(R.id.tv_content)).setText(content);
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
