/*
 * Inflates a screen with a logout row and sets this fragment as the row's click handler. Tapping
 * the row starts StartActivity and then finishes the current activity through finishActivity. The
 * preference-change and business-mode callbacks are empty, and onCreate only logs when arguments
 * exist.
 */
package com.cydedex.ui.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.login.StartActivity;

public class MeBusinessFragment  extends BaseFragment2 implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener{

    private TextTextItemView logoutItem;



    @Override
    protected void initViews() {
        logoutItem= (TextTextItemView) findView(R.id.item_logout);

        // onClick tells rows apart by view id, so this row's handling sits in its R.id.item_logout
        // case.
        logoutItem.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_logout:
                Log.d("robin","in on click logout");
                // StartActivity is launched before finishActivity ends this screen, so the new
                // screen is already starting when this one goes away.
                startActivity(new Intent(getContext(), StartActivity.class));
                finishActivity();
                break;
            
            default:
                break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            Log.d("robin","here");

        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }



    @Override
    protected void applyBusinessMode(Bundle businessMode) {
    }

    @Override
    protected View inflateLayout(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_home_me_business, container, false);
    }

}
