/*
 * Lets the user attach a name to the images picked in FaceSelectActivity. Registered people from
 * the "data" response appear as tappable name tags, and typing or tapping keeps the text field and
 * the highlighted tag in step. selectedIndex carries the choice: a registered member's index, or
 * -1 for a new person, and onClick rechecks it against the trimmed name. Submitting sends the
 * chosen images' URLs and face ids to FaceApi.addFace; on success it posts event 408, which the
 * earlier screens in the flow also finish on, and closes.
 */
package com.cydedex.facedetect.register;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cydedex.R;
import com.cydedex.api.FaceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.FaceSearchResponse;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseActivity;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.flowlayout.FlowLayout;

import java.util.ArrayList;

import org.json.JSONArray;

public class FaceDectectTagActivity extends BaseActivity implements View.OnClickListener {
    private FlowLayout tagLayout;
    private EditText nameEdit;
    private LoadingBtn nextButton;
    private TextView tipView;
    private FaceSearchResponse faceData;
    private int position;
    /**
     * Indexes into the chosen group's face_url and face_id lists, in the ascending order
     * FaceSelectActivity collected them.
     */
    private ArrayList<Integer> selectedIndexes;

    int selectedIndex = -1;// 如果非负，这表示选中一个标签 否则代表新人名称

    private Dialog submitDialog;

    /**
     * The watcher also fires when selectTag fills the field, so tapping a tag runs the same
     * matching as typing.
     */
    public void addNameWatcher() {
        nameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Matching ignores case, so "abc" matches a registered "ABC" and highlights that
                // tag. This text is not trimmed, so a trailing space fails the match and resets
                // selectedIndex to -1 until onClick rechecks the trimmed name.
                String str = s.toString();
                boolean find = false;
                if (!TextUtils.isEmpty(str)) {
                    for (int i = 0; i < faceData.getData().getRegfacemember().size(); i++) {
                        if (str.equalsIgnoreCase(faceData.getData().getRegfacemember().get(i).getFace_name())) {
                            find = true;
                        }
                    }
                }
                // Only the button colour follows the text; the button stays clickable, and onClick
                // makes its own empty check.
                if (find) {
                    selectTagByName(str);
                } else {
                    selectedIndex = -1;
                    clearTagSelection();
                }
                // 名称为空的时候，灰色的按钮
                nextButton.setBackgroundColor(getResources().getColor(
                        TextUtils.isEmpty(str) ? R.color.gray : R.color.color_accent));
            }
        });
    }

    // 点击某个标签，这个标签会获得选中的状态，其他标签会取消选中
    void selectTag(TextView view) {

        for (int i = 0; i < tagLayout.getChildCount(); i++) {
            TextView tagView = (TextView) tagLayout.getChildAt(i);
            // Setting the field text below triggers the watcher, which calls selectTagByName and
            // sets selectedIndex from the matching tag.
            if (view == tagView) {
                tagView.setTextColor(getResources().getColor(R.color.white));
                tagView.setBackgroundResource(R.drawable.bg_flow_select);
                // 把名称填进输入框
                nameEdit.setText(tagView.getText().toString());
            } else {
                tagView.setTextColor(getResources().getColor(R.color.color_facedetect_tv_flow));
                tagView.setBackgroundResource(R.drawable.bg_flow_unselect);
            }
        }
    }

    // 取消所有标签的选中状态
    public void clearTagSelection() {
        // selectedIndex is left alone here; the watcher resets it before calling this.
        for (int i = 0; i < tagLayout.getChildCount(); i++) {
            TextView tagView = (TextView) tagLayout.getChildAt(i);
            tagView.setTextColor(getResources().getColor(R.color.color_facedetect_tv_flow));
            tagView.setBackgroundResource(R.drawable.bg_flow_unselect);
        }
    }

    void initView() {
        // 输入的名称为空时，灰色的按钮
        nextButton.setBackgroundColor(getResources().getColor(R.color.gray));
        // With no registered people there are no tags to pick from, so the tip is hidden and only
        // a typed new name can be used.
        if (faceData.getData().getRegfacemember().size() == 0) {
            tipView.setVisibility(View.GONE);
        }
        // Each tag's view tag holds its index in getRegfacemember(); clicks and selectTagByName
        // use it to turn a tag back into selectedIndex.
        for (int i = 0; i < faceData.getData().getRegfacemember().size(); i++) {
            // 横向间距
            int dp10 = AppUtils.dpToPx(this, 10.0F);
            // 标签的高度
            int dp30 = AppUtils.dpToPx(this, 30.0F);

            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp30);
            params.setMargins(dp10, 0, dp10, 0);

            // 标签文本和左右边界的间距
            int px = AppUtils.dpToPx(this, 15.0F);
            TextView textView = new TextView(this);
            textView.setPadding(px, 0, px, 0);
            textView.setTextColor(getResources().getColor(R.color.color_facedetect_tv_flow));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            textView.setText(faceData.getData().getRegfacemember().get(i).getFace_name());
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setLines(1);
            textView.setBackgroundResource(R.drawable.bg_flow_unselect);
            textView.setTag(i);
            tagLayout.addView(textView, params);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTag((TextView) v);
                    // Runs after selectTag, whose setText already set selectedIndex through the
                    // watcher, and sets it again from this tag's own index.
                    selectedIndex = (Integer) textView.getTag();
                }
            });
        }
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_facedetect_tag);
        setTitle(R.string.txt_face_recognition_register);
        tagLayout = (FlowLayout) findViewById(R.id.flowlayout);
        nameEdit = (EditText) findViewById(R.id.mEt_name);
        tagLayout.relayoutToCompress();
        nextButton = (LoadingBtn) findViewById(R.id.btn_next);
        tipView = (TextView) findViewById(R.id.mTv_tip);
        nextButton.setOnClickListener(this);
        // All three extras come from FaceSelectActivity and must be read before initView and
        // addNameWatcher, which both use faceData.
        faceData = (FaceSearchResponse) getIntent().getSerializableExtra("data");
        position = getIntent().getIntExtra("position", 0);
        // The "select" extra must be present, since onClick iterates this list.
        selectedIndexes = getIntent().getIntegerArrayListExtra("select");
        initView();
        addNameWatcher();
    }

    @Override
    public void onClick(View v) {
        // Trimmed, so a name made only of spaces counts as empty here even though the watcher
        // coloured the button as filled.
        String name = nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            // 提示输入框为空 不能保存
            Toast.makeText(this, R.string.txt_facedectect_empty_name, Toast.LENGTH_SHORT).show();
            return;
        }
        JSONArray jsonArray = new JSONArray();
        // URLs and face ids are read at the same selected indexes, so the group's face_url and
        // face_id lists must line up. A selection of [0, 2] sends URLs 0 and 2 together with ids 0
        // and 2.
        for (int index = 0; index < selectedIndexes.size(); index++) {
            jsonArray.put(faceData.getData().getNoregfacemember().get(position).getFace_url().get(selectedIndexes.get(index)));
        }
        JSONArray faceIdArray = new JSONArray();
        for (int i = 0; i < selectedIndexes.size(); i++) {
            faceIdArray.put(faceData.getData().getNoregfacemember().get(position).getFace_id().get(selectedIndexes.get(i)));
        }
        // Rechecks the trimmed name against the registered people. When several match ignoring
        // case the last one wins, and with no match the value left by the watcher or tag click
        // stands.
        for (int i = 0; i < faceData.getData().getRegfacemember().size(); i++) {
            if (name.equalsIgnoreCase(faceData.getData().getRegfacemember().get(i).getFace_name())) {
                selectedIndex = i;
            }
        }

        String peopleId;
        String faceId;
        String url;
        // -1 means a new person, sent with an empty people id; otherwise the member's people id
        // attaches the faces to that person. Both paths send the same face id and URL arrays.
        if (selectedIndex == -1) {
            peopleId = "";
            faceId = faceIdArray.toString();
            url = jsonArray.toString();
        } else {
            peopleId = faceData.getData().getRegfacemember().get(selectedIndex).getPeople_id();
            faceId = faceIdArray.toString();
            url = jsonArray.toString();
        }
        // Non-cancelable and shown before the request; the callback dismisses it, or the check
        // below does when addFace reports that nothing was sent.
        submitDialog = DialogHelper.createDefaultLoadingDialog(this);
        submitDialog.setCancelable(false);
        submitDialog.show();
        boolean sent = FaceApi.addFace(peopleId, faceId, url, name, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int errCode) {
                submitDialog.dismiss();
                if (ResponseUtils.isSuccess(errCode)) {
                    showToast(getString(R.string.tip_operation_success));
                    // FaceDectectAddActivity and FaceSelectActivity both finish on 408 as well.
                    PermissionResultPoster.postResult(new EventMessage(408));
                    finish();
                } else {
                    showToast(ResponseUtils.getErrorMessage(errCode));
                }
            }
        });
        // Nothing was sent, so no callback will close the dialog.
        if (!sent) {
            submitDialog.dismiss();
        }

    }

    /**
     * Highlights every tag whose text equals str ignoring case and dims the rest. selectedIndex
     * takes the index of the last match, so duplicate names resolve to the later tag.
     */
    public void selectTagByName(String str) {
        for (int i = 0; i < tagLayout.getChildCount(); i++) {
            TextView tagView = (TextView) tagLayout.getChildAt(i);
            if (tagView.getText().toString().equalsIgnoreCase(str)) {
                tagView.setTextColor(getResources().getColor(R.color.white));
                tagView.setBackgroundResource(R.drawable.bg_flow_select);
                selectedIndex = (Integer) tagView.getTag();
            } else {
                tagView.setTextColor(getResources().getColor(R.color.color_facedetect_tv_flow));
                tagView.setBackgroundResource(R.drawable.bg_flow_unselect);
            }
        }
    }
}
