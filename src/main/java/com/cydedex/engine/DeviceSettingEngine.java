/*
 * Sends device-setting commands through ClientCore using the handle inherited from NetPlayer: SD
 * card status query and operation, door light control, bluetooth pairing and reset. Each command
 * returns without sending anything when the handle is -1, and all except bluetoothPairing also
 * need a connected session, so a dropped call produces no result. Outcomes come back as ZEventCode
 * events in handleEvent. It turns each OK/FAILED pair into a numeric result code plus a success
 * flag for the listener set with setResultListener, and passes every other event to the parent
 * class.
 */
package com.cydedex.engine;

import android.text.TextUtils;

import com.draralia.ClientCore;
import com.draralia.ZEventCode;
import com.cydedex.data.DeviceData;

public class DeviceSettingEngine  extends NetPlayer {

	/**
	 * Receives the codes translated by handleEvent; while it is null, those result events are
	 * dropped.
	 */
	protected OnServerResultListener resultListener = null;

	public DeviceSettingEngine(String id) {
		super(id, 3);
	}

	public void querySdStatus() {
		if (handle == -1 || !getSession().isConnected()) {
			return;
		}
		ClientCore.QuerySDStatus(handle);
	}

	public void operateSd(int nOp) {
		if (handle == -1 || !getSession().isConnected()) {
			return;
		}
		ClientCore.OperateSD(handle, nOp);
	}

	// Forwards the result events to the listener with their result code
	@Override
	protected void handleEvent(ZEventCode zCode, String msg) {
		// Each OK/FAILED pair shares one code and differs only in the flag: SD query 31, SD
		// operate 32, door light 33, accessory search 34, accessory add 35, bluetooth pairing 36,
		// reset 37. For example, Z_SD_OPERATE_FAILED reaches the listener as onResult(32, false,
		// msg).
		switch (zCode) {
		case Z_SD_QUERY_OK:
			if (resultListener != null) {
				resultListener.onResult(31,
						true, msg);
			}
			break;
		case Z_SD_QUERY_FAILED:
			if (resultListener != null) {
				resultListener.onResult(31,
						false, msg);
			}
			break;
		case Z_SD_OPERATE_OK:
			if (resultListener != null) {
				resultListener.onResult(32,
						true, msg);
			}
			break;
		case Z_SD_OPERATE_FAILED:
			if (resultListener != null) {
				resultListener.onResult(32,
						false, msg);
			}
			break;
		case Z_DOOR_LIGHT_CONTRL_OK:
			if (resultListener != null) {
				resultListener.onResult(33, true,
						msg);
			}
			break;

		case Z_DOOR_LIGHT_CONTRL_FAILED:
			if (resultListener != null) {
				resultListener.onResult(33, false,
						msg);
			}
			break;

		case Z_SEARCH_ACCESSORY_OK:
			if (resultListener != null) {
				resultListener.onResult(34, true,
						msg);
			}
			break;

		case Z_SEARCH_ACCESSORY_FAILED:
			if (resultListener != null) {
				resultListener.onResult(34, false,
						msg);
			}
			break;

		case Z_ADD_ACCESSORY_OK:

			if (resultListener != null) {
				resultListener.onResult(35, true,
						msg);
			}
			break;

		case Z_ADD_ACCESSORY_FAILED:
			if (resultListener != null) {
				resultListener.onResult(35,
						false, msg);
			}
			break;

        case Z_REMOTE_RESET_OK:
            if (resultListener != null) {
                resultListener.onResult(37,
                                        true, msg);
            }
            break;
        case Z_REMOTE_RESET_FAILED:
            if (resultListener != null) {
                resultListener.onResult(37,
                                        false, msg);
            }
            break;

        case Z_BLUETOOTH_PAIRING_OK:
            if (resultListener != null) {
                resultListener.onResult(36,
                                        true, msg);
            }
            break;
        case Z_BLUETOOTH_PAIRING_FAILED:
            if (resultListener != null) {
                resultListener.onResult(36,
                                        false, msg);
            }
            break;
            
		// Events outside the table keep the parent's handling.
		default:
			super.handleEvent(zCode, msg);
			break;
		}
	}

	public void doorLightControl(DeviceData config, String accessory, int duration) {

		// A null or empty light configuration skips the command before the session is even
		// checked.
		if (handle == -1 || TextUtils.isEmpty(config.lightConfig))
			return;

		if (!getSession().isConnected()) {
			return;
		}
		// lightConfig must hold at least three comma-separated integers: the first two become the
		// start times and the third the duration, so "8,20,30" sends 8, 20 and 30. Fewer fields or
		// a non-integer field throws here.
		String[] mode = config.lightConfig.split(",");
		int startTime1 = Integer.valueOf(mode[0]);
		int startTime2 = Integer.valueOf(mode[1]);
		int duringTime = Integer.valueOf(mode[2]);
		ClientCore.DoorLightContrl(handle, config.lightMode,
				config.lightBrightness, config.lightColor, startTime1,
				startTime2, duringTime, accessory, duration);

	}

	@Override
	protected void onStatusChanged(DeviceEvent evt) {
	}

	/**
	 * Registering a result listener also clears the parent's event listener.
	 */
	public void setResultListener(OnServerResultListener listener) {
		resultListener = listener;
		super.setEventListener(null);
	}

    /**
     * Unlike the other commands, only the handle is checked, not whether the session is connected.
     */
    public void bluetoothPairing() {
        if (handle == -1) {
            return;
        }
        ClientCore.BluetoothPairing(handle);
    }

	/**
	 * Sends a reset request of the given type to the device.
	 */
	public void reset(int type) {
		if (handle == -1 || !getSession().isConnected()) {
			return;
		}
		ClientCore.Reset(handle, type);
	}
}
