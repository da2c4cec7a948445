/*
 * Activity offering three actions: back finishes it, the underlined reset link starts C again, and
 * next starts F. It does not finish itself when opening C or F, so going back from either of those
 * screens returns here.
 */
package com.cydedex.ui.smartz;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.library.activity.BaseActivity;

public class D extends BaseActivity implements View.OnClickListener {
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activty_d);
        findViewById(R.id.next).setOnClickListener(this);
        findViewById(R.id.mTv_reset).setOnClickListener(this);
        findViewById(R.id.mIv_back).setOnClickListener(this);
        ((TextView)findViewById(R.id.mTv_reset)).getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.mIv_back:
                finish();
                break;
            case R.id.mTv_reset:
                startActivity(new Intent(this,C.class));
                break;
            case R.id.next:
                // F is started on top of this screen, which stays on the back stack.
                startActivity(new Intent(this,F.class));
                break;
        }
    }
}
