/*
 * Lets the user pick one of twelve sticker drawables from a grid and position it in a DragView,
 * then returns the choice to the caller. Tapping a grid cell records its index, redraws the grid
 * to move the selected highlight and shows that drawable in the DragView's image. The done button
 * reports the index and the centre point of the first movable layout in the DragView as result
 * extras. The close button finishes without setting a result.
 */
package com.cydedex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.cydedex.R;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.ui.media.view.DragView;
import com.cydedex.ui.media.view.MoveLayout;

/**
 * 添加贴纸页面
 * 
 */
public class AddStickerActivity extends Activity implements View.OnClickListener {
	private GridView gridView;
	private ImageView doneButton;
	private ImageView closeButton;
	private DragView dragView;
	// 图片数组
	public static int[] stickerResIds = { R.drawable.stickers_1, R.drawable.stickers_2, R.drawable.stickers_3,
			R.drawable.stickers_4, R.drawable.stickers_5, R.drawable.stickers_6, R.drawable.stickers_7,
			R.drawable.stickers_8, R.drawable.stickers_9, R.drawable.stickers_10, R.drawable.stickers_11,
			R.drawable.stickers_12, };

	// 选中条目
	private int selectedPosition = -1;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_done:
			// -1 means nothing has been chosen yet, so done is ignored until a sticker is tapped.
			if (selectedPosition != -1) {
				if (dragView != null) {
					// Only the first movable layout in the DragView is read; its centre comes from
					// its current left, top and size.
					MoveLayout mMoveLayout = (MoveLayout) dragView.getmMoveLayoutList().get(0);
					int centerX = mMoveLayout.getLeft() + mMoveLayout.getWidth() / 2;
					int centerY = mMoveLayout.getTop() + mMoveLayout.getHeight() / 2;

					Intent intent = new Intent();
					intent.putExtra("external_sticker_pos", selectedPosition);
					// These two extras carry the centre x and y, not a width and height.
					intent.putExtra("external_sticker_w", centerX);
					intent.putExtra("external_sticker_h", centerY);

					setResult(RESULT_OK, intent);
					finish();
				}
			}

			break;
		case R.id.iv_close:
			// Finishing without setResult hands the caller RESULT_CANCELED.
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before any content is set, so it comes ahead of
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_sticker);
		closeButton = (ImageView) findViewById(R.id.iv_close);
		doneButton = (ImageView) findViewById(R.id.iv_done);
		dragView = (DragView) findViewById(R.id.dragview);

		doneButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		gridView = (GridView) findViewById(R.id.gvStickers);
		gridView.setAdapter(new StickerAdapter(this));

		int screenWidth = DisplayUtils.getScreenWidth(this);
		int boxHeight = DisplayUtils.dpToPx(this, 260);

		int exposureWidht = 300; // 图标的宽度
		int exposureHeight = 250;// 图标的高度
		// Centres a 300 by 250 pixel box horizontally and within the 260 dp box height; on a 1080
		// px wide screen left is 390 and right is 690.
		int left = screenWidth / 2 - exposureWidht / 2;
		int top = boxHeight / 2 - exposureHeight / 2;
		int r = left + exposureWidht;
		int b = top + exposureHeight;
		dragView.addImageView(R.layout.my_self_view, left, top, r, b, false, false, 0);
	}

	// 贴纸适配器
	private class StickerAdapter extends BaseAdapter {
		private Context context;

		public StickerAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {

			return stickerResIds.length;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			com.cydedex.ui.AddStickerActivity.StickerAdapter.ViewHolder holder;
			if (convertView == null) {
				LayoutInflater mInflater = LayoutInflater.from(context);
				convertView = mInflater.inflate(R.layout.item_stickers, parent, false);
				holder = new ViewHolder();
				holder.imageView = (ImageView) convertView.findViewById(R.id.iv_item_stickers);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.imageView.setImageResource(stickerResIds[position]);

			// The listener is set on each bind because it captures this row's position, and a
			// recycled view would otherwise keep a listener for an old position.
			holder.imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					selectedPosition = position;
					// Refreshing the whole grid lets every visible cell recompute its selected
					// state from selectedPosition.
					StickerAdapter.this.notifyDataSetChanged();
					dragView.getImageView().setImageResource(stickerResIds[position]);

				}
			});
			// Both branches set the state because a recycled view may still carry the highlight
			// from another position.
			if (selectedPosition == position) {
				holder.imageView.setSelected(true);
			} else {
				holder.imageView.setSelected(false);
			}
			return convertView;
		}

		@Override
		public Object getItem(int position) {

			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			ImageView imageView;
		}
	}
}
