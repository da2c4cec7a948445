package com.cydedex.ui.doorbell;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.draralia.ChannelObserver;
import com.draralia.ClientCore;
import com.draralia.ClientMsgCore;
import com.draralia.ZEventCode;
import com.cydedex.MessageEngine;
import com.cydedex.listener.CallStateListener;
import com.cydedex.support.util.ReasonParser;

/**
 * Owns at most one device handle and picks ClientMsgCore or ClientCore for every call.
 */
class CallingController$CallingEngine implements ChannelObserver {


        protected final String deviceId;
        protected CallStateListener callback;
        @SuppressLint("HandlerLeak")
        final Handler handler;
        /**
         * -1 means no open handle; every operation does nothing while it is -1.
         */
        protected int handle;
        final CallingController owner;
        // true when the calls go through ClientMsgCore instead of ClientCore.
        final boolean usesMessageEngine;

        public CallingController$CallingEngine(CallingController owner, String deviceId){
            this.owner = owner;
            handle = -1;
            callback = null;
            handler = new CallingEngineHandler(this);

            this.deviceId = deviceId;
            // The core is chosen once here. The handle is therefore always destroyed through the
            // same core that created it, even if MessageEngine appears later.
            usesMessageEngine = (MessageEngine.getInstance() != null);
        }

        public void destroy() {
            destroyHandle();
        }

        public void start(CallStateListener callback) {
            this.callback = callback;
            handle = createHandle();
            if ( this.callback != null ) {
                // State 0 reports whether a handle was created: true exactly when createHandle did
                // not return -1.
                this.callback.onCallStateChanged(0, handle != -1, "");
            }
        }

        public void playVoice(String id) {
            if ( handle != -1 ) {
                if (usesMessageEngine) {
                    ClientMsgCore.PlayVoice(handle, id);
                } else {
                    ClientCore.PlayVoice(handle, id);
                }
            }
        }

        public void refuseCall() {
            if ( handle != -1 ) {
                if (usesMessageEngine) {
                    ClientMsgCore.RefuseCall(handle);
                } else {
                    ClientCore.RefuseCall(handle);
                }
            }
        }

        public void answerCall() {
            if ( handle != -1 ) {
                if (usesMessageEngine) {
                    ClientMsgCore.AnswerCall(handle);
                } else {
                    ClientCore.AnswerCall(handle);
                }
            }
        }

        protected int createHandle() {
            if (usesMessageEngine) {
                return ClientMsgCore.CreateDeviceHandle(deviceId, 0, this, 0, 0);
            } else {
                return ClientCore.CreateDeviceHandle(deviceId, 0, this, 0, 0);
            }
        }

        /**
         * State 1 is reported only when a handle was really open. Resetting it to -1 makes a
         * second destroy silent.
         */
        protected void destroyHandle(){
            if ( handle != -1 ) {
                if (usesMessageEngine) {
                    ClientMsgCore.DestroyHandle(handle);
                } else {
                    ClientCore.DestroyHandle(handle);
                }
                handle = -1;
                if ( callback != null ) {
                    callback.onCallStateChanged(1, true, "");
                }
            }
        }

        /**
         * Answer results map to 5, refuse results to 6, successful hang-up to 6 and failed hang-up
         * to 7. Failures carry the "reason" field parsed from the raw text.
         */
        protected void handleEvent(ZEventCode ec, String reason) {
            switch (ec) {
                case Z_ANSWER_CALL_OK:
                    if (callback != null) {
                        callback.onCallStateChanged(5, true, "");
                    }
                    break;
                case Z_ANSWER_CALL_FAILED:
                    if (callback != null) {
                        String reasonText = ReasonParser.parse(reason, "reason");
                        callback.onCallStateChanged(5, false, reasonText);
                    }
                    break;
                case Z_REFUSE_CALL_OK:
                    if (callback != null) {
                        callback.onCallStateChanged(6, true, "");
                    }
                    break;
                case Z_REFUSE_CALL_FAILED:
                    if (callback != null) {
                        String reasonText = ReasonParser.parse(reason, "reason");
                        callback.onCallStateChanged(6, false, reasonText);
                    }
                    break;
                case Z_HANGUP_OK:
                    if (callback != null) {
                        callback.onCallStateChanged(6, true, "");
                    }
                    break;
                case Z_HANGUP_FAILED:
                    if (callback != null) {
                        String reasonText = ReasonParser.parse(reason, "reason");
                        callback.onCallStateChanged(7, false, reasonText);
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Media callbacks are ignored because this engine only handles call signalling.
         */
        @Override
        public void OnAudioData(byte[] data, int len) {
            return;
        }

        @Override
        public void OnChannelEvent(int type, String result, int handle) {
            // The event is posted with what = 1, result as obj and type in arg1. Processing then
            // runs on the looper of the thread that built the handler, not on the caller's thread.
            Message msg = handler.obtainMessage(1, result);
            msg.arg1 = type;
            handler.sendMessage(msg);
        }

        @Override
        public void OnRGBData(int[] data, int width, int heigth, int handle) {
            return;
        }

        @Override
        public void OnRawData(byte[] data, int handle) {
            return;
        }

        @Override
        public void OnVideoData(byte[] header, byte[] data, byte[] mask,
                                int width, int heigth, int handle) {
            return;
        }
}
