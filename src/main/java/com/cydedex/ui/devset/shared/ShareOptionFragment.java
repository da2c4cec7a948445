/*
 * Lets the user choose which permissions to grant when sharing one or more devices, then submits
 * one share request covering all of them. The static option table pairs each switch view with a
 * JSON key. collectVisibleIds shows the union of switches that the devices' types allow, and
 * buildPermissionJson later reads those switch states for each device. The constructor fixes the
 * share mode: 0 takes a typed recipient, 1 uses contacts chosen earlier. initViews must run before
 * a submit, because buildShareJson, buildPermissionJson and the text watcher all use views it
 * looks up.
 */
package com.cydedex.ui.devset.shared;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.common.LengthInputFilter;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The annotation silences the lint check that fragments need a public no-argument constructor;
 * this fragment gets its devices and contacts only through its constructors.
 */
@SuppressLint("ValidFragment")
public class ShareOptionFragment extends BaseFragment2
{
    /**
     * Each array lists the option view ids one device type may show or grant. buildPermissionJson
     * and collectVisibleIds pick the same array for a type, except where those methods note
     * otherwise.
     */
    static final int baseOptions[] = {R.id.item_livevideo, R.id.item_playback, R.id.item_notification, R.id.item_video_download};
    static final int answerOptions[] = {R.id.item_livevideo, R.id.item_playback, R.id.item_notification, R.id.item_answering, R.id.item_video_download};
    static final int answerLampOptions[] = {R.id.item_livevideo, R.id.item_playback, R.id.item_notification, R.id.item_answering, R.id.item_lighting, R.id.item_video_download};
    static final int lampOptions[] = {R.id.item_livevideo, R.id.item_playback, R.id.item_notification, R.id.item_lighting, R.id.item_video_download};
    static final int rotationOptions[] = {R.id.item_livevideo, R.id.item_playback, R.id.item_notification, R.id.item_rotation, R.id.item_video_download};
    static final int lampRotationOptions[] = {R.id.item_livevideo, R.id.item_playback, R.id.item_notification, R.id.item_lighting, R.id.item_rotation, R.id.item_video_download};
    static final int rotationBaseOptions[] = {R.id.item_livevideo, R.id.item_playback, R.id.item_notification, R.id.item_rotation, R.id.item_video_download};
    static final int alertOnlyOptions[] = {R.id.item_notification};
    static final int fullOptions[] = {R.id.item_livevideo, R.id.item_notification, R.id.item_playback, R.id.item_answering, R.id.item_rotation, R.id.item_lighting, R.id.item_video_download};
    static final int minimalOptions[] = {R.id.item_livevideo, R.id.item_notification, R.id.item_video_download};
    /**
     * Master table of every option, shared by all instances and filled once in the static block
     * below. initViews iterates it to label, preset and show or hide each switch, and
     * buildPermissionJson maps a view id back to its JSON key through it.
     */
    static final ArrayList<ShareOptionItem> optionItems = new ArrayList<>();

    /**
     * Binds one switch row (itemId) to its label resource and to the key written into the
     * permission JSON; enabledByDefault sets the switch's initial state.
     */
    static class ShareOptionItem
    {
        public final int itemId;
        public final int titleResId;
        public String   key;
        public boolean  enabledByDefault;

        public ShareOptionItem(int itemId, int titleResId, String key, boolean enabledByDefault)
        {
            this.itemId = itemId;
            this.titleResId = titleResId;
            this.key = key;
            this.enabledByDefault = enabledByDefault;
        }
    }

    /**
     * Only the live option starts switched on, so a device whose user changes nothing grants "rb"
     * 1 and 0 for every other listed key.
     */
    static
    {
        optionItems.add(new ShareOptionItem(R.id.item_livevideo, R.string.txt_share_share_option_live, "rb", true));
        optionItems.add(new ShareOptionItem(R.id.item_notification, R.string.txt_share_share_option_alert, "al", false));
        optionItems.add(new ShareOptionItem(R.id.item_playback, R.string.txt_share_share_option_play, "pb", false));
        optionItems.add(new ShareOptionItem(R.id.item_answering, R.string.txt_share_share_option_answer, "answering", false));
        optionItems.add(new ShareOptionItem(R.id.item_rotation, R.string.txt_share_share_option_rotation, "rotation", false));
        optionItems.add(new ShareOptionItem(R.id.item_lighting, R.string.txt_share_share_option_lighting, "lighting", false));
        optionItems.add(new ShareOptionItem(R.id.item_video_download, R.string.txt_share_share_option_video_download, "vdownload", false));
    }

    final View.OnClickListener submitClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.btn_submit:
                    // The button shows loading until the callback runs; every device, and in mode
                    // 1 every contact, goes out in this single request.
                    submitButton.startLoading();
                    DeviceApi.getLocalizedList(buildShareJson(), new HttpCallbacks.ResultCallback() {
                        @Override
                        public void onResult(int code) {
                            // The result may arrive after the fragment has gone; returning early
                            // keeps the callback from touching its views or opening a dialog.
                            if (! isActive())
                                return;
                            submitButton.stopLoading();
                            if(ResponseUtils.isSuccess(code))
                            {
                                // On success a dialog opens whose OK button finishes the host
                                // activity; on failure only a toast with the message for that code
                                // is shown, and the form stays as it was.
                                showSuccessDialog();
                            }
                            else
                            {
                                AppUtils.showShortToast(ResponseUtils.getErrorMessage(code));
                            }

                        }
                    });
                    break;
                // A click on a switch view flips its state through switchState; that state is what
                // buildPermissionJson reads at submit time.
                case R.id.item_iv_switch:
                    LoadingSwitch switchButton = (LoadingSwitch) v;
                    switchButton.switchState();
                    break;
            }
        }
    };

    private LoadingBtn    submitButton;
    private TextView      selectTitleView, footerView;
    private TextView      tipView;
    private EditText      shareToInput;
    private EditText      contentInput;
    private Drawable[]    compoundDrawables;
    /**
     * Created on the first successful submit and reused by later calls to showSuccessDialog.
     */
    private AlertDialog   dialog = null;

    /**
     * 0 for a typed recipient, 1 for the contacts list; buildShareJson and initData branch on it.
     */
    private final int       shareMode;
    private List<DeviceItem>    devices;
    private List<ContactInfo>   contacts;


    /**
     * Mode 0: the recipient is typed into shareToInput, and contacts stays null.
     */
    public ShareOptionFragment(List<DeviceItem> devices)
    {
        this.shareMode  = 0;
        this.devices    = devices;
    }

    /**
     * Mode 1: every device is shared with every contact in the list; initData expects the list to
     * hold at least one contact.
     */
    public ShareOptionFragment(List<DeviceItem> devices, List<ContactInfo> contacts)
    {
        this.shareMode  = 1;
        this.devices    = devices;
        this.contacts   = contacts;
    }

    /**
     * Builds the permission object for one device as a JSON string. The device type picks an
     * option array, and for each listed view id the matching key gets 1 if its switch is on, else
     * 0. Example: a type 6 device with only the live switch on gives rb 1 and pb, al, lighting,
     * vdownload 0. Type 19 gets 1 for every key of fullOptions regardless of switches. If building
     * fails, the exception is printed and the keys added so far are still returned.
     */
    private String buildPermissionJson(DeviceItem device)
    {
        JSONObject  subJObj    = new JSONObject();
        try
        {
            int[] showList;
            // Types not listed take the base list, or the list with rotation when extend flag 9
            // checks true; collectVisibleIds makes the same choice for the default case.
            switch(device.type())
            {
                case 3:
                    showList = answerOptions;
                    break;
                case 19:
                    showList = fullOptions;
                    break;
                case 7:
                    showList = rotationOptions;
                    break;
                case 6:
                    showList = lampOptions;
                    break;
                case 8:
                    showList = answerLampOptions;
                    break;
                case 14:
                    showList = lampRotationOptions;
                    break;
                case 15:
                    showList = alertOnlyOptions;
                    break;
                case 16:
                    showList = alertOnlyOptions;
                    break;
                case 30:
                    showList = minimalOptions;
                    break;
                    default:

                    if (device.isExtendValid(9, false))
                        showList = rotationBaseOptions;
                    else
                        showList = baseOptions;
                    break;
            }

            final int len = showList.length;

            // For each id in the chosen list, the inner loop searches optionItems for the entry
            // with that id and stops at the first match, so keys are added in showList order.
            for (int k = 0; k < len; k++)
            {
                for (int i = 0; i < optionItems.size(); i++)
                {
                    ShareOptionItem item  = optionItems.get(i);
                    int             itemId = showList[k];

                    if (itemId == 0)
                        subJObj.put(item.key, 0);

                    if (item.itemId == itemId)
                    {
                        // The switch is looked up in the fragment's view, so initViews must have
                        // run. For type 8, collectVisibleIds may hide the lighting switch, yet it
                        // is still read here; an untouched hidden switch keeps its initial 0.
                        View             optionItem  = findViewById(itemId);
                        LoadingSwitch    optionSwitch = (LoadingSwitch) optionItem.findViewById(R.id.item_iv_switch);
                        // this type shows no options, so every listed permission is granted
                        if (device.type() == 19)
                            subJObj.put(item.key, 1);
                        else {
                            if (optionSwitch.getState() == 1)
                                subJObj.put(item.key, 1);
                            else
                                subJObj.put(item.key, 0);
                        }

                        break;
                    }
                }
            }
            // Types 7 and 23 always grant these extra keys, which have no switch on this screen.
            if (device.type() == 7 ) {
                subJObj.put("temperature",1);
                subJObj.put("humidity",1);
                subJObj.put("bluetooth",1);
            }
            else if (device.type() == 23 ) {
                subJObj.put("bluetooth",1);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return subJObj.toString();
    }

    /**
     * Returns the union of option view ids to show across all devices, so one switch sets a key
     * for every device that lists it. Example: a type 6 and a type 7 device together show live,
     * playback, notification, lighting, rotation and download. Type 19 adds nothing, so a list of
     * only type 19 devices returns an empty set, and initViews then hides the whole option
     * section.
     */
    private Set<Integer> collectVisibleIds() {
        HashSet<Integer> visibleIds = new HashSet<>();
        for (DeviceItem device : devices) {
            switch (device.type())
            {
                case 3:
                    for (int itemId : answerOptions)
                        visibleIds.add(itemId);
                    break;
                case 19:
                    // no options are shown for this type
                    break;
                case 7:
                    for(int itemId : rotationOptions)
                        visibleIds.add(itemId);
                    break;
                case 6:
                    for(int itemId : lampOptions)
                        visibleIds.add(itemId);
                    break;
                case 8:
                    // For a type 8 device, lighting is added only when hasBindDLampDevice is true;
                    // the other ids of answerLampOptions are always added.
                    for (int itemId : answerLampOptions) {
                        if (itemId != R.id.item_lighting) {
                            visibleIds.add(itemId);
                        } else if (device.hasBindDLampDevice()) {
                            visibleIds.add(itemId);
                        }
                    }
                    break;
                case 14:
                    for(int itemId : lampRotationOptions)
                        visibleIds.add(itemId);
                    break;
                case 15:
                    for(int itemId : alertOnlyOptions)
                        visibleIds.add(itemId);
                    break;
                case 16:
                    for(int itemId : alertOnlyOptions)
                        visibleIds.add(itemId);
                    break;
                case 30:
                    for(int itemId : minimalOptions)
                        visibleIds.add(itemId);
                    break;
                default:
                    if (device.isExtendValid(9, false))
                        for(int itemId : rotationBaseOptions) {
                            visibleIds.add(itemId);
                        }
                    else
                        for(int itemId : baseOptions)
                            visibleIds.add(itemId);
                    break;
            }
        }
        return visibleIds;
    }

    /**
     * The inflated layout becomes the window content only when the dialog is first created. An
     * empty BitmapDrawable background and WRAP_CONTENT size leave just that layout visible.
     */
    private void showSuccessDialog(){
        LayoutInflater inflater = getLayoutInflater();
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.layout_dialog_share_option, null);

        if (dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            dialog = builder.create();
            // show() comes before the window changes because AlertDialog sets up its own content
            // when first shown, which would replace a layout set earlier.
            dialog.show();
            dialog.setCancelable(true);

            Window window = dialog.getWindow();
            window.setBackgroundDrawable(new BitmapDrawable());
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
            window.setContentView(layout);
        }else{
            dialog.show();
        }
        TextView okTextView = (TextView) layout.findViewById(R.id.tv_ok);
        okTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK ends the whole hosting activity, not just this fragment.
                getActivity().finish();
            }
        });
    }

    /**
     * Builds the JSON array sent on submit: one entry per device in mode 0, and one per device and
     * contact pair in mode 1. Each entry carries physical_id, type, share_to, permission and the
     * description text as share_desc. The permission is built once per device and stored as a JSON
     * string, not a nested object. Example: 2 devices and 3 contacts give 6 entries. If a device's
     * entry throws, the exception is printed and the loop goes on with the next device.
     */
    protected String buildShareJson()
    {
        JSONArray sharelist = new JSONArray();
        String tag = contentInput.getText().toString();

        for (DeviceItem device : devices)
        {
            try
            {
                JSONObject subJObj;
                String     permission = buildPermissionJson(device);

                if(shareMode == 1)
                {
                    for (ContactInfo contact : contacts)
                    {
                        subJObj    = new JSONObject();
                        subJObj.put("physical_id", device.physical_id);
                        // In mode 1 the type field carries the share mode, 1, and share_to carries
                        // the contact id.
                        subJObj.put("type", shareMode);
                        subJObj.put("share_to", contact.id);
                        subJObj.put("permission", permission);
                        subJObj.put("share_desc", tag);
                        sharelist.put(subJObj);
                    }
                }
                else if(shareMode == 0)
                {
                    subJObj    = new JSONObject();
                    subJObj.put("physical_id", device.physical_id);
                    // A trimmed input that passes isValidEmail is sent as type 0; any other text
                    // is sent as type 2, with the same trimmed value in share_to.
                    if (SystemUtils.isValidEmail(shareToInput.getText().toString().trim())) {
                        subJObj.put("type", 0);
                    }else{
                        subJObj.put("type", 2);
                    }
                    subJObj.put("share_to", shareToInput.getText().toString().trim());
                    subJObj.put("permission", permission);
                    subJObj.put("share_desc", tag);
                    sharelist.put(subJObj);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return sharelist.toString();
    }

    /**
     * Fills the tip and recipient field for the mode and sets whether submit starts enabled.
     */
    @Override
    protected void initData(Bundle argv)
    {
        setTitle(R.string.title_adddev_share_option);

        if     (shareMode == 1)
        {
            // With one contact, the formatted tip has " friends:" changed to " friend:"; the
            // replace only affects text that contains that exact phrase.
            String shareTo = getString(R.string.txt_share_share_friend_tip, contacts.size());
            if (contacts.size() <= 1) {
                shareTo = shareTo.replace(" friends:", " friend:");
            }

            // Joins display names with ", ", so three contacts give "A, B, C"; get(0) throws on an
            // empty list. The field is then made read-only because the recipients are already
            // fixed.
            String selectdedString = contacts.get(0).showName();
            for (int i = 1; i < contacts.size(); i++) {
                selectdedString = selectdedString + ", " + contacts.get(i).showName();
            }
            tipView.setText(shareTo);
            shareToInput.setText(selectdedString);
            AppUtils.setEditTextReadOnly(shareToInput, true);
            submitButton.setEnabled(true);
        }
        else if(shareMode == 0)
        {
            // Submit stays disabled until the watcher sees non-blank input.
            tipView.setText(R.string.txt_share_share_email_tip);
            shareToInput.setHint(R.string.txt_edit_hint_email_option);         // hint
            shareToInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            shareToInput.addTextChangedListener(textWatcher);
            submitButton.setEnabled(false);
        }
    }

    final TextWatcher textWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override
        public void afterTextChanged(Editable s)
        {
            String inputText = s.toString().trim();
            // Submit is enabled only while the trimmed text is not empty. buildShareJson later decides between
            // type 0 and 2 from the trimmed text.
            submitButton.setEnabled(!inputText.isEmpty());
        }
    };

    /**
     * Looks up the views and shows only the option switches that collectVisibleIds allows, with
     * their labels and initial states. It also wires the submit button and the description field.
     */
    @Override
    protected void initViews()
    {
        selectTitleView = (TextView) findViewById(R.id.share_option_select_title);
        footerView      = (TextView) findViewById(R.id.share_option_select_footer);
        tipView         = (TextView) findViewById(R.id.tv_share_tip);
        shareToInput    = (EditText) findViewById(R.id.tv_share_to);
        contentInput    = (EditText) findViewById(R.id.edit_content);
        submitButton    = (LoadingBtn) findViewById(R.id.btn_submit);

        Set<Integer> visibleIds = collectVisibleIds();

        for (ShareOptionItem item : optionItems)
        {
            // Every optionItems entry must have a TextTextItemView with its id in the layout,
            // hidden ones included, since buildPermissionJson can read switches that are GONE.
            TextTextItemView optionItem =  (TextTextItemView) findViewById(item.itemId);
            optionItem.getKeyView().setText(item.titleResId);
            optionItem.setSwitchState(item.enabledByDefault ? 1 : 0);
            optionItem.setVisibility(visibleIds.contains(item.itemId) ? View.VISIBLE : View.GONE);
            // With no visible option, as when every device is type 19, the section title and
            // footer are hidden too; the check repeats on each pass with the same result.
            if (visibleIds.isEmpty()) {
                selectTitleView.setVisibility(View.GONE);
                footerView.setVisibility(View.GONE);
            }
        }
        submitButton.setOnClickListener(submitClickListener);

        // The drawables are saved once so they can be restored when the field loses focus; while
        // it has focus they are removed.
        compoundDrawables = contentInput.getCompoundDrawables();
        contentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    contentInput.setCompoundDrawables(null, null, null, null);
                }else {
                    contentInput.setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], compoundDrawables[2], compoundDrawables[3]);
                }
            }
        });

        //initialize edit length limit
        InputFilter[] filters = { new LengthInputFilter(100) };
        contentInput.setFilters(filters);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_share_option, null);
    }


}
