/*
 * Shows the result screen when an add attempt fails. It picks a Wi-Fi failure panel or a
 * nothing-found panel from statusInfo.errorCode and changes the wording for accessory flows.
 * Cancel finishes the host activity; retry either goes back a step or opens the add menu again.
 */
package com.cydedex.ui.devadd;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.util.Logger;

@SuppressLint("ValidFragment")
public class AddDeviceFailedFragment extends AddDeviceBaseFragment
{
	protected View failedContent, emptyContent;

	protected TextView cancelButton, retryButton;

	/**
	 * Packs the status under "status_info", the key AddDeviceBaseFragment.onCreate reads back.
	 */
	public static AddDeviceFailedFragment newInstance( AddDeviceBaseFragment.StatusInfo status )
	{
		Logger.logInfoWithCaller();
		AddDeviceFailedFragment fragment = new AddDeviceFailedFragment();

		Bundle args = new Bundle();
		args.putSerializable( "status_info", status );
		fragment.setArguments( args );

		return fragment;
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
	}

	@Override
	protected View onCreateContentView( LayoutInflater inflater, ViewGroup container )
	{
		View view = inflater.inflate( R.layout.devadd_fragment_failed, null );
		return view;
	}

	@Override
	protected void initViews()
	{
		// Wireless and smart-kit types get their own titles. Every other addType, accessory and
		// invalid included, gets the accessory title.
		if (statusInfo.isWireless())
		{
			setTitle(R.string.title_adddev_add_wireless);
		}
		else if(statusInfo.isSmartKit())
		{
			setTitle(R.string.title_adddev_add_smart_kit);
		}
		else
		{
			setTitle(R.string.title_adddev_add_accessory);
		}

		failedContent = findViewById( R.id.ll_failed_content );
		emptyContent = findViewById( R.id.ll_empty_content );

		cancelButton = (TextView) findViewById( R.id.btn_cancel );
		retryButton = (TextView) findViewById( R.id.btn_retry );

		cancelButton.setOnClickListener( buttonClickListener );
		retryButton.setOnClickListener( buttonClickListener );
	}

	@Override
	protected void initData( Bundle savedInstanceState )
	{
		// Only ERR_WIFI_FAIL shows the failure panel. ERR_NULL, ERR_DEV_EMPTY and ERR_ACC_EMPTY
		// all show the empty panel.
		if (statusInfo.errorCode == StatusInfo.ERR_WIFI_FAIL)
		{
			failedContent.setVisibility( View.VISIBLE );
			emptyContent.setVisibility( View.GONE );
		}
		else
		{
			failedContent.setVisibility( View.GONE );
			emptyContent.setVisibility( View.VISIBLE );
		}

		if (statusInfo.isAccessory())
		{
			TextView tip1 = (TextView) emptyContent.findViewById( R.id.tv_empty_tip_1 );
			TextView tip2 = (TextView) emptyContent.findViewById( R.id.tv_empty_tip_2 );
			tip2.setVisibility( View.INVISIBLE );

			// ERR_DEV_EMPTY turns the screen into a one-button notice: cancel is hidden and retry
			// is relabelled OK, but a tap is still handled as retry in buttonClickListener.
			if (statusInfo.errorCode == StatusInfo.ERR_ACC_EMPTY)
			{
				tip1.setText( R.string.txt_adddev_failed_no_accessory );
			}
			else if (statusInfo.errorCode == StatusInfo.ERR_DEV_EMPTY)
			{
				tip1.setText( R.string.txt_adddev_failed_no_avail_dev );
				cancelButton.setVisibility( View.GONE );
				retryButton.setText( R.string.ok );
			}
		}
	}

	/**
	 * Created with the fragment, so it already exists when initViews attaches it to both buttons.
	 */
	final View.OnClickListener buttonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick( View v )
		{
			switch (v.getId())
			{
			case R.id.btn_cancel:
				finishActivity();
				break;

			case R.id.btn_retry:
				// Accessory flows started from device settings go back to the previous fragment.
				// All others get a fresh add menu stacked on top.
				if (statusInfo.isAccessory() && statusInfo.isOperationFromDevSet)
				{
					goBack();
				}
				else
				{
					showFragment( new AddDeviceFragment(), true );
				}
				break;
			}
		}
	};
}
