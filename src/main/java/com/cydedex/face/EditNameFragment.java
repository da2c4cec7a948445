/*
 * Lets the user rename a registered face record passed in through the fragment arguments, keeping
 * the toolbar's right button enabled only while the name field holds non-blank text. onCreate
 * reads the record; setupViews disables the button, then initView fills the field and enables it,
 * and from then on every edit runs validateInput. Pressing the right button trims the text and
 * sends a rename request behind a loading dialog. On success the new name goes back as the
 * "result" extra, an event with what 414 is posted and the screen closes; on failure an error
 * toast is shown and the screen stays open.
 */
package com.cydedex.face;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.FaceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.FaceSearchResponse;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.ToolbarFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.widget.InputEditTextView;

public class EditNameFragment extends ToolbarFragment {
    private InputEditTextView nameInput;
    private FaceSearchResponse.FaceSearchData.RegisteredFace faceItem;
    private TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            validateInput();
        }
    };
    /**
     * Created lazily on the first save and kept for later attempts, so several saves share one
     * dialog instance.
     */
    Dialog loadingDialog = null;
    /**
     * @param view 传入EditText视图
     * @return EditText是否为空
     */
    private boolean isBlank(EditText view) {
        // Trimming makes a field of only spaces count as blank, e.g. "   " becomes "" and returns
        // true.
        return TextUtils.isEmpty(view.getText().toString().trim());
    }

    private void updatePersonName(String peopleId, String editedName) {
        // The dialog is shown before the request is sent, so an early callback can dismiss it. It
        // is reused for later attempts.
        if (loadingDialog == null) {
            loadingDialog = DialogHelper.createDefaultLoadingDialog(getContext());
        }
        loadingDialog.show();
        // renameFace reports whether the request went out; onResult later receives the response
        // code, and the dialog is closed there whichever way the code turns out.
        boolean sending = FaceApi.renameFace(peopleId, editedName, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int code) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                if (ResponseUtils.isSuccess(code)) {
                    AppUtils.showShortToastRes(R.string.usererr_nice_success);
                    Intent intent = new Intent();
                    // The extra carries the trimmed name that was sent, so the caller receives
                    // exactly the stored value.
                    intent.putExtra("result", editedName);
                    setResult(Activity.RESULT_OK, intent);
                    EventMessage msg = new EventMessage();
                    msg.what = 414;
                    PermissionResultPoster.postResult(msg);
                    goBack();
                } else {
                    AppUtils.showShortToast(ResponseUtils.getErrorMessage(code));
                }
            }
        });
        // The dialog is closed again when the request was not actually sent.
        if (!sending && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
    private void saveEditedName(){
        // Leading and trailing spaces are dropped before sending, e.g. "  Ann " is saved as "Ann".
        String editedName = nameInput.getText().toString().trim();
        updatePersonName(faceItem.getPeople_id(), editedName);
    }

    private void initView(){
        nameInput = (InputEditTextView) findViewById(R.id.iet_editname);
        nameInput.setText(faceItem.getFace_name());
        nameInput.addTextChangedListener(nameWatcher);
        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // On the keyboard's Done action, returning validateInput's result consumes the
                // action only when the text is non-blank; a blank field returns false and leaves
                // the action to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    return validateInput();
                }
                return false;
            }
        });
        setRightEnabled(true);
    }

    @Override
    protected void onLeftClick() {
        goBack();

    }

    @Override
    protected void onRightClick() {
        saveEditedName();
    }

    /**
     * 校验姓名输入是否为空
     */
    public boolean validateInput() {

        // Drives the right button from the field's content: blank text disables saving, anything
        // else enables it, and the same boolean is returned to the editor-action listener.
        if(isBlank(nameInput.getEditText()))
        {
            setRightEnabled(false);
            return false;
        }
        setRightEnabled(true);
        return true;
    }

    @Override
    protected void setupViews() {
        setTitle(R.string.txt_facedectect_personal_profile_editname);
        // The button starts disabled; initView then turns it on once the stored name is in place.
        setRightEnabled(false);
        initView();
    }

    @Override
    protected void onFragmentReady(Bundle savedInstanceState) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView reads faceItem, so this value must be set before setupViews runs.
        faceItem = (FaceSearchResponse.FaceSearchData.RegisteredFace) serializeFromArguments("face_item");
    }

    @Override
    public boolean onBackPressed() {
        // Returning true marks the back press as handled here, so only goBack closes the screen.
        goBack();
        return true;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_face_dect_edit_name, null);
    }
}
