/*
 * Static holder for sign-up parameters and a session flag, shared across the setup screens; init
 * must run before userInfo is read.
 */
package com.cydedex.ui.smartz;

import com.cydedex.data.RegisterParams;

public class SessionState {
    public static int sessionFlag;
    public static RegisterParams userInfo;

    public static void init(){
        userInfo = new RegisterParams();
    }
}
