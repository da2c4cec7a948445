package com.cydedex.library.event;

import org.greenrobot.eventbus.c_2;

public class PermissionResultPoster {

    /**
     * Forwards msg unchanged to c_2.for_().this_. No null check or filtering is done here.
     */
    public static void postResult(EventMessage msg) {
        c_2.for_().this_(msg);
    }
}
