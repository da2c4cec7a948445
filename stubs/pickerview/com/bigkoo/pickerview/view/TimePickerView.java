// Stand-in for Android-PickerView's TimePickerView (Android-PickerView is not served): a date picker shown with the
// platform's DatePickerDialog; the submit button hands the picked date to the listener.
package com.bigkoo.pickerview.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.DatePicker;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

public class TimePickerView {
    private final DatePickerDialog dialog;
    private final Integer cancelColor;
    private final Integer submitColor;

    public TimePickerView(Context context, final OnTimeSelectListener listener, String cancelText, String submitText,
                          Integer cancelColor, Integer submitColor) {
        this.cancelColor = cancelColor;
        this.submitColor = submitColor;
        Calendar now = Calendar.getInstance();
        dialog = new DatePickerDialog(context, null, now.get(Calendar.YEAR), now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, submitText != null ? submitText : context.getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        DatePicker picker = dialog.getDatePicker();
                        Calendar picked = Calendar.getInstance();
                        picked.clear();
                        picked.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
                        if (listener != null) {
                            // Unlike Android-PickerView, which passes the view given to
                            // show(View), or null after show(), this stub passes the DatePicker as
                            // the view; clear() zeroes the time fields, so the date is the picked
                            // day at midnight.
                            listener.onTimeSelect(picked.getTime(), picker);
                        }
                    }
                });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelText != null ? cancelText : context.getString(android.R.string.cancel),
                (DialogInterface.OnClickListener) null);
    }

    public void show() {
        dialog.show();
        Button cancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        Button submit = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (cancel != null && cancelColor != null) {
            cancel.setTextColor(cancelColor);
        }
        if (submit != null && submitColor != null) {
            submit.setTextColor(submitColor);
        }
    }
}
