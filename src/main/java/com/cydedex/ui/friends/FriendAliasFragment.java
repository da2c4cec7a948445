/*
 * Edits the alias the user keeps for one contact. newInstance puts the contact into the arguments,
 * and setup reads it back and fills the edit box. A TextWatcher trims the input to length and
 * turns the toolbar's right action on or off. The right action sends the alias through
 * FriendApi.updateContact; on success it stores the alias as the contact's note and posts event
 * 203 so the settings page can refresh.
 */
package com.cydedex.ui.friends;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.api.FriendApi;
import com.cydedex.data.ContactInfo;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.ToolbarFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionResultPoster;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.widget.InputEditTextView;

public class FriendAliasFragment extends ToolbarFragment
{
    /**
     * Sent as both numeric arguments of updateContact when only the alias is saved.
     */
    public static int   defaultValue = -1;

    private ContactInfo  contactInfo;
    private InputEditTextView   nameEdit;
    /**
     * Set just before the request, so that the callback can copy the text that was actually sent
     * into contactInfo.note.
     */
    private String alias = "";
    public static FriendAliasFragment newInstance(ContactInfo contact)
    {
        FriendAliasFragment fragment = new FriendAliasFragment();
        Bundle args = new Bundle();
        // Key must match the one setup reads with serializeFromArguments.
        args.putSerializable("extra_contact_info", contact);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void setup()
    {
        contactInfo = (ContactInfo) serializeFromArguments("extra_contact_info");
        setTitleRes(R.string.title_people_friend_modify_alias);
        initView();
    }

    @Override
    protected void onPageCreated(Bundle savedInstanceState)
    {
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(R.layout.fragment_friend_setting_name, null);
    }

    private void initView()
    {
        nameEdit = (InputEditTextView) findViewById(R.id.friend_username);
        // The watcher is added after the box is pre-filled, so the initial showName() text does
        // not trigger it.
        nameEdit.setText(contactInfo.showName());
        nameEdit.addTextChangedListener(textWatcher);
    }

    private TextWatcher textWatcher = new TextWatcher()
    {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            String inputText = s.toString();
            // alias is limited to 25 characters
            if (inputText.length() > 25)
            {
                // Pasting 30 characters keeps the first 25; setText then fires this watcher again
                // with 25 characters, which passes the check.
                String text = inputText.substring(0, 25);
                nameEdit.setText(text);
            }
            // Whitespace-only input such as "   " trims to empty and turns the save action off.
            setRightEnabled(!TextUtils.isEmpty(s.toString().trim()));
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
        }
    };

    @Override
    protected void onLeftClick()
    {
        finishPage();
    }

    @Override
    protected void onRightClick()
    {
        saveAlias();
    }

    protected void saveAlias()
    {
        alias = nameEdit.getText().toString();
        // The name argument is null and both settings are defaultValue, so the request carries
        // only the alias.
        FriendApi.updateContact(contactInfo.id, null, alias == null ? "" : alias, defaultValue, defaultValue, new FriendApi.ResultCallback()
        {
            @Override
            public void onResult(int result)
            {
                if (ResponseUtils.isSuccess(result))
                {
                    AppUtils.showShortToastRes(R.string.tip_operation_success);
                    // The note is updated before the event is posted, so receivers of 203 read the
                    // new alias from the contact object.
                    contactInfo.note = alias;
                    PermissionResultPoster.postResult(new EventMessage(203, contactInfo));
                    finishPage();
                }
                else
                {
                    // On failure the page stays open with the typed alias still in the box.
                    showToast(getString(R.string.tip_operation_failed));
                }
            }
        });
    }

}
