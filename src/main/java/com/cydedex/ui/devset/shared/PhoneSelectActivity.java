/*
 * Screen that only inflates the phone contact selection layout and sets its title.
 */
package com.cydedex.ui.devset.shared;

import android.os.Bundle;

import com.cydedex.R;
import com.cydedex.library.activity.BaseActivity2;

public class PhoneSelectActivity extends BaseActivity2 {


    @Override
    protected void initViewsAndEvents(Bundle instate) {
        setContentView(R.layout.login_activity_phone_select);
        setTitle(R.string.share_to_contacts_friends);
    }
}
