package com.cydedex.library.event;

/**
 * Message posted on the event bus (PermissionResultPoster.postResult) to every registered base
 * activity or fragment. what tells the kind, obj carries the payload, arg1/arg2 small numbers.
 */
public class EventMessage {
    public int what;
    public Object obj;
    public int arg1;
    public int arg2;

    public EventMessage() {
    }

    public EventMessage(int what) {
        this.what = what;
    }

    public EventMessage(int what, Object obj) {
        this.what = what;
        this.obj = obj;
    }

    public EventMessage(int what, int arg1, int arg2) {
        this.what = what;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }
}
