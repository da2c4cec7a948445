/*
 * Collects first name, last name, birthday and gender for registration. These go into
 * registerData, which is then passed to RegisterAccountFragment. A text watcher on the three
 * fields and a listener on the three gender radios both call updateNextButtonState, so Next is
 * enabled only while every trimmed field is non-empty. The birthday field cannot be typed into:
 * tapping it opens a date picker that sets both the birthday value that gets submitted and the
 * text that is shown. The Skip menu item opens the same next step with registerData left as it was
 * received.
 */
package com.cydedex.ui.login.register;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.immersionbar.OnKeyboardListener;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;

import java.util.Calendar;
import java.util.Date;

/**
 * register account: basic user info
 */
public class RegisterBaseInfoFragment extends RegisterBaseFragment implements View.OnClickListener {

    private InputEditTextView firstNameView, lastNameView, birthdayView;
    private RadioButton maleRadio, femaleRadio, secretRadio;
    private LoadingBtn nextButton;
    /**
     * Gender code set by genderChangeListener: 1 for male, 2 for female, 0 for the secret option
     * or when none is checked. It is copied into registerData.gender on submit.
     */
    private int gender = 0;
    private ScrollView scrollView;
    /**
     * A single Calendar is reused by the date picker callback to split the chosen date into year,
     * month and day.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * Set only by the date picker, in year-month-day form. It stays null until a date is picked,
     * and submitAccountInfo rejects that case.
     */
    private String birthday;
    private TextView tipsView;

    private String firstName, lastName;

    private int handlerWhat = 0x1;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == handlerWhat) {
            }
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateNextButtonState();
        }
    };

    private CompoundButton.OnCheckedChangeListener genderChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Reads all three buttons instead of buttonView, so each call sets gender from
            // whichever radio is checked at that moment.
            if (maleRadio.isChecked()) {
                gender = 1;
            } else if (femaleRadio.isChecked()) {
                gender = 2;
            } else {
                gender = 0;
            }
            updateNextButtonState();
        }
    };

    /**
     * Trims first, so a field holding only spaces counts as empty.
     */
    private boolean isNotEmpty(EditText editText) {
        return !TextUtils.isEmpty(editText.getText().toString().trim());
    }

    private void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(lastNameView.getWindowToken(), 0);
        manager.hideSoftInputFromWindow(firstNameView.getWindowToken(), 0);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Selecting the secret option fires genderChangeListener, so gender becomes 0 and
        // updateNextButtonState runs. Both secretRadio and nextButton must already be assigned by
        // initPageViews, or this throws a NullPointerException.
        secretRadio.setChecked(true);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_register_base_info, null);
    }

    @Override
    protected void initState(Bundle savedInstanceState) {
        super.initState(savedInstanceState);
        Logger.logInfoWithCaller();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the fragment takes part in the options menu and the Skip
        // item gets created.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The id Menu.FIRST + 12 must match the one checked in onOptionsItemSelected.
        menu.add(Menu.NONE, Menu.FIRST + 12, 0, getString(R.string.skip))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == Menu.FIRST + 12) {
            // Skip forwards registerData without writing names, birthday or gender into it.
            Bundle bundle = new Bundle();
            bundle.putSerializable("register_account_data", registerData);
            startFragment(RegisterAccountFragment.class, bundle);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initPageViews() {
        scrollView = findView(R.id.scroll_view);
        firstNameView = findView(R.id.register_edit_first_name);
        firstNameView.addTextChangedListener(textWatcher);
        lastNameView = findView(R.id.register_edit_last_name);
        lastNameView.addTextChangedListener(textWatcher);
        birthdayView = findView(R.id.register_edit_birthday);
        birthdayView.addTextChangedListener(textWatcher);
        birthdayView.setOnClickListener(this);
        // Disabling the inner EditText means the birthday can only come from the picker. The text
        // color is then set to black so the disabled text is not drawn in the faded disabled
        // color.
        birthdayView.getEditText().setEnabled(false);
        birthdayView.getEditText().setTextColor(getResColor(R.color.black));
        maleRadio = findView(R.id.radio_btn_male);
        femaleRadio = findView(R.id.radio_btn_female);
        secretRadio = findView(R.id.radio_btn_secret);
        maleRadio.setOnCheckedChangeListener(genderChangeListener);
        femaleRadio.setOnCheckedChangeListener(genderChangeListener);
        secretRadio.setOnCheckedChangeListener(genderChangeListener);
        nextButton = findView(R.id.register_next);
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(this);
        tipsView = findView(R.id.tips);
        // When the flag is on, the tips text is replaced on the UI thread with an underlined HTML
        // anchor, and LinkMovementMethod makes that anchor clickable. Otherwise the layout's own
        // tips text is kept and only gets the movement method.
        if (AppConfig.isRegisterInfoLinkEnabled()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tipsView.setText(Html.fromHtml("<u><a href=\"http://www.brand.example/index.php?c=wap&id=66\">" +
                            "Why do we ask for this information?</a></u> "));
                    tipsView.setMovementMethod(LinkMovementMethod.getInstance());
                }
            });
        } else {
            tipsView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Returns whether Next ended up enabled. Gender is not checked, because it always has a value.
     */
    public boolean updateNextButtonState() {
        if (isNotEmpty(firstNameView.getEditText()) && isNotEmpty(lastNameView.getEditText()) && isNotEmpty(birthdayView.getEditText())) {
            nextButton.setEnabled(true);
            return true;
        } else {
            nextButton.setEnabled(false);
            return false;
        }
    }

    private void submitAccountInfo() {

        // The fields are checked again on submit. The birthday check reads the picked birthday
        // field, not the text shown in birthdayView.
        firstName = firstNameView.getText().toString().trim();
        if (SystemUtils.isNullOrEmpty(firstName)) {
            showToast(getString(R.string.error_enter_name));
            return;
        }
        lastName = lastNameView.getText().toString().trim();
        if (SystemUtils.isNullOrEmpty(lastName)) {
            showToast(getString(R.string.error_enter_name));
            return;
        }
        if (SystemUtils.isNullOrEmpty(birthday)) {
            showToast(getString(R.string.error_birth_date));
            return;
        }
        // Writes into the same registerData object received from the arguments, then sends it on
        // under the same key.
        registerData.firstname = firstName;
        registerData.lastname = lastName;
        registerData.birthday = birthday;
        registerData.gender = gender;
        Bundle bundle = new Bundle();
        bundle.putSerializable("register_account_data", registerData);
        startFragment(RegisterAccountFragment.class, bundle);
    }

    @Override
    protected void initComponents() {
        setTitle(R.string.txt_register_account_info);
        initPageViews();
        // Keyboard resize handling is set up only when immersionBar exists. Each time the keyboard
        // pops up, a handlerWhat message is posted with a 100 ms delay.
        if (null != immersionBar) {
            immersionBar
                    .keyboardEnable(true, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                    .setOnKeyboardListener(new OnKeyboardListener() {
                        @Override
                        public void onKeyboardChange(boolean isPopup, int keyboardHeight) {
                            if (isPopup) {
                                handler.sendEmptyMessageDelayed(handlerWhat, 100);
                            }
                        }
                    })
                    .init();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes pending delayed messages before dropping the handler, so none is delivered after
        // the fragment is destroyed.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.logInfoWithCaller();
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.logInfoWithCaller();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logInfoWithCaller();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.logInfoWithCaller();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register_edit_birthday:
                showDatePicker();
                break;
            case R.id.register_next:
                submitAccountInfo();
                break;
        }
    }

    private void showDatePicker() {
        hideKeyboard();

        TimePickerBuilder date = new TimePickerBuilder(context,
                new OnTimeSelectListener() {

                    @Override
                    public void onTimeSelect(Date date, View v) {
                        // Calendar.MONTH is zero-based, hence the +1. Picking 5 March 1990 gives
                        // year 1990, month 3 and day 5, so birthday becomes "1990-03-05" and the
                        // field shows "03/05/1990".
                        calendar.setTime(date);
                        int year = calendar.get(Calendar.YEAR);
                        int month = calendar.get(Calendar.MONTH) + 1;
                        int day = calendar.get(Calendar.DAY_OF_MONTH);
                        Logger.logInfo("showTimeView:" + year + " " + month + "  " + day);
                        birthday = (year + "-" + (month < 10 ? "0" + month : month) + "-" + (day < 10 ? "0" + day : day));
                        String shownBirthday = (month < 10 ? "0" + month : month) + "/" + (day < 10 ? "0" + day : day) + "/" + year;
                        birthdayView.setText(shownBirthday);
                    }
                });
        // isCyclic(false) stops the wheels from wrapping around. No date range is set, so the
        // picker's own defaults bound the choices.
        date.setCancelText(getResources().getString(R.string.txt_dialog_date_cancel)).setSubmitText(getResources().getString(R.string.txt_dialog_date_done))
                .isCyclic(false).setSubmitColor(getResColor(R.color.color_accent)).setCancelColor(getResColor(R.color.color_accent)).build().show();
    }

    /**
     * Draws span text in the paint's link color with the underline turned off.
     */
    class NoUnderlineSpan extends UnderlineSpan {

        @Override
        public void updateDrawState(TextPaint paint) {
            paint.setColor(paint.linkColor);
            paint.setUnderlineText(false);
        }
    }

}
