/*
 * Collects a device ID typed by hand and hands it on through requestAddToken, with no QR code
 * involved. A tap on the next button submits at once when the soft keyboard is down. When the
 * keyboard is up, the tap hides it, and a Handler then checks every 100 ms until the keyboard
 * listener set up in loadData reports it hidden, and only then submits. The same listener scrolls
 * the form to its bottom 200 ms after the keyboard appears. The keyboardVisible flag is the state
 * shared by the listener, the click handler and the Handler.
 */
package com.cydedex.ui.devadd.qrcode;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;

import com.cydedex.R;
import com.cydedex.immersionbar.OnKeyboardChangeListener;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.widget.InputEditTextView;

public class ManualDeviceIdFragment extends QrAddBaseFragment {

    /**
     * Held per instance; only the keyboard listener in loadData writes it.
     */
    private boolean keyboardVisible;

    private ScrollView scrollView;
    /**
     * These message codes must stay distinct, because handleMessage dispatches on msg.what alone.
     */
    private int scrollMessage = 1;
    private int checkKeyboardMessage = 2;

    private InputEditTextView deviceIdInput;
    private View nextButton;

    /**
     * Bound to the looper of the thread that creates the fragment. A check message re-posts itself
     * every 100 ms for as long as keyboardVisible stays true, so submission waits until the
     * keyboard is reported hidden.
     */
    private Handler handler = new Handler() {

        /** {@inheritDoc} */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == scrollMessage) {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            } else if (msg.what == checkKeyboardMessage) {
                if (!keyboardVisible) {
                    submitDeviceId();
                } else {
                    handler.sendEmptyMessageDelayed(checkKeyboardMessage, 100);
                }
            }
        }
    };

    public static ManualDeviceIdFragment newInstance(StatusInfo bundle) {
        ManualDeviceIdFragment fragment = new ManualDeviceIdFragment();
        Bundle args = new Bundle();
        // Stored under the "status_info" key, the same key the factories of the other screens in
        // this flow use.
        args.putSerializable("status_info", bundle);
        fragment.setArguments(args);
        return fragment;
    }

    /** {@inheritDoc} */
    @Override
    protected void initViews() {
        setTitle(R.string.add_product);
        scrollView = (ScrollView) findView(R.id.scroll_view);
        deviceIdInput = (InputEditTextView) findView(R.id.edit_device_id);
        nextButton = findView(R.id.tv_next);
        nextButton.setOnClickListener(new View.OnClickListener() {

            /** {@inheritDoc} */
            @Override
            public void onClick(View v) {
                // With the keyboard down, submit now; otherwise hide it and let the handler repeat
                // the check after 100 ms.
                if (!keyboardVisible) {
                    submitDeviceId();
                } else {
                    hideKeyboard();
                    handler.sendEmptyMessageDelayed(checkKeyboardMessage, 100);
                }
            }
        });
    }

    /** {@inheritDoc} */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_qr_code_v2_fragment_scan_input_device_id, null);
    }

    /** {@inheritDoc} */
    @Override
    protected void loadData(Bundle savedInstanceState) {
        if (immersionBar != null) {
            immersionBar.keyboardEnable(true, 16)
                    .setOnKeyboardListener(new OnKeyboardChangeListener() {
                        @Override
                        public void onKeyboardChanged(boolean isShow, int h) {
                            keyboardVisible = isShow;
                            if (isShow) {
                                handler.sendEmptyMessageDelayed(scrollMessage, 200L);
                            }
                        }
                    }).init();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending scroll and check messages, so none of them runs after the fragment is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }


    private void submitDeviceId() {
        String deviceId = deviceIdInput.getText().toString();
        // An empty field only shows a toast. Any non-empty text, including whitespace alone, is
        // sent exactly as typed, with null as the first argument.
        if (TextUtils.isEmpty(deviceId)) {
            AppUtils.showShortToastRes(R.string.txt_adddev_type_qr_code_v2_scan_bar_code_manual_input_device_id_empty_tip);
        } else {
            requestAddToken(null, deviceId);
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(deviceIdInput.getWindowToken(), 0);
    }

}
