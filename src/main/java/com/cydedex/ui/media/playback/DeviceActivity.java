/*
 * Base activity for device playback screens. It works out which DeviceItem to show before
 * super.onCreate runs: first from saved state, then from a discovery item in the intent, then from
 * the "device_item" extra. It saves that device back under the same key, so a recreated activity
 * shows the same device. It holds one current fragment, swapped by switchFragment, and asks it
 * whether back presses and logout should be handled when it is a BasePlayFragment. When the
 * session is lost, showForceOfflineDialog leads either to a relogin attempt or to exitToLogin,
 * which stops the app service and opens the login screen.
 */
package com.cydedex.ui.media.playback;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.PublicDeviceItem;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.ActivityConfig;
import com.cydedex.library.activity.BaseActivity;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.ui.login.StartActivity;
import com.cydedex.ui.media.doorbell.CallingController;

import org.json.JSONObject;

public abstract class DeviceActivity extends BaseActivity {
	
	/**
	 * Set in onCreate before super.onCreate runs, so setup done by the base class during creation
	 * can already read it.
	 */
	protected DeviceItem device = null;
	/**
	 * The fragment last handed to switchFragment; null until the first switch.
	 */
	protected Fragment fragment = null;
	
	public void setActionBarShown(boolean shown) {
		if (shown) {
			getSupportActionBar().show();
		}
		else {
			getSupportActionBar().hide();
		}
	}

	/**
	 * 全屏
	 */
	public void setFullScreen(boolean enable) {

		if(enable) {
			CallingController controller = CallingController.getInstance();
			// With call state 1 or 2 the window goes full screen and the action bar is left as it
			// is. Any other state shows the action bar and clears full screen.
			if (controller.getCallState() == 1 ||
					controller.getCallState() == 2) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			else {
				getSupportActionBar().show();
				// setFlags only changes the bits in the mask, here FLAG_FULLSCREEN alone, so this
				// call clears the full-screen flag and leaves all other window flags unchanged.
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}

		}
		else {
			getSupportActionBar().hide();
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	protected void requestLogout() {
		LoginManager.reLogin(new LoginManager.LoginResultListener() {
			@Override
			public void onLoginResult(int result, JSONObject jsonData) {
				// A successful relogin keeps the user on this screen. Only a failed relogin goes
				// back to the login screen.
				if (!ResponseUtils.isSuccess(result))
					exitToLogin();
			}
		});
	}

	@Override
	protected void getBundleExtras(Bundle bundle) {
		super.getBundleExtras(bundle);
	}
	
	@Override
	public void onBackPressed() {
		// The activity handles back only when no play fragment is showing or the play fragment's
		// handleBack returns false.
		boolean passUp = true;
		final Fragment fragment = getFragment();
		if (fragment != null && (fragment instanceof BasePlayFragment)) {
			final BasePlayFragment playFragment = (BasePlayFragment)fragment;
			passUp = !playFragment.handleBack();
		}
		
		if (passUp) 
			super.onBackPressed();
	}
	
	public <T extends Fragment> T getFragment() {
		if (fragment != null)
			return (T)fragment;
		return null;
	}
	
	@Override
	protected ActivityConfig.TransitionMode getOverridePendingTransitionMode() {
		return ActivityConfig.TransitionMode.FADE;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the window is kept awake from the first frame.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		// Saved state comes first, so a recreated activity keeps the device it had rather than
		// re-reading the launching intent.
		if (savedInstanceState != null && savedInstanceState.containsKey("device_item")) {
        	device = (DeviceItem) savedInstanceState.getSerializable("device_item");
        }
		else {
			final Intent intent = getIntent();
			if (intent != null && intent.hasExtra("discovery_item")) {
				final PublicDeviceItem item = (PublicDeviceItem)intent.getSerializableExtra("discovery_item");
				// A discovery item has no full device record, so a fresh DeviceItem is built from
				// its physical id, with 0 as the second argument, and given the item's name, time
				// zone and image.
				this.device = DeviceItem.newInstance(item.physical_id, 0);
				device.device_name = item.device_name;
				device.time_zone = item.time_zone;
				device.image_url = item.getImageUrl();
			}
			else {
				device = (DeviceItem) getSerializeFromExtra("device_item");
			}
		}
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("device_item", device);
	}

	public boolean isActionBarShown() {
		return getSupportActionBar().isShowing();
	}
	
	protected void exitToLogin() {
		// A playing fragment is told to stop saving before the service stops and the login screen
		// opens.
		if(fragment instanceof BasePlayFragment) {
			((BasePlayFragment)fragment).stopSaving();
		}
		Intent intent = new Intent(AppConfig.appServiceAction);
		// Setting the package makes the service intent explicit, so stopService reaches only this
		// app's service.
		intent.setPackage(getPackageName());
		stopService(intent);

		Intent loginIntent = new Intent(this, StartActivity.class);
		// FLAG_ACTIVITY_NEW_TASK is added to the login screen's intent before it is started.
		loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		startActivity(loginIntent);
	}

	public void showForceOfflineDialog() {
		// The token is invalidated before the dialog appears, so both buttons go on without the
		// old session.
		LoginManager.invalidateToken(this);
		DialogHelper.createResourceDialogWithButtons(this, R.string.title_dlg_force_offline,
				R.string.txt_logout, R.string.txt_login_again, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The positive button tries a relogin, which still falls back to
						// exitToLogin if it fails. Any other button leaves at once.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							requestLogout();
						} else {
							exitToLogin();
						}
					}
				});
	}

	protected String formatChannelName(String channelName, int channel) {
		StringBuilder builder = new StringBuilder();
		// The label shows channel + 1, zero-padded to two digits. For example, channel 0 with name
		// "Door" gives "CH01(Door)", channel 8 gives "CH09", and channel 9 gives "CH10".
		int number = channel + 1;
		builder.append(channel < 9 ? "CH0" : "CH");
		builder.append(String.valueOf(number));

		if (!TextUtils.isEmpty(channelName))
		{
			builder.append("(");
			builder.append(channelName);
			builder.append(")");
		}
		return builder.toString();
	}

	protected void switchFragment(Fragment fr) {
		// A null fragment or the one already shown is ignored. The field is updated right after
		// commit, so getFragment returns the new fragment even before the transaction has run.
		if (fr != null  && fragment != fr) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.fragment_content, fr);
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			transaction.commit();
			fragment = fr;
		}
	}
}
