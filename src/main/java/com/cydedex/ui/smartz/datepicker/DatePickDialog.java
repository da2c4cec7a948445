/*
 * Shows a full-width dialog pinned to the bottom of the screen that hosts a MultiDataView wheel
 * picker and reports the chosen date to an OnDateSetListener. Call setDateSelectListener before
 * the confirm view can be tapped. onCreate builds the picker and wires the two buttons. The picker
 * callback stores month, day and year in fields. The confirm view fills any unpicked field with a
 * default and passes the three values to the listener.
 */
package com.cydedex.ui.smartz.datepicker;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.cydedex.R;
import com.cydedex.support.widget.timepick.MultiDataView;

import java.util.Calendar;

public class DatePickDialog extends Dialog {

    /**
     * Called without a null check when the right-hand view is tapped, so it must be set before
     * then.
     */
    OnDateSetListener listener;

    public DatePickDialog(Context context) {
        super(context, R.style.Theme_Light_NoTitle_Dialog);
    }

    public interface OnDateSetListener {
        void onDateSet(int month, int dayOfMonth, int year);
    }

    public void setDateSelectListener(OnDateSetListener listener) {
        this.listener = listener;
    }

    /**
     * A value of -1 means the picker has not reported this field yet; the confirm handler replaces
     * each negative value with a default.
     */
    int month = -1;
    int day = -1;
    int year = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_date);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.time_picker_contaner);
        MultiDataView mDatePicker = new MultiDataView(getContext(), layout);
        mDatePicker.setSelectListener(new MultiDataView.OnSelectListener() {
            @Override
            public void onDatePicked(int month, int day, int year) {
                // Adds 1 to the month and day the picker reports, so a reported 0 reaches the
                // listener as 1. The year is passed through unchanged.
                DatePickDialog.this.month = month + 1;
                DatePickDialog.this.day = day + 1;
                DatePickDialog.this.year = year;
            }
        });


        final Window window = getWindow();
        window.setWindowAnimations(R.style.Animation_Bottom_Rising);

        // Removing the decor padding and using MATCH_PARENT width lets the dialog span the full
        // screen width; gravity BOTTOM then anchors it to the bottom edge.
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        window.setGravity(Gravity.BOTTOM);

        findViewById(R.id.tvleft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The left view closes the dialog without calling the listener.
                dismiss();
            }
        });
        findViewById(R.id.tvright).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // 未选择时 年份取当前年份，月、日取 1（滚轮默认显示 1 月 1 日）
                if (year < 0) {
                    year = Calendar.getInstance().get(Calendar.YEAR);
                }
                if (month < 0) {
                    month = 1;
                }
                if (day < 0) {
                    day = 1;
                }
                // Arguments follow the interface order month, day, year, not year first.
                listener.onDateSet(month, day, year);

                // Pads month and day below 10 with a leading zero, e.g. month 3 is logged as "03".
                Log.e("aaa", "日期1   " + year + "-" + (month < 10 ? "0" + month : month) + "-" + (day < 10 ? "0" + day : day));
            }
        });
    }

}
