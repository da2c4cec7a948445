/*
 * Edits a group name and reports it back through an event. The old name arrives as
 * "extra_old_group_name", fills the field, and the field takes focus with the soft keyboard forced
 * visible. Confirming a non-blank, changed name posts event 335 with the text as obj, then pops
 * the screen. The window's soft-input mode is saved in initViewsAndEvents and restored in
 * onDestroyView, so those two steps must stay paired.
 */
package com.cydedex.ui.homedevice.group;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.cydedex.R;
import com.cydedex.library.activity.ToolbarFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.widget.InputEditTextView;

public class GroupNameFragment extends ToolbarFragment {
    private InputEditTextView nameInput;
    private String oldName;
    /**
     * Holds the activity window's mode from before this screen forced the keyboard open, so it can
     * be put back on exit.
     */
    private int oldSoftInputMode;

    public static GroupNameFragment newInstance(String name) {
        GroupNameFragment fragment = new GroupNameFragment();
        Bundle bundle = new Bundle();
        bundle.putString("extra_old_group_name", name);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Hides the keyboard tied to the name field's window token.
     */
    private void hideKeyboard() {
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(nameInput.getEditText().getWindowToken(), 0);
    }

    @Override
    protected void onLeftClick() {
        popBackStack();
    }

    @Override
    protected void onRightClick() {
        String newName = nameInput.getText().toString();
        // The trim is used only for the blank check. The posted name keeps its spaces, so " a " is
        // sent as " a ".
        if (!TextUtils.isEmpty(newName.trim())) {
            // An unchanged name pops without posting anything. When there was no old name, any
            // non-blank entry counts as a change.
            if (TextUtils.isEmpty(oldName) || !newName.equals(oldName)) {
                EventMessage msg = new EventMessage(335);
                msg.obj = newName;
                PermissionResultPoster.postResult(msg);
                popBackStack();
            } else
                popBackStack();
        } else
            AppUtils.showShortToastRes(R.string.tip_not_null);
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setTitle(R.string.txt_group_name);
        // nameInput must already be set by initViews, because the field is used right after this.
        oldName = stringFromArguments("extra_old_group_name");
        EditText edt = nameInput.getEditText();
        if (!TextUtils.isEmpty(oldName))
            edt.setText(oldName);
        edt.setFocusable(true);
        edt.setFocusableInTouchMode(true);
        edt.requestFocus();
        // Reads the current mode before it is overridden on the next line.
        oldSoftInputMode = getActivity().getWindow().getAttributes().softInputMode;
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    protected void initViews() {
        nameInput = (InputEditTextView) findViewById(R.id.item_group_name);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The keyboard is hidden and the saved mode restored, so the previous screen is not left
        // with the keyboard forced open.
        hideKeyboard();
        getActivity().getWindow().setSoftInputMode(oldSoftInputMode);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.group_fragment_name, null);
    }
}
