/*
 * Collects the address part of the registration profile, which is kept in the shared
 * SessionState.userInfo. initViewsAndEvents prefills the country from that object. On Next,
 * onClick copies the trimmed text of all five fields back into it and opens F, which reads them
 * from there. Nothing is validated, so an empty field is stored as an empty string.
 */
package com.cydedex.ui.smartz;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cydedex.R;
import com.cydedex.library.activity.BaseActivity;
import com.cydedex.support.widget.InputEditTextView;

/**
 * Address step, opened by C's Next: the country, the three location levels and the zip code go
 * into SessionState.userInfo, then F sends the profile.
 */
public class E extends BaseActivity implements View.OnClickListener {

    private InputEditTextView countryInput;
    private InputEditTextView level1Input;
    private InputEditTextView level2Input;
    private InputEditTextView level3Input;
    private InputEditTextView zipCodeInput;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_e);
        countryInput = (InputEditTextView) findViewById(R.id.register_edit_country);
        level1Input = (InputEditTextView) findViewById(R.id.register_edit_location_level1);
        level2Input = (InputEditTextView) findViewById(R.id.register_edit_location_level2);
        level3Input = (InputEditTextView) findViewById(R.id.register_edit_location_level3);
        zipCodeInput = (InputEditTextView) findViewById(R.id.register_edit_zip_code);
        // Only the country is prefilled; the three location levels and the zip code always start
        // empty.
        countryInput.setText(SessionState.userInfo.country);
        findViewById(R.id.next).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.next) {
            // Each value is trimmed before it is stored, e.g. " 12345 " becomes "12345".
            SessionState.userInfo.country = countryInput.getText().toString().trim();
            SessionState.userInfo.location_level1 = level1Input.getText().toString().trim();
            SessionState.userInfo.location_level2 = level2Input.getText().toString().trim();
            SessionState.userInfo.location_level3 = level3Input.getText().toString().trim();
            SessionState.userInfo.zip_code = zipCodeInput.getText().toString().trim();
            // E is not finished, so pressing back from F returns here with the fields as they
            // were.
            startActivity(new Intent(this, F.class));
        }
    }
}
