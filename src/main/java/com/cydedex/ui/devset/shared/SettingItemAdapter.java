/*
 * Binds device setting cells: the superclass supplies each position's item type from the mask and
 * count passed in, and bindItem turns that type into a label, an icon and an enabled state. Its
 * type numbering runs 0 to 8 and differs from AuthorityGridAdapter's; for example, live video is 0
 * here but 1 there.
 */
package com.cydedex.ui.devset.shared;

import android.content.Context;

import com.cydedex.R;
import com.cydedex.ui.devset.DeviceSettingItemView;
import com.cydedex.ui.setting.adapter.DeviceSettingAdapter;

public class SettingItemAdapter extends DeviceSettingAdapter {

    public SettingItemAdapter(Context context, int availableMask, int itemCount) {
        super(context, availableMask,itemCount);
    }

    /**
     * 255 marks padding cells, which bindItem blanks with an empty label and icon 0.
     */
    @Override
    protected int getEmptyType() {
        return 255;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    /**
     * Nine real types, 0 through 8, each with its own case in bindItem.
     */
    @Override
    protected int getItemTypeCount() {
        return 9;
    }

    @Override
    public void bindItem(int position, DeviceSettingItemView itemView) {
        int type = getItemType(position);
        // Turn display and enabled state are reset before the switch, so nothing from an earlier
        // bind of the same view carries over. Only answer, lighting, temperature, humidity and
        // bluetooth turn enabled back on.
        itemView.setShowTurn(false);
        itemView.setEnabled(false);
        switch (type) {
            case 0:
                itemView.setNameText(R.string.txt_setting_item_livevideo);
                itemView.setIconDrawable(R.drawable.devset_camera);
                break;
            case 2:
                itemView.setNameText(R.string.txt_setting_item_playback);
                itemView.setIconDrawable(R.drawable.devset_playback);
                break;
            case 4:
                itemView.setNameText(R.string.txt_setting_item_answer);
                itemView.setIconDrawable(R.drawable.devset_answer);
                itemView.setEnabled(true);
                break;
            case 5:
                itemView.setNameText(R.string.txt_setting_item_light_ctrl);
                itemView.setIconDrawable(R.drawable.devset_lighting);
                itemView.setEnabled(true);
                break;
            case 1:
                itemView.setNameText(R.string.txt_setting_item_rotation);
                itemView.setIconDrawable(R.drawable.devset_rotation);
                break;
            case 3:
                itemView.setNameText(R.string.txt_setting_item_video_download);
                itemView.setIconDrawable(R.drawable.devset_video_download);
                break;
            case 6:
                itemView.setNameText(R.string.txt_setting_item_temper);
                itemView.setIconDrawable(R.drawable.devset_temper);
                itemView.setEnabled(true);
                break;
            case 7:
                itemView.setNameText(R.string.txt_setting_item_humidity);
                itemView.setIconDrawable(R.drawable.devset_humidity);
                itemView.setEnabled(true);
                break;
            case 8:
                itemView.setNameText(R.string.txt_setting_item_bluetooth);
                itemView.setIconDrawable(R.drawable.devset_bluetooth);
                itemView.setEnabled(true);
                break;
            case 255:
                itemView.setNameText("");
                itemView.setIconDrawable(0);
                break;
            // Any other type leaves the view's previous label and icon in place.
            default:
                break;
        }
    }
}
