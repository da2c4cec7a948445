/*
 * Shows a device's preset points in a list, each row with a switch, a device icon and a preview
 * image, and opens PresetEditFragment to add or edit one. loadPresets fetches the list through
 * DeviceApi.getHubPresets into the presets field that PresetAdapter reads. Event 210 reloads the
 * list and event 211 removes one entry locally. Editing goes straight to the editor when the
 * device passes isExtendValid(5, true); otherwise it waits until DeviceSearcher finds the device,
 * and shows a dialog if it does not. Toggling a row's switch calls DeviceApi.setPreset and, on
 * success, writes the new state into that PresetItem.
 */
package com.cydedex.ui.devset.preset;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.PresetItem;
import com.cydedex.http.ApiUrls;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DeviceSearcher;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.support.widget.LoadingSwitch;

import java.util.List;

/**
 * 预置点设置页面
 */
@SuppressLint("ValidFragment")
public class PivotPresetFragment extends BaseFragment2
{
	private DeviceItem deviceItem;
	private ListView presetList;
	private ImageView addButton;

	public static PivotPresetFragment newInstance(DeviceItem deviceItem)
	{
		PivotPresetFragment pivotPresetFragment = new PivotPresetFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("device_item", deviceItem);
		pivotPresetFragment.setArguments(bundle);
		return pivotPresetFragment;
	}

	/**
	 * Shared by loadPresets, onMessage and PresetAdapter. It stays null until the first non-empty
	 * load, which the adapter reports as zero rows.
	 */
	private List<PresetItem> presets;
	private PresetAdapter adapter;

	private void loadPresets()
	{
		// The dialog is kept in a field so the callback can dismiss it; verifyLanThenEdit reuses
		// the same field.
		loadingDialog = DialogHelper.createDefaultLoadingDialog(context);
		DeviceApi.getHubPresets(deviceItem, new HttpCallbacks.ListResultCallback<PresetItem>()
		{
			@Override
			public void onResult(int result, List<PresetItem> list)
			{
				// The callback may arrive after onDestroyView has nulled the list and adapter, so
				// it stops here.
				if (!isViewAlive()) return;

				if (loadingDialog != null) loadingDialog.dismiss();

				if (ResponseUtils.isSuccess(result))
				{
					// A null or empty result shows the empty view and leaves presets as it was. A
					// failed request changes neither view.
					if (list != null && list.size() > 0)
					{
						presetList.setVisibility(View.VISIBLE);
						emptyContainer.setVisibility(View.GONE);
						// The fetched list replaces the field outright, so the adapter reads the
						// new items on notify.
						presets = list;
						adapter.notifyDataSetChanged();
					} else
					{
						presetList.setVisibility(View.GONE);
						emptyContainer.setVisibility(View.VISIBLE);
					}
				} else
				{
					AppUtils.showShortToast(ResponseUtils.getErrorMessage(result));
				}
			}

		});
	}

	private Dialog loadingDialog;
	private DeviceSearcher pivotRequest;

	/**
	 * 验证摄像机和手机网络是否连接在同一局域网
	 */
	private void verifyLanThenEdit(final boolean isAdd, final PresetItem preset)
	{
		loadingDialog = DialogHelper.createDefaultLoadingDialog(context);
		pivotRequest = new DeviceSearcher();
		pivotRequest.checkDeviceExists(deviceItem.physical_id, new DeviceSearcher.StatusListener()
		{

			@Override
			public void onExistResult(int result, boolean isExist)
			{
				if (!isViewAlive()) return;

				if (loadingDialog != null) loadingDialog.dismiss();

				// The editor opens only when the search both succeeds and reports the device
				// found. Any failure or absence shows the not-in-LAN dialog instead.
				if (ResponseUtils.isSuccess(result) && isExist)
				{
					// 设备处于局域网条件下
					pushFragment(PresetEditFragment.newInstance(deviceItem, isAdd, preset));

				} else
				{
					// 设备未处于局域网环境，请确保连接wifi，并且设备和手机处于同一局域网，然后重新添加
					DialogHelper.createResourceDialogSimple(context, R.string.dlg_devset_povit_preset_not_inlan, R.string.ok,
							null);
				}
			}
		});
	}

	/**
	 * Shared by the footer add button and every row container. Rows carry their PresetItem as the
	 * view tag, while the add button passes null with isAdd true.
	 */
	private View.OnClickListener itemClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.iv_footer_add:
				// 支持扩展能力的设备直接编辑，否则先校验局域网
				if (deviceItem.isExtendValid(5, true))
				{
					// 新增预置点
					pushFragment(PresetEditFragment.newInstance(deviceItem, true, null));
				} else
				{
					verifyLanThenEdit(true, null);
				}
				break;

			case R.id.item_container:
				// 修改预置点
				PresetItem preset = (PresetItem) v.getTag();
				// Uses the same capability check as adding.
				if (deviceItem.isExtendValid(5, true))
				{
					pushFragment(PresetEditFragment.newInstance(deviceItem, false, preset));
				} else
				{
					verifyLanThenEdit(false, preset);
				}
				break;
			}
		}
	};

	@Override
	protected void initData(Bundle savedInstanceState)
	{
		setTitle(R.string.title_devset_preset);
		loadPresets();
	}

	private View emptyContainer;
	private ImageView emptyImage;

	@Override
	protected void initViews()
	{
		presetList = (ListView) findView(R.id.preset_list);
		addButton = (ImageView) findView(R.id.iv_footer_add);
		emptyContainer = findView(R.id.container_preset_empty);
		emptyImage = (ImageView) findView(R.id.empty_image);
		addButton.setOnClickListener(itemClickListener);
		adapter = new PresetAdapter();
		presetList.setAdapter(adapter);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) emptyImage.getLayoutParams();
		// The height is 29/40 of the screen width; for example, a width of 1080 gives 31320 / 40 =
		// 783.
		layoutParams.height = DisplayUtils.getScreenWidth(getContext()) * 29 / 40;
		emptyImage.setLayoutParams(layoutParams);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		deviceItem = (DeviceItem) serializeFromArguments("device_item");
	}

	@Override
	public void onDestroyView()
	{
		// Cleared together with the view; the async callbacks check isViewAlive before using them.
		presetList = null;
		adapter = null;
		super.onDestroyView();
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container)
	{
		return inflater.inflate(R.layout.fragment_set_pivot_preset, null);
	}

	@Override
	protected void onMessage(EventMessage msg)
	{
		super.onMessage(msg);
		switch (msg.what)
		{
		// Event 210 triggers a full reload from the server.
		case 210:
			loadPresets();
			break;
		case 211:
			// The local list is updated even when the view is gone, so it is current for the next
			// view. List.remove(Object) matches by equals, so obj must equal the stored
			// PresetItem.
			presets.remove(msg.obj);
			if (!isViewAlive()) break;
			if (null != presets && presets.size() > 0)
			{
				presetList.setVisibility(View.VISIBLE);
				emptyContainer.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
			} else
			{
				presetList.setVisibility(View.GONE);
				emptyContainer.setVisibility(View.VISIBLE);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected boolean hasTitleBar()
	{
		return true;
	}

	/** 预置点列表 */
	private class PresetAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			// Reports zero rows while presets is null or empty, so the adapter can be attached
			// before the first load completes.
			return SystemUtils.isListEmpty(presets) ? 0 : presets.size();
		}

		@Override
		public PresetItem getItem(int position)
		{
			return SystemUtils.isListEmpty(presets) ? null : presets.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			PresetViewHolder holder = null;
			// A new row is inflated and its child views are looked up once. The holder then rides
			// on the row's tag and is reused when the ListView recycles the row.
			if (convertView == null)
			{
				convertView = LayoutInflater.from(context).inflate(R.layout.item_pivot_preset_item, null);
				holder = new PresetViewHolder();
				holder.itemContainer = convertView.findViewById(R.id.item_container);
				holder.titleText = (TextView) convertView.findViewById(R.id.tv_item_title);
				holder.deviceNameText = (TextView) convertView.findViewById(R.id.tv_device_name);
				holder.deviceIcon = (SimpleDraweeView) convertView.findViewById(R.id.iv_device_icon);
				holder.viewImage = (SimpleDraweeView) convertView.findViewById(R.id.iv_view_image);
				holder.presetSwitch = (LoadingSwitch) convertView.findViewById(R.id.ls_preset_switch);
				convertView.setTag(holder);
			} else
			{
				holder = (PresetViewHolder) convertView.getTag();
			}
			bind(holder, getItem(position));
			return convertView;
		}

		public void bind(PresetViewHolder holder, final PresetItem preset)
		{
			holder.titleText.setText(preset.preset_name);
			holder.deviceNameText.setText(preset.device_name);
			// The switch's tag gives the listener its item, so the listener acts on whichever
			// preset the recycled row currently shows.
			holder.presetSwitch.setTag(preset);
			holder.presetSwitch.setState(preset.isPreseton() ? 1 : 0);
			holder.presetSwitch.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener()
			{
				@Override
				public void onCheckedChanged(View v, final int state)
				{
					final PresetItem presetItem = (PresetItem) v.getTag();
					final LoadingSwitch loadingSwitch = (LoadingSwitch) v;
					// Loading is shown while the request runs and cleared before the view check,
					// so the switch stops loading even if the screen is closing.
					loadingSwitch.setLoading(true);
					DeviceApi.setPreset(deviceItem, presetItem.preset_name, state, new HttpCallbacks.ResultCallback()
					{
						@Override
						public void onResult(int result)
						{
							loadingSwitch.setLoading(false);
							if (!isViewAlive()) return;
							if (ResponseUtils.isSuccess(result))
							{
								// Only a success updates preset_on, so the next bind draws the
								// confirmed state. On failure the model keeps its old value.
								presetItem.preset_on = state;
							} else
								AppUtils.showShortToast(ResponseUtils.getErrorMessage(result));
						}
					});
				}
			});
			// itemClickListener reads this tag to know which preset to edit.
			holder.itemContainer.setTag(preset);
			holder.itemContainer.setOnClickListener(itemClickListener);
			// Each image is first reset to a bundled drawable and then loaded from a URL built by
			// UrlUtils.buildUrlWithToken, so a recycled row does not keep the previous item's
			// picture while loading.
			holder.deviceIcon.setActualImageResource(R.drawable.dev_icon_access);
			ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(ApiUrls.getIconUrlById(preset.device_type)),
					holder.deviceIcon);
			holder.viewImage.setActualImageResource(R.drawable.default_bg);
			ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(preset.pic_url), holder.viewImage);
		}
	}

	/**
	 * Holds one row's child views so getView does not look them up again on reuse.
	 */
	private class PresetViewHolder
	{
		public View itemContainer = null;
		public TextView titleText = null;
		public TextView deviceNameText = null;
		public SimpleDraweeView deviceIcon = null;
		public SimpleDraweeView viewImage = null;
		public LoadingSwitch presetSwitch = null;
	}

}
