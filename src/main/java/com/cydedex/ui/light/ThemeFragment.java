/*
 * Lists eight light themes in a grid and applies one to the device held by the hosting
 * LightControlActivity. Grid position p maps to theme id p + 49, so positions 0 to 7 cover ids 49
 * to 56, and the adapter marks with an arrow the cell whose id equals the device's theme_id. A
 * click asks the activity's onColorChanged to apply the theme, using a color from themeColorOf or
 * a fixed one for position 0. The grid is redrawn when the activity reports the action done. The
 * host must be a LightControlActivity, because the click handler and every cell cast getActivity()
 * to it.
 */
package com.cydedex.ui.light;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.LightGrayImageView;

public class ThemeFragment extends BaseFragment2 implements AdapterView.OnItemClickListener
{
    private View rootView;
    private GridView gridView;
    
    private ThemeAdapter adapter;

    private void initView() {
        gridView = (GridView) rootView.findViewById(R.id.gv_themes);
        adapter = new ThemeAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
	    final LightControlActivity lightControlActivity = (LightControlActivity) getActivity();
        // Maps position to theme id; for example, position 3 gives 52, which themeColorOf maps to
        // "204,30,0".
        int themeId = position + 49;
        final String color = themeColorOf(themeId);
        // Position 0 (id 49) sends the fixed color "0,0,0" and -1 in the second slot, where other
        // positions pass their id; those positions pass the id in both slots.
        if (0 == position) {
            lightControlActivity.onColorChanged("0,0,0", -1, "1", -1, 49, 3, new LightControlActivity.OnActionDoneListener() {
                @Override
                public void onActionDone() {
                    // Redraws so getView re-reads the device's theme_id and moves the arrow.
                    adapter.notifyDataSetChanged();
                }
            });
        } else{
	        lightControlActivity.onColorChanged(color, themeId, "1", -1, themeId, 3, new LightControlActivity.OnActionDoneListener() {
		        @Override
		        public void onActionDone() {
			        adapter.notifyDataSetChanged();
		        }
	        });
        }
    }

	@Override
	protected void loadData(Bundle savedInstanceState) {
		
	}

	@Override
	protected void bindViews() {
		
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		rootView = inflater.inflate(R.layout.fragment_theme, container, false);
	    initView();
		return rootView;
	}

    /**
     * Each cell is built from its position alone; getItem and getItemId both return the position.
     */
    private class ThemeAdapter extends BaseAdapter {
	    class ThemeViewHolder {
		    LightGrayImageView imageView;
		    TextView nameView;
		    ImageView arrowView;
	    }

        @Override
        public int getCount() {
            // This fixed count matches the eight cases in getView and the ids 49 to 56.
            return 8;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
	        ThemeViewHolder viewHolder;
            // Recycled cells reuse the holder stored as the view tag, so each case sets the
            // arrow's visibility both ways to clear a previous cell's state.
            if (convertView == null) {
                // Inflated without a parent; the holder keeps the three child views so recycled
                // cells skip the findViewById lookups.
                convertView = View.inflate(getContext(), R.layout.item_light_color_theme, null);
	            viewHolder = new ThemeViewHolder();
	            viewHolder.imageView = (LightGrayImageView) convertView.findViewById(R.id.lgiv);
	            viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
	            viewHolder.arrowView = (ImageView) convertView.findViewById(R.id.iv_arrow);
	            convertView.setTag(viewHolder);
            } else {
	            viewHolder = (ThemeViewHolder) convertView.getTag();
            }

	        // Read for each cell, so the arrow follows the activity's current device.
	        final DeviceItem lampItem = ((LightControlActivity) getActivity()).getDevice();
            switch (position) {
            case 0:
                viewHolder.imageView.setImageResource(R.drawable.light_breathing);
                viewHolder.nameView.setText(R.string.light_breathing);
                Logger.logInfo("mColor=lampItem.breathe_switch="+lampItem.breathe_switch);
	            // Each case shows the arrow only when theme_id equals that position plus 49.
	            if (lampItem.theme_id == 49){
	            	viewHolder.arrowView.setVisibility(View.VISIBLE);
	            } else {
		            viewHolder.arrowView.setVisibility(View.GONE);
	            }
                break;
            case 1:
                viewHolder.imageView.setImageResource(R.drawable.light_candle);
                viewHolder.nameView.setText(R.string.light_candle);
	            if (lampItem.theme_id == 50) {
		            viewHolder.arrowView.setVisibility(View.VISIBLE);
	            } else {
		            viewHolder.arrowView.setVisibility(View.GONE);
	            }
                break;
            case 2:
                viewHolder.imageView.setImageResource(R.drawable.light_rose);
                viewHolder.nameView.setText(R.string.light_rose);
                if (lampItem.theme_id == 51) {
	                viewHolder.arrowView.setVisibility(View.VISIBLE);
                } else {
	                viewHolder.arrowView.setVisibility(View.GONE);
                }
                break;
            case 3:
                viewHolder.imageView.setImageResource(R.drawable.light_orange);
                viewHolder.nameView.setText(R.string.light_orange);
                if (lampItem.theme_id == 52) {
	                viewHolder.arrowView.setVisibility(View.VISIBLE);
                } else {
	                viewHolder.arrowView.setVisibility(View.GONE);
                }
                break;
            case 4:
                viewHolder.imageView.setImageResource(R.drawable.light_lemon);
                viewHolder.nameView.setText(R.string.light_lemon);
                if (lampItem.theme_id == 53) {
	                viewHolder.arrowView.setVisibility(View.VISIBLE);
                } else {
	                viewHolder.arrowView.setVisibility(View.GONE);
                }
                break;
            case 5:
                viewHolder.imageView.setImageResource(R.drawable.light_leaf);
                viewHolder.nameView.setText(R.string.light_leaf);
                if (lampItem.theme_id == 54) {
	                viewHolder.arrowView.setVisibility(View.VISIBLE);
                } else {
	                viewHolder.arrowView.setVisibility(View.GONE);
                }
                break;
            case 6:
                viewHolder.imageView.setImageResource(R.drawable.light_renegade);
                viewHolder.nameView.setText(R.string.light_renegade);
                if (lampItem.theme_id == 55) {
	                viewHolder.arrowView.setVisibility(View.VISIBLE);
                } else {
	                viewHolder.arrowView.setVisibility(View.GONE);
                }
                break;
            case 7:
                viewHolder.imageView.setImageResource(R.drawable.light_xxxlavender);
                viewHolder.nameView.setText(R.string.light_lavender);
                if (lampItem.theme_id == 56) {
	                viewHolder.arrowView.setVisibility(View.VISIBLE);
                } else {
	                viewHolder.arrowView.setVisibility(View.GONE);
                }
                break;
            default:
                break;
            }

            return convertView;
        }
    }

	/**
	 * Ids not listed, including 49 and 50, fall back to "255,50,0", so position 1 (id 50) sends
	 * that default color.
	 */
	public static String themeColorOf(int theme_id) {
		String themeColor = "255,50,0";
		switch (theme_id) {
		case 51:
			themeColor = "255,0,7";
			break;
		case 52:
			themeColor = "204,30,0";
			break;
		case 53:
			themeColor = "255,120,0";
			break;
		case 54:
			themeColor = "138,255,0";
			break;
		case 55:
			themeColor = "88,0,255";
			break;
		case 56:
			themeColor = "200,0,100";
			break;

		default:
			break;
		}
		return themeColor;
	}
}
