/*
 * Activity collecting first name, last name, birthday and gender, then storing them in
 * SessionState.userInfo and opening E. A shared TextWatcher and the gender listener both call
 * checkInputs, which enables the next button only when all three text fields are non-blank;
 * saveProfile repeats the checks and shows a toast for the first missing value. The birthday field
 * cannot be typed into and is filled only through DatePickDialog, which also sets birthdayText in
 * year-month-day form. A global layout listener hides the bottom view while the visible window
 * height drops well below its starting value, as when the soft keyboard is open. The skip link
 * opens D.
 */
package com.cydedex.ui.smartz;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.library.activity.BaseActivity;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.smartz.datepicker.DatePickDialog;

import java.util.Calendar;

public class C extends BaseActivity implements View.OnClickListener{

    /**
     * 0 when no radio is checked or the secret option is chosen, 1 for male, 2 for female; copied
     * into userInfo.gender on save.
     */
    private  int gender = 0;
    private InputEditTextView firstNameInput;
    private InputEditTextView lastNameInput;
    private InputEditTextView birthdayInput;
    private RadioButton maleRadio;
    private RadioButton femaleRadio;
    private RadioButton secretRadio;
    private TextView skipText;
    private Calendar calendar = Calendar.getInstance();
    private LoadingBtn nextButton;
    private String firstName;
    private String lastName;
    /**
     * Set only by the date picker, in year-month-day form; saveProfile checks this rather than the
     * displayed month/day/year text.
     */
    private String birthdayText;

    /**
     * Visible window height measured once during setup and used as the baseline for keyboard
     * detection.
     */
    private int screenHeight;
    View decorView;


    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            checkInputs();
        }
    };

    private CompoundButton.OnCheckedChangeListener genderChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The listener fires for every radio whose state changes, including the one being
            // unchecked, so it reads all three buttons instead of trusting buttonView and
            // isChecked; the order of these checks decides the value.
            if (maleRadio.isChecked()) {
                gender = 1;
            } else if (femaleRadio.isChecked()) {
                gender = 2;
            } else {
                gender =  0;
            }
            checkInputs();
        }
    };
    private boolean hasText(EditText editText) {
        // Text is trimmed first, so whitespace-only input counts as empty.
        String str = editText.getText().toString().trim();
        return !TextUtils.isEmpty(str);
    }

    private void saveProfile() {
        firstName = firstNameInput.getText().toString().trim();
        // The checks run in order and stop at the first failure; both name checks show the same
        // message.
        if(SystemUtils.isNullOrEmpty(firstName)){
            showToast(getString(R.string.error_enter_name));
            return;
        }
        lastName = lastNameInput.getText().toString().trim();
        if(SystemUtils.isNullOrEmpty(lastName)){
            showToast(getString(R.string.error_enter_name));
            return;
        }
        if(SystemUtils.isNullOrEmpty(birthdayText)){
            showToast(getString(R.string.error_birth_date));
            return;
        }
        // The shared userInfo is written only after all three checks pass, so a failed save leaves
        // earlier values in place.
        SessionState.userInfo.firstname = firstName;
        SessionState.userInfo.lastname = lastName;
        SessionState.userInfo.birthday = birthdayText;
        SessionState.userInfo.gender = gender;

        // This activity is not finished, so going back from E returns here with the inputs kept.
        startActivity(new Intent(this, E.class));
    }

    private void showBirthdayPicker() {
        DatePickDialog dialog = new DatePickDialog(this);
        dialog.setCancelable(true);
        dialog.setDateSelectListener(new DatePickDialog.OnDateSetListener() {
            @Override
            public void onDateSet(int month, int day, int year) {
                // Example: month 3, day 7, year 1990 gives "1990-03-07" for storage and
                // "03/07/1990" for display; months and days of 10 or more are used unpadded.
                birthdayText = year + "-" + (month < 10 ? "0" + month : month) + "-" + (day<10?"0"+day:day);
                String tempDate = (month < 10 ? "0" + month : month) + "/" + (day<10?"0"+day:day) + "/" + year;
                // Setting the text fires inputWatcher, which reruns checkInputs so the next button
                // can enable once both names are filled.
                birthdayInput.setText(tempDate);
            }
        });
        dialog.show();
    }

    public boolean checkInputs() {
        // The birthday is judged by its displayed text, which only the picker can set since the
        // inner EditText is disabled.
        boolean hasName = hasText(firstNameInput.getEditText()) && hasText(lastNameInput.getEditText()) && hasText(birthdayInput.getEditText());
        if (hasName) {
            nextButton.setEnabled(true);
            return true;
        } else {
            nextButton.setEnabled(false);
        }
        return false;
    }


    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_c);
        decorView = getWindow().getDecorView();
        Rect rect = new Rect();
        decorView.getWindowVisibleDisplayFrame(rect);
        screenHeight = rect.height();

        firstNameInput = (InputEditTextView) findViewById(R.id.register_edit_first_name);
        firstNameInput.addTextChangedListener(inputWatcher);
        lastNameInput = (InputEditTextView) findViewById(R.id.register_edit_last_name);
        lastNameInput.addTextChangedListener(inputWatcher);
        birthdayInput = (InputEditTextView) findViewById(R.id.register_edit_birthday);
        birthdayInput.addTextChangedListener(inputWatcher);
        // A click on the outer birthday view opens the date picker through onClick.
        birthdayInput.setOnClickListener(this);
        // Disabling the inner EditText blocks typing, leaving the picker as the only input; black
        // text keeps the disabled field readable.
        birthdayInput.getEditText().setEnabled(false);
        birthdayInput.getEditText().setTextColor(getResources().getColor(R.color.black));
        maleRadio = (RadioButton) findViewById(R.id.radio_btn_male);
        femaleRadio = (RadioButton)findViewById(R.id.radio_btn_female);
        secretRadio = (RadioButton)findViewById(R.id.radio_btn_secret);
        maleRadio.setOnCheckedChangeListener(genderChangeListener);
        femaleRadio.setOnCheckedChangeListener(genderChangeListener);
        secretRadio.setOnCheckedChangeListener(genderChangeListener);
        skipText = (TextView)findViewById(R.id.mTv_skip);
        skipText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        skipText.setOnClickListener(this);
        nextButton = (LoadingBtn) findViewById(R.id.register_next);
        // Starts disabled; only checkInputs enables it.
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(this);

        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    Rect r = new Rect();
                    decorView.getWindowVisibleDisplayFrame(r);
                    int visibleHeight = r.height();
                    Log.e("aaa", "监  听    " + visibleHeight);
                    // Example: with a baseline of 1920 px, a visible height of 1100 px is below
                    // 1680, so the bottom view is hidden; a drop of 240 px or less keeps it shown.
                    if (visibleHeight < (screenHeight - 240)) {
                        //软键盘打开,隐藏底部视图
                        findViewById(R.id.mBottomView).setVisibility(View.GONE);
                    } else {
                        //软键盘关闭,显示底部视图
                        findViewById(R.id.mBottomView).setVisibility(View.VISIBLE);
                    }
                }catch (Exception e){

                }

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.register_edit_birthday:
                showBirthdayPicker();
                break;
            case R.id.register_next:
                saveProfile();
                break;
            case R.id.mTv_skip:
                // Skip opens D without saving anything and without finishing, so back returns
                // here.
                startActivity(new Intent(this,D.class));
                break;
        }
    }
}
