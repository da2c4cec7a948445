/*
 * Base for night-light mode pages: it holds an optional listener that subclasses notify with an
 * updated DeviceItem, and reads Serializable values from the fragment arguments.
 */
package com.cydedex.ui.light;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.cydedex.data.device.DeviceItem;

import java.io.Serializable;

public class LightModeFragment extends Fragment
{
    protected OnDeviceUpdatedListener listener = null;

    public void setListener(OnDeviceUpdatedListener listener) {
        this.listener = listener;
    }

    public interface OnDeviceUpdatedListener {
        void onDeviceUpdated(DeviceItem item);
    }

    @SuppressWarnings("unchecked")
    protected <T extends Serializable> T serializeFromArguments(String key) {
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey(key)) {
            return (T) bundle.getSerializable(key);
        }

        return null;
    }
}
