/*
 * Shows a row of scene-mode tiles in a RecyclerView, each with a shortened name and an icon picked
 * from the mode type and the date read at construction. The mode list comes from the caller or,
 * when the caller passes null, is built from a JSON string in user preferences, with two default
 * modes as a fallback. Tapping a tile either opens the mode list screen (type -1) or selects that
 * mode, calls LoginManager, and rebinds every tile so only one stays selected. updateModes refills
 * the same list in place, so a list passed in by the caller is changed too.
 */
package com.cydedex.ui.homedevice;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.R;
import com.cydedex.data.ModeInfo;
import com.cydedex.session.LoginManager;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.scene.SceneModeListFragment;
import com.cydedex.n.preference.UserPrefs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SceneModeAdapter extends RecyclerView.Adapter<SceneModeAdapter.ModeViewHolder> {

    private List<ModeInfo> modes;
    private Context context;
    /**
     * Public switch checked first in every tile click; when false, taps do nothing, including on
     * the type -1 tile.
     */
    public boolean clickable = true;
    /**
     * month holds Calendar's zero-based value (December is 11), hence the month + 1 tests; both
     * fields are read once in the constructor, so an adapter kept past midnight keeps the old
     * date.
     */
    private int day;
    private int month;


    public SceneModeAdapter(Context context, List<ModeInfo> modes) {
        // A non-null list is kept by reference, not copied; loadModes runs only when the list is
        // null.
        this.modes = modes;
        this.context = context;
        if (modes == null) {
            this.modes = new ArrayList<ModeInfo>();
            loadModes();
        }

        Calendar calendar = Calendar.getInstance();
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);

        Logger.logInfo("month:" + month + "   day:" + day);

    }


    /**
     * Cuts the name once its width passes 8, counting each ASCII char as 1 and any other char as
     * 2; the char that crosses the limit is dropped. For "ABCDEFGHIJ" the count reaches 9 at index
     * 8, giving "ABCDEFGH"; four 2-unit chars reach exactly 8 and a fifth makes 10, leaving four.
     * name must not be null.
     */
    private String truncateName(String name) {

        char[] srcChar = name.toCharArray();
        int num = 0;
        for (int i = 0; i < srcChar.length; i++) {
            num++;
            if (!isAscii(srcChar[i])) {
                num++;
            }
            if (num > 8) {
                name = name.substring(0, i);
                return name;
            }
        }
        return name;
    }


    private boolean isAscii(char c) {
        int k = 0x80;
        // Integer division by 0x80 is zero only for char codes 0 to 127.
        return c / k == 0 ? true : false;
    }


    /**
     * Fills modes from the JSON array stored under key_scene_mode_list, one ModeInfo per object.
     * If parsing fails partway, entries added before the failure stay and the rest are skipped; a
     * missing or empty string instead adds mode 0 (away) and mode 1 (home) with localized names.
     */
    private void loadModes() {


        String jsonStr = UserPrefs.getString("key_scene_mode_list", null);
        Logger.logInfoWithTag("damm", "---jsonStr:" + jsonStr);
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                JSONArray jsonArray = new JSONArray(jsonStr);
                for (int i = 0; i < jsonArray.length(); i++) {
                    ModeInfo modeInfo = new ModeInfo();
                    modeInfo.fromJsonObj(jsonArray.getJSONObject(i));
                    modes.add(modeInfo);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            modes.add(new ModeInfo(0, context.getResources().getString(R.string.scene_mode_away)));
            modes.add(new ModeInfo(1, context.getResources().getString(R.string.scene_mode_home)));

        }


    }

    @Override
    public void onBindViewHolder(final ModeViewHolder holder, int position) {

        // Each tile is a fifth of the screen width, so about five fit across.
        final ViewGroup.LayoutParams layoutParams = holder.modeView.getLayoutParams();
        layoutParams.width = DisplayUtils.getScreenWidth(context) / 5;

        holder.modeView.setLayoutParams(layoutParams);

        // Uses the holder's current adapter position, the same value the click handler compares
        // against.
        final ModeInfo modeInfo = modes.get(holder.getAdapterPosition());

        holder.nameView.setText(truncateName(modeInfo.mode_name));
        setModeIcon(holder.iconView, modeInfo);
        // From Dec 22 through Jan 15 the _chrismes drawables replace the icon setModeIcon chose,
        // custom types included, and the container gets the matching selector background.
        if ((month + 1) == 12 && day >= 22 || (month + 1) == 1 && day <= 15) {
            if (modeInfo.mode_type == 0) {
                holder.iconView.setImageResource(R.drawable.icon_home_scene_mode_away_chrismes);
            } else if (modeInfo.mode_type == 1) {
                holder.iconView.setImageResource(R.drawable.icon_home_scene_mode_home_chrismes);
            } else {
                holder.iconView.setImageResource(R.drawable.icon_home_scene_mode_custom_chrismes);
            }
            holder.iconContainer.setBackgroundResource(R.drawable.bg_selector_mode_chirismes);

        }
        // isSelect sets the selected state on both views, which the selector backgrounds use to
        // mark the current mode.
        if (modeInfo.isSelect) {
            holder.iconView.setSelected(true);
            holder.iconContainer.setSelected(true);
        } else {
            holder.iconView.setSelected(false);
            holder.iconContainer.setSelected(false);
        }


        holder.modeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!clickable) {
                    return;
                }
                // mode type -1 opens the scene mode list
                if (modeInfo.mode_type == -1) {
                    Intent intent = new Intent(context, StandardActivity.class);
                    intent.putExtra("extra_fragment", SceneModeListFragment.class);
                    context.startActivity(intent);
                } else {
                    // Tapping the mode that is already selected does nothing, so
                    // updateModeSchedule is not called again.
                    if (modeInfo.isSelect) {
                        return;
                    }
                    LoginManager.updateModeSchedule(modeInfo.mode_type, -1, null);



                    // Marks only the tapped position as selected and clears all others, then
                    // rebinds every tile so each shows its new state.
                    for (int i = 0; i < modes.size(); i++) {
                        ModeInfo info = modes.get(i);
                        if (i == holder.getAdapterPosition()) {
                            info.isSelect = true;
                        } else {
                            info.isSelect = false;
                        }
                        modes.set(i, info);
                    }
                    notifyDataSetChanged();


                }

            }
        });


    }

    @Override
    public ModeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final View convertView = View.inflate(context, R.layout.item_home_scene_mode2, null);

        ModeViewHolder holder = new ModeViewHolder(convertView);

        return holder;
    }

    @Override
    public int getItemCount() {
        // Reports 0 when the list is null or empty.
        if (modes != null && modes.size() > 0) {

            return modes.size();
        }
        return 0;
    }

    class ModeViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        ImageView iconView;
        View modeView;
        LinearLayout iconContainer;

        public ModeViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_mode_name);
            iconView = (ImageView) itemView.findViewById(R.id.iv_mode_icon);
            modeView = itemView.findViewById(R.id.ll_mode);
            iconContainer = (LinearLayout) itemView.findViewById(R.id.ll_iv_mode);


        }


    }

    /**
     * Types 0 and 1 get the away and home icons, the _chrismes versions inside the date window;
     * any other type gets the plain custom icon here, and onBindViewHolder swaps it during the
     * window.
     */
    private void setModeIcon(ImageView imageView, ModeInfo info) {
        switch (info.mode_type) {
            case 0:
                if ((month + 1) == 12 && day >= 22 || (month + 1) == 1 && day <= 15) {
                    imageView.setImageResource(R.drawable.icon_home_scene_mode_away_chrismes);
                } else {
                    imageView.setImageResource(R.drawable.icon_home_scene_mode_away);
                }
                break;
            case 1:
                if ((month + 1) == 12 && day >= 22 || (month + 1) == 1 && day <= 15) {
                    imageView.setImageResource(R.drawable.icon_home_scene_mode_home_chrismes);
                } else {
                    imageView.setImageResource(R.drawable.icon_home_scene_mode_home);
                }
                break;
            default:
                imageView.setImageResource(R.drawable.icon_home_scene_mode_custom);
        }

    }


    public void updateModes(List<ModeInfo> modelist) {
        if (modelist != null) {
            // Copying first keeps the data when modelist is this adapter's own list, which clear
            // would otherwise empty before addAll. A null list is ignored.
            List<ModeInfo> copy = new ArrayList<ModeInfo>(modelist);
            modes.clear();
            modes.addAll(copy);
            notifyDataSetChanged();
        }

    }
}
