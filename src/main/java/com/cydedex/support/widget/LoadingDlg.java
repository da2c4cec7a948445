/*
 * Shows a loading dialog with no background, built from a layout resource or from a caller's view
 * once it is shown. onCreate sets the content and makes the optional background view partly
 * see-through. The setText methods then fill or hide text views by id.
 */
package com.cydedex.support.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cydedex.R;

public class LoadingDlg extends Dialog
{
    public LoadingDlg(Context ctx)
    {
        this(ctx, R.layout.layout_loading_dlg);
    }

    public LoadingDlg(Context ctx, int layoutId)
    {
        // The one-argument constructor passes the default loading layout here.
        super(ctx, R.style.DialogNoBackgroundStyle);
        mLayoutResID = layoutId;
    }

    public LoadingDlg(Context ctx, View customView)
    {
        super(ctx, R.style.DialogNoBackgroundStyle);
        mLayoutView = customView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A positive layout id takes priority. The View constructor leaves the id at -1, so its
        // view is used instead.
        if (mLayoutResID > 0)
            setContentView(mLayoutResID);
        else if (mLayoutView != null)
            setContentView(mLayoutView);
        View v = findViewById(R.id.loading_dlg_bkg);
        // Alpha 210 of 255 leaves the background slightly see-through.
        if (v != null)
            v.getBackground().setAlpha(210);
    }

    public void setMessage(int strId)
    {
        setText(R.id.loading_dlg_message, strId);
    }

    public void setMessage(String message)
    {
        setText(R.id.loading_dlg_message, message);
    }

    public void setText(int id, int strId)
    {
        // A string id of 0 or less is treated as no message, which hides the view.
        if (strId <= 0)
            setText(id, null);
        else
            setText(id, getContext().getString(strId));
    }

    public void setText(int id, String message)
    {
        // Works only once the content holding the id is set, after onCreate; otherwise no view is
        // found and nothing changes.
        TextView textView = (TextView)findViewById(id);
        if (textView != null)
        {
            textView.setText(message);
            textView.setVisibility(message != null ? View.VISIBLE : View.GONE);
        }
    }

    private int mLayoutResID = -1;
    private View mLayoutView = null;
}
