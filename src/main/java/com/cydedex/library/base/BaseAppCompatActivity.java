package com.cydedex.library.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.cydedex.library.activity.ActivityConfig;

/**
 * Applies the transition mode that the subclass picks: when it opens (onCreate) and when it
 * closes (finish). TransitionMode is ActivityConfig.TransitionMode, inherited.
 */
public abstract class BaseAppCompatActivity extends AppCompatActivity implements ActivityConfig {

    /**
     * null keeps the theme's window animations.
     */
    protected TransitionMode getOverridePendingTransitionMode() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        toggleOverridePendingTransition(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void finish() {
        super.finish();
        toggleOverridePendingTransition(false);
    }

    private void toggleOverridePendingTransition(boolean enter) {
        TransitionMode mode = getOverridePendingTransitionMode();
        if (mode == TransitionMode.FADE) {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }
}
