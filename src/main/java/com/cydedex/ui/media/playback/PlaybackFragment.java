/*
 * Abstract base for the playback screens of one device. It tracks the device, the selected
 * channelIndex and the player. It changes channel or play type by releasing the current
 * DevicePlayer, carrying its state in a Bundle that also holds the new play type and channel, and
 * building a replacement. Most capability checks go through getCurrentDevice, which maps
 * channelIndex to a group member or to an NVR child from DeviceManager, and falls back to the
 * parent device. OrientationLock turns sensor angles into portrait or landscape requests; it is
 * created in onStart when autoRotate is set and disabled in onStop. A CountdownTimer, created when
 * first needed, runs timer callbacks and is cleared in onDestroyView.
 */
package com.cydedex.ui.media.playback;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.OrientationEventListener;

import com.cydedex.AppConfig;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.MediaItem;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.CountdownTimer;
import com.cydedex.support.util.CountdownTimer.TimerListener;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;

public abstract class PlaybackFragment extends BasePlayFragment implements TimerListener {
    /**
     * Checked only in onStart; enableOrientation and disableOrientation change it.
     */
    private boolean autoRotate = true;
    protected OrientationLock orientationLock = null;
    /**
     * Requests portrait or landscape from sensor angles. A manual toggle stays in force until the
     * device is turned to match it.
     */
    public static final class OrientationLock extends OrientationEventListener {
        private Activity activity;
        /**
         * Whether the lock last requested landscape.
         */
        private boolean landscape = false;
        /**
         * Set by a manual toggle. While it is set, readings that go against the manual choice are
         * ignored until a reading matches it.
         */
        private boolean pending  = false;
        /**
         * Cleared by a manual switch to landscape, so portrait readings do not undo it until a
         * real landscape reading has been seen.
         */
        private boolean lastLandscape = true;
        /**
         * Cleared by a manual switch to portrait, so landscape readings while pending do not flip
         * the screen back. A matching portrait reading sets it again.
         */
        private boolean autoEnabled = true;
     
        public OrientationLock(Activity activity) {
            super(activity);
            this.activity = activity;
        }
     
        public void toggleOrientationLock() {
            // Which way it toggles depends on this lock's own landscape flag, not on how the
            // screen is actually turned.
            pending = true;
            if (landscape == false) {
                try {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } catch(Exception e) {}
                landscape = true;
                lastLandscape = false;
            } else {     
                try {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } catch(Exception e) {}
                landscape = false;
                autoEnabled = false;
            }
        }
     
        @Override
        public void onOrientationChanged(int orientation) {
            switch(mapOrientation(orientation)) {
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                if(pending) {
                    // Example: toggled to landscape while the phone is upright (landscape true,
                    // lastLandscape false). Upright readings return here and keep landscape, until
                    // the phone is turned sideways.
                    if(landscape && !lastLandscape)
                        return;
                    // A portrait reading after a manual switch to portrait settles it and allows
                    // automatic rotation again.
                    pending = false;
                    landscape = false;
                    autoEnabled = true;
                    return;
                }
     
                // Without a pending toggle, a portrait reading returns the screen from automatic
                // landscape to portrait.
                if (landscape) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    landscape = false;
                    pending = false;
                }
     
                return;
     
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:

                if (pending) {
                    // After a manual switch to portrait, autoEnabled is false, so sideways
                    // readings are ignored here and the screen stays portrait.
                    if (landscape == true || autoEnabled)	{
                        lastLandscape = true;
                        pending = false;
                        landscape = true;
                    }
                    return;
                }
     
                if (!landscape) {
                    try {
                        // Chooses landscape or reverse landscape to match the side the device is
                        // turned to.
                        activity.setRequestedOrientation((mapOrientation(orientation) == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                            ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                            : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    landscape = true;
                    pending = false;
                }
            }
        }
     
        /**
         * Angles fall into four 60-degree bands around 0, 90, 180 and 270. Gaps such as 31 to 59
         * return UNSPECIFIED, which no case handles, so rotating between bands leaves the state
         * alone. The unknown angle -1 also maps to UNSPECIFIED. Example: 270 gives LANDSCAPE, 90
         * gives REVERSE_LANDSCAPE, 45 gives UNSPECIFIED.
         */
        private int mapOrientation(int o) {
            if ((0 <= o && o <= 30) || (330 <= o))
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            else if (150 <= o && o <= 210)
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            else if (240 <= o && o <= 300)
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            else if (60 <= o && o <= 120)
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
     
            return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
    }

    private boolean adjustPlayer(int play_type, int newChannel, int type) {
    	Logger.logInfo("adjustPlayer---- play_type:" + play_type + "  newChannel:" + newChannel + " type:" + type);
    	// A negative channel or a player that is not a DevicePlayer means nothing is changed.
    	if(newChannel < 0 || player == null || !(player instanceof DevicePlayer))
    		return false;

    	DevicePlayer fragment_player = (DevicePlayer)player;
    	Logger.logInfo("adjustPlayer---- player.getPlayType():" + fragment_player.getPlayType() + "  getChannel():" + getPlayerChannel() + " mOldChannel:" + oldChannel);
        // For type 0 the player is left as is when the play type, the player's channel and
        // oldChannel all equal the request; for example switchChannel(2) while already on channel
        // 2 returns false. Any other type always rebuilds the player.
        if(type == 0){
        	if(fragment_player.getPlayType() == play_type && getPlayerChannel() == newChannel && oldChannel == newChannel)
        		return false;
        }

    	return createNewPlayer(play_type, newChannel, type);
    }

    public void addTimerCallback(TimerListener callback, long interval) {
        // Created on first use and dropped by releaseTimer, so a later call builds a new timer.
        if(timer == null)
            timer = new CountdownTimer();
        timer.addTimer(callback, interval);
    }

    public boolean switchChannel(int channel) {
        return adjustPlayer(getPlayType(), channel,0);
    }

    public boolean switchChannelAndType(int channel, int type) {
        return adjustPlayer(getPlayType(), channel, type);
    }

    protected void releaseTimer() {
        if(timer != null) {
            timer.clearTimers();
            timer = null;
        }
    }

    /** Current Channel */
    public int channelIndex = 0;
    /**
     * Channel given to the last reusePlayer or createNewPlayer call. adjustPlayer compares it with
     * the requested channel.
     */
    public int oldChannel = 0;
    public long timestamp = 0;
    public DeviceItem device = null;
    public AlarmItem alarm = null;

    protected CountdownTimer timer = null;

    public abstract void initPlayerView();

    protected boolean reusePlayer(int play_type, int channel) {
        // Casts without checking, so the player must already be a DevicePlayer. Does the same as
        // createNewPlayer but calls create(this) instead of createForChannel.
        DevicePlayer fragment_player = (DevicePlayer)player;

        fragment_player.release();
        Bundle bundle = new Bundle();

        // The old player's state is saved first and play_type and dev_channel are written
        // afterwards, so the new values replace the saved ones in the bundle the new player is
        // built from.
        fragment_player.saveState(bundle);
        bundle.putInt("play_type", play_type);
        bundle.putInt("dev_channel", channel);

        player = createPlayer(bundle);
        player.restoreState(bundle);
        player.create(this);

        oldChannel = channel;

        return true;
    }

    protected boolean createNewPlayer(int play_type, int channel, int type) {
    	Logger.logInfo("createNewPlayer---channel:" + channel + " type:" + type);
    	DevicePlayer fragment_player = (DevicePlayer)player;

    	fragment_player.release();
        Bundle bundle = new Bundle();

        fragment_player.saveState(bundle);
        bundle.putInt("play_type", play_type);
        bundle.putInt("dev_channel", channel);

        player = createPlayer(bundle);
        player.restoreState(bundle);
        player.createForChannel(this, type);

        oldChannel = channel;

        return true;
    }
    
    public int getBacklight()
    {
    	DeviceItem current_device = getCurrentDevice();

        // For type 30 the backlight belongs to the passive_device entry at position channelIndex
        // in the list. getCurrentDevice must not return null here.
        if (current_device.type() == 30){
        	return  current_device.passive_device.get(channelIndex).device_backlight;

        }else{
        	return current_device.device_backlight;
        }
    }

    public void setBacklight(int backlight)
    {
    	DeviceItem current_device = getCurrentDevice();

    	if (current_device.type() == 30) {
        	current_device.passive_device.get(channelIndex).device_backlight=backlight;

        }else{
        	current_device.device_backlight=backlight;
        }

    }
    
    public int getPlayerChannel() {
    	// Returns 0 when there is no DevicePlayer, the same as a real channel 0.
    	if(player == null || !(player instanceof DevicePlayer))
    		return 0;
    	DevicePlayer fragment_player = (DevicePlayer)player;
        return fragment_player.getChannel();
    }

    public DeviceItem getCurrentDevice() {
        if (device == null) {
            return null;
        }

        // A group uses channelIndex as a member position only when it is below channelCount.
        // Otherwise it falls through to the NVR check or the device itself.
        if (device.isGroup() && channelIndex < device.channelCount()) {
            return device.getDevice(channelIndex);
        }
        if (device.isNvr()) {
        	// An NVR whose child is not loaded in DeviceManager falls back to the NVR itself, so
        	// this branch never returns null.
        	DeviceItem tempdevice = getNvrChildDevice(channelIndex);
        	if (tempdevice!=null) {
        		return tempdevice;
            }else{
            	return device;
            }
        }
        return device;
    }

    public DeviceItem getHubDevice(DeviceItem current_device) {
    	// Returns the hub only when its passive list has an entry whose physical_id matches,
    	// ignoring case. Otherwise it returns null.
    	if(!TextUtils.isEmpty(current_device.hub_id))
    	{
    		DeviceItem hub_device = DeviceManager.getInstance().getDevice(current_device.hub_id);
    		int channel = -1;
    		if(hub_device != null && hub_device.passive_device != null)
    		{
    			for(int i=0; i<hub_device.passive_device.size(); i++)
    			{
					if(current_device.physical_id.equalsIgnoreCase(hub_device.passive_device.get(i).physical_id))
					{
						channel = hub_device.passive_device.get(i).channel_id;
					}
				}
    		}
    		if(channel!=-1)
    		{
    			return hub_device;
    		}
    	}
    	return null;
    }

    public int getHubChannel(DeviceItem current_device) {
    	// Uses the same scan as getHubDevice. The loop does not stop at a match, so the channel_id
    	// of the last matching entry is returned, or -1 when there is no hub id, no loaded hub or
    	// no match.
    	if(!TextUtils.isEmpty(current_device.hub_id))
    	{
    		DeviceItem hub_device = DeviceManager.getInstance().getDevice(current_device.hub_id);
    		int channel = -1;
    		if(hub_device != null && hub_device.passive_device != null)
    		{
    			for(int i=0; i<hub_device.passive_device.size(); i++)
    			{
					if(current_device.physical_id.equalsIgnoreCase(hub_device.passive_device.get(i).physical_id))
					{
						channel = hub_device.passive_device.get(i).channel_id;
					}
				}
    		}

    		return channel;
    	}
    	return -1;
    }

    protected DeviceItem getNvrChildDevice(int channel) {
        if (device == null) {
            return null;
        }

        if ( device.isNvr()) {
        	if (device==null || device.passive_device == null || device.passive_device.size() == 0) {
				return null;
			}
            String physicalId = "";
            // Looks up the entry by channel_id, not by list position, and takes the first match.
            // The child is only read from DeviceManager and is never loaded here.
            for(AccessItem item: device.passive_device) {
            	if (item.channel_id == channel) {
            		physicalId = item.physical_id;
            		break;
            	}
            }
            if(!TextUtils.isEmpty(physicalId)){
            	DeviceItem curDevice = DeviceManager.getInstance().getDevice(physicalId);
            	if (curDevice!=null) {
            		return curDevice;
            	}
            }
        }
        return null;
    }
    
    public DeviceItem buildChildDevice(int channel){
        // Builds a new, unregistered DeviceItem from the passive entry whose channel_id matches,
        // or returns null. Online, power, status and capacity fields come from the NVR parent; the
        // rest come from the entry.
        if ( device == null || !device.isNvr() || device.passive_device == null) {
			return null;
		}
        for(AccessItem item: device.passive_device) {
        	if (item.channel_id == channel) {
        		DeviceItem childitem = DeviceItem.newInstance(item.physical_id, item.device_type);
            	childitem.aes_key = item.aes_key;

            	childitem.device_online = device.device_online;
            	childitem.device_on = device.device_on;
            	childitem.device_status = device.device_status;
            	childitem.device_extend_capacity = device.device_extend_capacity;
            	childitem.device_supply_capacity = device.device_supply_capacity;
            	
            	childitem.device_name = item.device_name;
            	childitem.device_model = item.device_model;
            	childitem.hub_id = item.hub_id;
            	childitem.time_zone = item.time_zone;
            	childitem.device_version = item.device_version;
            	childitem.frame_rate = item.frame_rate;
            	childitem.device_channel = item.device_channel;
            	return childitem;
        	}
        }
        return null;

    }

    public int getPlayType() {
        if(player != null && player instanceof DevicePlayer) {
            DevicePlayer device_player = (DevicePlayer) player;
            return device_player.getPlayType();
        }
        // Returns 0 without a DevicePlayer, so isPlayTypeZero is also true then.
        return 0;
    }

    public boolean isPlayTypeOne() {
        return (getPlayType() == 1);
    }

    public boolean isOfflineDevice()
    {
    	DeviceItem current_device = null;
    	// For play type 1, a device or group member linked to a hub counts as offline when its hub
    	// is offline. Otherwise its own online state decides. Outside play type 1, a missing
    	// device is reported as not offline.
    	if (isPlayTypeOne()) {
    		if (device.isGroup()) {
    			current_device = getCurrentDevice();
    			DeviceItem hub_device = getHubDevice(current_device);
    			int channel = getHubChannel(current_device);
    			if(hub_device!=null && channel!= -1)
    			{
    				return !hub_device.isOnline();
    			}else{
    				return !current_device.isOnline();
    			}
    		}else{
    			if (device.device_type == 0) {
    				current_device = getHubDevice(device);
    				int channel = getHubChannel(device);
    				if(current_device!=null && channel!= -1)
    	    		{
    					return !current_device.isOnline();
    				}
    			}
    			return !device.isOnline();
    		}
		}else{
			if (device != null)
			{
				if (device.isGroup())
				{
					current_device = getCurrentDevice();
				}else{
					if (device.isNvr()) {
						if (device!=null && device.isNvr()) {
							current_device = getCurrentDevice();
							if(current_device == null)
							{
								current_device = buildChildDevice(channelIndex);
							}
						}
					}else{
						current_device = device;
					}
				}
			}
	    	return (current_device!= null && !current_device.isOnline());
		}
    }

    public boolean isPlayTypeTwo() {
        return (getPlayType() == 2);
    }

    public boolean isPlayTypeZero() {
        return (getPlayType() == 0);
    }

    public boolean isPlayTypeFour() {
        return (getPlayType() == 4);
    }

    public boolean isDeviceOn() {
    	// Throws if getCurrentDevice returns null.
    	DeviceItem current_device = getCurrentDevice();
        return current_device.isDeviceon();
    }

    public boolean isExtendSupported() {
    	DeviceItem current_device = getCurrentDevice();
        if (current_device == null) {
            return false;
        }
        return current_device.isExtendValid(27, false);
    }
    
    public boolean isNineToSixteenDevice(){
    	DeviceItem current_device = getCurrentDevice();
    	return current_device.is_9vs16_Device();
    }

    public boolean isWideScreenDevice(DeviceItem item){
    	// Only types 3 and 8 can be wide screen. A simple doorbell takes the answer from its bound
    	// device and gives false when it has none.
    	if ( item.type() == 3 || item.type() == 8) {
    	     if(item.isSimpleDbell()){
    	    	 DeviceItem bind_device = item.getBindDevice();
    	    	 if (bind_device!=null) {
    	    		return bind_device.isWideScreen();
    			}
    	     }else{
    	    	 return item.isWideScreen();
    	     }
        }
        return false;
    }

    public boolean isPlaybackSupported() {
        if (device == null) {
            return false;
        }

        // With play type 1, an NVR never supports playback, whatever channel is selected.
        if(isPlayTypeOne() && device.isNvr())
        {
        	return false;
        }
        DeviceItem current_device = getCurrentDevice();
        if(current_device.type() == 14){
            return false;
        }

        // This build checks extend bit 16 alone; other builds accept bit 11 or bit 16.
        if (AppConfig.isCartuBuild()) {
        	return current_device.isExtendValid(16, false);
        }
        else {
           return (current_device.isExtendValid(11, false) ||
            current_device.isExtendValid(16, false));
        }
    }

    public boolean hasCvrPermission(){
    	DeviceItem current_device = getCurrentDevice();

    	// Type 14 marks the current device object as supporting CVR; this change stays on the
    	// object.
    	if(current_device.type() == 14){
            current_device.support_cvr = 1;
     	}

    	// With CVR support, the owner always has access and anyone else needs the "pb" permission.
    	// Without CVR support the method returns false in every case.
    	if(current_device.support_cvr > 0)
    	{
    		if(current_device.isOwned())
        		return true;

        	return current_device.hasPermission("pb");

    	}

    	if(!device.hasPermission("pb"))
            return false;

    	return false;
    }

    // true for alarm boxes and for devices with more than one channel
    public boolean isSingleChannel() {
    	if (device == null) {
            return false;
        }
        // Device type 65535 returns true before the channel count is checked.
        if (device.device_type == 65535) return true;
        return 1 < device.channelCount();
    }

    /**
     * Returns -1 without a device, 2 for type 30, and otherwise 1 or -1 from extend bit 3 of the
     * current device, with true passed as the second argument.
     */
    public int getChannelMode() {
        if (device == null) {
            return -1;
        }
        if(device.type() == 30)
            return 2;

        DeviceItem item = getCurrentDevice();
        return item.isExtendValid(3, true) ? 1 : -1;
    }

    public boolean isLiveSupported() {
        if (device == null) {
            return false;
        }

        DeviceItem current_device = getCurrentDevice();

        if (device.isGroup() && current_device.type() == 14) {
        	return false;
        }

        // A device with more than one channel has no live view unless it is type 30.
        if (1 < current_device.channelCount() && current_device.type() != 30) {
            return false;
        }
        
        if (current_device.type() == 14) {
        	return false;
        }

        return current_device.isExtendValid(11, false);
    }

    public boolean isFullScreenSupported() {
        // A device with full-screen play, or a type 6 device that is not wide screen, supports
        // full screen.
        return (device != null && ( device.isSupportFullScreenPlay()|| (device.type() == 6 && !device.isWideScreen() ) ) );
    }

    public boolean canPlayback() {
    	DeviceItem current_device = getCurrentDevice();
        // A shared device without "pb" is refused even for types 1 and 2. Those types are then
        // allowed without the extend check.
        if (device.isShared() && !device.hasPermission("pb")) {
            return false;
        }

        final int type = device.type();
        if (type == 1 || type == 2) 
        {
        	return true;
        }
        if (!device.hasPermission("pb")) {
        	return false;
        }
        
        return current_device.isExtendValid(17, false);
    }

    public void toggleOrientation() {
        if (orientationLock != null)
            orientationLock.toggleOrientationLock();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the home button reaches onOptionsItemSelected.
        setHasOptionsMenu(true);

        // Read under the same "device_item" key that DeviceActivity uses.
        device = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    public void onDestroyView() {
        orientationLock = null;
        releaseTimer();
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
        case android.R.id.home:
            // The result of handleBack is ignored; the home item is always consumed.
            handleBack();
            return true;
            
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (autoRotate == true) {
            // Any old listener is disabled before it is replaced, so only one keeps receiving
            // sensor updates.
            if (orientationLock != null) orientationLock.disable();
            orientationLock = new OrientationLock(getActivity());
            orientationLock.enable();
        }
    }

    @Override
    public void onStop() {
        if (orientationLock != null) {
            // The lock is only disabled here; the next onStart replaces it.
            orientationLock.disable();
        }
        super.onStop();
    }

    @Override
    public void onTimer(int id) {

    }

    @Override
    public boolean handleBack() {
    	// In landscape, back toggles the orientation lock and consumes the event instead of
    	// leaving.
    	if (AppUtils.isPortrait()) {
			return super.handleBack();
		}
    	else {
            if (orientationLock != null) {
            	orientationLock.toggleOrientationLock();
            }
            return true;
       }
    }
    
    @Override
    protected void setBackToLive(boolean bCallback) {
    	if(device!=null){
    		// The value passed up comes from the current device, true unless it is a new-platform
    		// device, not from bCallback. Nothing happens without a device.
    		super.setBackToLive(!getCurrentDevice().isNewPlatformDevice());
    	}
	}

    public void addDelayedTimerCallback(TimerListener callback, long interval)
    {
    	if(timer == null)
        	timer = new CountdownTimer();
        // Uses postTimer, whereas addTimerCallback uses addTimer; the timer is likewise created on
        // first use.
        timer.postTimer(callback, interval);
    }

    public void removeTimerCallback(TimerListener callback)
    {
    	if (timer!=null) {
    		timer.removeTimer(callback);
		}
    }

    /**
     * Wraps a MediaItem built with 1 as its second argument and the given name set as its video.
     * The thumbnail bitmap is not set by either constructor.
     */
    public static class ThumbnailItem {

        public Bitmap thumbnail = null;
        public MediaItem mediaItem = null;

        public ThumbnailItem(String videoName, String name, String date, String time,
                             int duration, int size, String thumbnail) {
            mediaItem = new MediaItem(videoName, 1, date, time, duration, size, thumbnail);
            mediaItem.setVideo(name);
        }
        public void setMediaType(int type) {
            mediaItem.setType(type);
        }

        public ThumbnailItem(String videoName, String name, String date, String time,
                             int duration, int size, String thumbnail, int channel) {
            mediaItem = new MediaItem(videoName, 1, date, time, duration, size, thumbnail, channel);
            mediaItem.setVideo(name);
        }
    }

    public void setAutoRotate(boolean autoRotate) {
        this.autoRotate = autoRotate;
    }
    
    public void enableOrientation() {
        // Replaces the lock at once instead of waiting for onStart, so the fragment must be
        // attached to an activity.
        setAutoRotate(true);
        if (orientationLock != null) {
			orientationLock.disable();
		}
		orientationLock = new OrientationLock((Activity) getActivity());
        orientationLock.enable();
    }

    public void disableOrientation() {
        setAutoRotate(false);
        if (orientationLock != null) orientationLock.disable();
    }
    
    public void updateDeviceInfo(DeviceItem newItem) {
    	if(newItem != null) {
    		DeviceItem devItem = getCurrentDevice();
    		// Merges into the object from getCurrentDevice, which may be a group member or an NVR
    		// child rather than the device field itself.
    		devItem.updateSomeInfo(newItem);
    	}
    }

    public boolean queryChannelCvr(final int channelIndex, final DoneCallback action) {
        // Returns false without calling the callback when the device is not an NVR or no passive
        // entry has this channel_id.
        if (device == null || !device.isNvr()) {
            return false;
        }

        String physicalId = null;
        for(AccessItem access : device.passive_device) {
            if (access.channel_id == channelIndex) {
                physicalId = access.physical_id;
                break;
            }
        }
        if (SystemUtils.isNullOrEmpty(physicalId))
            return false;

        return DeviceManager.getInstance().getDeviceAsync(physicalId, new DeviceManager.DeviceItemCallback() {
            @Override
            public void onDeviceLoaded(DeviceItem item) {
                // Copies the loaded device's CVR flag into the first passive entry with the same
                // physical_id. The action runs even when the loaded item is null.
                for (AccessItem access : device.passive_device) {
                    if(item != null && item.physical_id.equals(access.physical_id))
                    {
                        access.support_cvr = item.support_cvr;
                        break;
                    }
                }
                if(action != null)
                {
                    action.onFinished();
                }
            }
        });
    }

    /** Subclasses that start playing as soon as they show return true. */
    protected boolean isAutoPlay() {
        return false;
    }

    /** Subclasses that show one channel on the whole screen return true. */
    protected boolean isSingleScreen() {
        return false;
    }

    /** Subclasses that play from the cloud return true. */
    protected boolean isCloudPlay() {
        return false;
    }

    /**
     * Called by queryChannelCvr after each asynchronous device load.
     */
    public interface DoneCallback {
        void onFinished();
    }
}
