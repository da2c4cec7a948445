/*
 * Turns a list of devices into list rows: setItems drops the items the user may not see and sorts
 * the rest, and getViewType picks a layout from each item's channel count. bindView then fills the
 * row with the name, the sharing source, one snapshot or a grid of snapshots, and an offline or
 * turned-off status. Each clickable image carries its device and channel index as view tags, and
 * itemClickHandler reads them back to call the registered ItemClickListener.
 */
package com.cydedex.ui.room;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cydedex.R;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.session.ContactDao;
import com.cydedex.session.ImageCache;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.widget.GridImgView;
import com.cydedex.ui.adapter.BaseItemAdapter;
import com.cydedex.ui.adapter.ViewHolder;

import java.util.Collections;
import java.util.List;

public class RoomDeviceAdapter extends BaseItemAdapter<DeviceItem> {
	/** 视图类型 */
	private final static int[] VIEW_TYPES = { 0, 1, 2, 3, 4 };

	private LayoutInflater inflater = null;
	private ImageCache imageManager = null;
	private ContactDao contactManager;
	private ItemClickListener itemClickListener = null;
	/**
	 * Bit 1 makes bindCameraView reattach the click handler and reset the cover. bindView sets it
	 * back to 0 after every bind, so it affects a single row at most.
	 */
	private int viewFlags = 0;
	/**
	 * 是否隐藏Hub子设备
	 */
	private boolean hideHubChildren = true;

	/**
	 * The shared ContactDao is fetched on first use, which only happens when a shared row is
	 * bound.
	 */
	private ContactDao getContactManager() {
		if (contactManager == null) {
			contactManager = ContactDao.getInstance();
		}
		return contactManager;
	}

	/**
	 * hideHubChildren decides whether setItems drops type 31 children of a hub_type 30 hub.
	 */
	public RoomDeviceAdapter(Context context, boolean hideHubChildren) {
		super(context, null);
		inflater = LayoutInflater.from(context);
		imageManager = ImageCache.getInstance();
		this.hideHubChildren = hideHubChildren;
		ensureItems();
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPES.length;
	}

	@Override
	public int getViewType(DeviceItem item) {
		if (item != null) {
			int count = item.channelCount();
			if (16 < count) {
				return 4;
			}
			if (9 < count) {
				return 3;
			}
			if (4 < count) {
				return 2;
			}
			if (1 < count) {
				return 1;
			}
		}
		return 0;
	}

	@Override
	public View createView(int viewType, DeviceItem item, ViewGroup parent) {
		Logger.logInfo("viewType = " + viewType);
		View view = null;
		switch (viewType) {
		case 0:
			view = inflater.inflate(R.layout.item_room_devlist_camera, parent, false);
			break;
		case 1:
			// Grid rows share one layout and differ only in the cell grid set on it. A 6x6 grid
			// holds 36 cells, so channels past 36 are cut off by the clamp in bindChannelItem.
			view = inflater.inflate(R.layout.item_room_devlist_channel, parent, false);
			((GridImgView) view.findViewById(R.id.gridview_snap)).setGridCount(2, 2);
			break;
		case 2:
			view = inflater.inflate(R.layout.item_room_devlist_channel, parent, false);
			((GridImgView) view.findViewById(R.id.gridview_snap)).setGridCount(3, 3);
			break;
		case 3:
			view = inflater.inflate(R.layout.item_room_devlist_channel, parent, false);
			((GridImgView) view.findViewById(R.id.gridview_snap)).setGridCount(4, 4);
			break;
		case 4:
			view = inflater.inflate(R.layout.item_room_devlist_channel, parent, false);
			((GridImgView) view.findViewById(R.id.gridview_snap)).setGridCount(6, 6);
			break;
		default:
		}
		return view;
	}

	@Override
	public void setItems(List<DeviceItem> items) {
		this.items.clear();
		if (!SystemUtils.isListEmpty(items)) {
			for (DeviceItem item : items) {
				if (item != null && !item.isGroupMember()
						&& (item.isOwned() || !item.isSharing() && !item.isCanceled() && item.hasPermission("rb"))) {
					// Hub children whose hub_type is 1 are dropped unless extend 9 is valid.
					if (!SystemUtils.isNullOrEmpty(item.hub_id) && !item.isExtendValid(9, false) && item.hub_type == 1) {
						// hub child without extend 9 is not listed
					} else {
						// This skip applies only when hideHubChildren is set.
						if (hideHubChildren && !SystemUtils.isNullOrEmpty(item.hub_id) && item.type() == 31 && item.hub_type == 30) // hidden hub child
						{
							continue;
						}
						this.items.add(item);
					}
				}
			}
			// Collections.sort uses DeviceItem's natural order, so rows follow its compareTo
			// rather than input order.
			Collections.sort(this.items);
		}
	}

	@Override
	public void bindView(final ViewHolder holder, DeviceItem item, DeviceItem previousItem) {
		final boolean changed = !SystemUtils.equalsNullSafe(item, previousItem);
		switch (holder.getViewType()) {
		case 1:
		case 2:
		case 3:
		case 4:
			bindChannelItem(holder, item, changed);
			break;
		case 0:
			bindCameraItem(holder, item, changed, viewFlags);
			break;
		}
		viewFlags = 0;
	}

	private void bindCameraItem(final ViewHolder holder, final DeviceItem item, boolean changed, int flags) {
		bindCommonInfo(holder, item);
		bindCameraView(holder, item, changed, flags);
	}

	/**
	 * Walks every grid cell. Cells below the clamped channel count get the click handler, a
	 * snapshot for that index and a status; the rest lose their click handler and status. For
	 * example, 5 channels on a 3x3 grid bind cells 0 to 4 and blank cells 5 to 8.
	 */
	private void bindChannelItem(ViewHolder holder, final DeviceItem item, boolean changed) {
		bindCommonInfo(holder, item);
		GridImgView gridView = ((GridImgView) holder.findView(R.id.gridview_snap));
		// Images are reset only when the item changed, so rebinding the same device keeps its
		// snapshots in place.
		if (changed) {
			gridView.resetImages();
		}
		int allcount = gridView.getAllCounts();
		int channelcount = item.channelCount();
		if (channelcount > allcount) {
			channelcount = allcount;
		}
		for (int i = 0; i < allcount; ++i) {
			SimpleDraweeView simDvew = gridView.getViewByIndex(i);
			TextView statusView = gridView.getStatusTextViewByIndex(i);
			// Tags are set on every cell, blank ones included, so itemClickHandler can read the
			// device and channel index from whichever view was clicked.
			simDvew.setTag(R.id.view_tag_item, item);
			simDvew.setTag(R.id.view_tag_index, i);
			if (i < channelcount) {
				simDvew.setOnClickListener(itemClickHandler);
				imageManager.displayInView(simDvew, item, i);
			} else {
				simDvew.setOnClickListener(null);
				statusView.setVisibility(View.GONE);
			}
			// Group items take their status from the sub-device at that channel. If getDevice
			// returns null, the cell's status is left as it was.
			if (i < channelcount && item.isGroup()) {
				DeviceItem subDevice = item.getDevice(i);
				if (subDevice != null) {
					if (!subDevice.isOnline()) {
						statusView.setVisibility(View.VISIBLE);
						statusView.setText(R.string.device_is_offline);
					} else if (!subDevice.isDeviceon()) {
						statusView.setVisibility(View.VISIBLE);
						statusView.setText(R.string.device_is_turnoff);
					} else {
						statusView.setVisibility(View.GONE);
					}
				}
			} else if (i < channelcount) {
				if (!item.isOnline()) {
					statusView.setVisibility(View.VISIBLE);
					statusView.setText(R.string.device_is_offline);
				} else if (!item.isDeviceon()) {
					statusView.setVisibility(View.VISIBLE);
					statusView.setText(R.string.device_is_turnoff);
				} else {
					statusView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * For shared devices, the "shared from" line first shows from_email, or owner_id when the
	 * email is empty. It is replaced by the contact's display name if the asynchronous lookup
	 * returns a contact.
	 */
	protected void bindCommonInfo(final ViewHolder holder, DeviceItem item) {
		holder.setText(R.id.tv_device_name, item.getDeviceName());
		if (item.isShared()) {
			if (!TextUtils.isEmpty(item.from_email)) {
				holder.setText(R.id.tv_from_user, context.getString(R.string.txt_home_dev_item_share_from, item.from_email));
			} else {
				holder.setText(R.id.tv_from_user, context.getString(R.string.txt_home_dev_item_share_from, item.owner_id));
			}
			getContactManager().lookupContact(item.owner_id, new ContactDao.ContactLookupCallback() {
				@Override
				public void onResult(ContactInfo contact) {
					if (contact != null) {
						holder.setText(R.id.tv_from_user, context.getString(R.string.txt_home_dev_item_share_from,
								contact.showName()));
					}
				}
			});
			holder.setVisibility(R.id.tv_from_user, View.VISIBLE);
		} else {
			// The text is cleared as well as hidden, so a reused row never shows the previous
			// device's sharer.
			holder.setText(R.id.tv_from_user, "");
			holder.setVisibility(R.id.tv_from_user, View.GONE);
		}
	}

	/**
	 * Binds the single-image row. The tags always hold channel index 0 and this device. The click
	 * handler and default cover are applied only when the item changed or flag bit 1 is set, while
	 * the snapshot for device.channel_id is requested on every bind.
	 */
	private void bindCameraView(ViewHolder holder, DeviceItem device, boolean changed, int flags) {
		SimpleDraweeView simpleView = (SimpleDraweeView) holder.findView(R.id.iv_dev_image);
		simpleView.setTag(R.id.view_tag_index, 0);
		simpleView.setTag(R.id.view_tag_item, device);
		if (changed || (flags & 1) != 0) {
			simpleView.setOnClickListener(itemClickHandler);
			simpleView.setActualImageResource(R.drawable.default_device_cover);
		}
		imageManager.displayInView(simpleView, device, device.channel_id);

		TextView statusView = (TextView) holder.findView(R.id.tv_dev_status);
		ImageView imgStatus = (ImageView) holder.findView(R.id.iv_dev_status);
		// Offline takes precedence over turned off; a device that is both shows only offline.
		if (!device.isOnline()) {
			statusView.setVisibility(View.VISIBLE);
			imgStatus.setVisibility(View.VISIBLE);
			statusView.setText(R.string.device_is_offline);
			imgStatus.setImageResource(R.drawable.play_status_offline);
		} else if (!device.isDeviceon()) {
			statusView.setVisibility(View.VISIBLE);
			imgStatus.setVisibility(View.VISIBLE);
			statusView.setText(R.string.device_is_turnoff);
			imgStatus.setImageResource(R.drawable.play_status_turnoff);
		} else {
			statusView.setVisibility(View.GONE);
			imgStatus.setVisibility(View.GONE);
		}
	}

	/**
	 * One handler is shared by every image view. It does nothing until a listener is set, and it
	 * passes the tagged index as the channel.
	 */
	final View.OnClickListener itemClickHandler = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (itemClickListener != null) {
				Integer index = (Integer) view.getTag(R.id.view_tag_index);
				final DeviceItem device = (DeviceItem) view.getTag(R.id.view_tag_item);
				itemClickListener.onItemClick(view, device, index);
			}
		}
	};

	public void setOnItemClickListener(ItemClickListener listener) {
		itemClickListener = listener;
	}

	public interface ItemClickListener {
		public void onItemClick(View view, DeviceItem item, int channel);
	}

}
