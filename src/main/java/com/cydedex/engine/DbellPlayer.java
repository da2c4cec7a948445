/*
 * Device player for a doorbell that opens sound automatically on the first successful start,
 * unless setSoundEnabled(false) was called first; every other event goes to DevicePlayer.
 */
package com.cydedex.engine;

import com.draralia.ClientCore;
import com.draralia.ZEventCode;
import com.cydedex.data.device.DeviceItem;

/**
 * <pre>
 * 门铃播放器类
 * </pre>
 */
public class DbellPlayer extends DevicePlayer {

    public DbellPlayer(DeviceItem item) {
        this(item, 0);
    }

    public DbellPlayer(DeviceItem item, int channel) {
        super(item, channel);
    }

    protected boolean soundPending = true;
    protected boolean soundEnabled = true;

    /* (non-Javadoc)
     * @see com.cydedex.engine.DevicePlayer#handleEvent(com.draralia.ZEventCode, java.lang.String)
     */
    @Override
    protected void handleEvent(ZEventCode code, String result) {
        switch(code) {
        case Z_START_PLAY_OK:
            super.handleEvent(code, result);
            // soundPending is cleared after the first open, so later Z_START_PLAY_OK events do not
            // reopen sound, and enabling sound after that point has no effect here.
            if (soundPending && soundEnabled) {
                soundPending = false;
                ClientCore.OpenSound(handle);
                soundState = 1;
                if(listener != null)
                    listener.onCodeResult(2, 1);
            }
            break;
        default:
            super.handleEvent(code, result);
            break;
        }

    }

    /**
     * <pre>
     * 门铃播放是否开启声音
     * </pre>
     * @param flag
     */
    public void setSoundEnabled(boolean flag) {
        soundEnabled = flag;
    }
}
