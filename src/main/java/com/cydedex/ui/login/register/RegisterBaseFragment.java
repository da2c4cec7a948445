/*
 * Base class for the registration step fragments. onCreate reads the shared RegisterParams under
 * "register_account_data" and a verify id under "register_verify_id" from the fragment arguments,
 * so a subclass sees both only if it calls super.onCreate. The steps shown hand registerData
 * forward in the next fragment's bundle under the same key. The view and setup hooks are empty
 * defaults for subclasses to override.
 */
package com.cydedex.ui.login.register;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.data.RegisterParams;
import com.cydedex.library.activity.BaseFragment2;

public class RegisterBaseFragment extends BaseFragment2 {

    protected String verifyId;
    protected RegisterParams registerData = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerData = (RegisterParams) serializeFromArguments("register_account_data");
        verifyId = stringFromArguments("register_verify_id");
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
    }

    @Override
    protected void initComponents() {
    }
}
