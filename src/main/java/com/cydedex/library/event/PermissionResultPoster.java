package com.cydedex.library.event;

import org.greenrobot.eventbus.EventBus;

public class PermissionResultPoster {

    /**
     * Forwards msg unchanged to EventBus.getDefault().post. No null check or filtering is done here.
     */
    public static void postResult(EventMessage msg) {
        EventBus.getDefault().post(msg);
    }
}
