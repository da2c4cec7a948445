package com.cydedex.library.activity;

/**
 * Settings an activity of this library chooses by overriding: for now, the window animation it
 * opens and closes with (getOverridePendingTransitionMode).
 */
public interface ActivityConfig {

    /**
     * FADE cross-fades the window in and out. An activity that returns null keeps the theme's
     * animations.
     */
    enum TransitionMode {
        FADE
    }
}
