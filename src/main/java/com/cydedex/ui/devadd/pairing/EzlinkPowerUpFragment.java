/*
 * Shows a two-page swipeable guide to powering up the device, and from the second page moves on to
 * Wi-Fi setup. initViews connects the pager to a private adapter and to a page listener. The
 * listener keeps the two indicator dots and the next button in step with the selected page.
 * Tapping next first checks for a Wi-Fi connection. It then opens either the device-count screen
 * or the Wi-Fi configuration screen, chosen by a boolean resource.
 */
package com.cydedex.ui.devadd.pairing;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cydedex.R;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.ui.devadd.AddDeviceBaseFragment;

import java.util.LinkedList;

/**
 * Description: 设备通电指示图说明
 *
 */
public class EzlinkPowerUpFragment extends AddDeviceBaseFragment implements View.OnClickListener
{
    /**
     * Holds the two guide pages that PowerUpAdapter builds.
     */
    private ViewPager viewPager;
    private TextView nextText;
    /**
     * Dots for page 0 and page 1; after each page change exactly one of them is selected.
     */
    private ImageView indicator1;
    private ImageView indicator2;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(R.layout.devadd_ezlink_fragment_power_up, null);
    }

    @Override
    protected void initViews()
    {
        setTitle(R.string.title_ezlink);

        viewPager = (ViewPager) findView(R.id.view_pager);

        nextText = (TextView) findView(R.id.tv_next);
        indicator1 = (ImageView) findView(R.id.indicator_1);
        indicator2 = (ImageView) findView(R.id.indicator_2);

        // Sets the dots for page 0, where the pager starts, before any page change is reported.
        indicator1.setSelected(true);
        indicator2.setSelected(false);

        nextText = (TextView) findView(R.id.tv_next);
        nextText.setOnClickListener(this);

        viewPager.setAdapter(new PowerUpAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int position)
            {
                // Only positions 0 and 1 exist because getCount returns 2. The next button is
                // hidden on the first page and shown on the second, so the user has to swipe to
                // the last page to go on.
                if (0 == position)
                {
                    nextText.setVisibility(View.GONE);

                    indicator1.setSelected(true);
                    indicator2.setSelected(false);
                }
                else if (1 == position)
                {
                    nextText.setVisibility(View.VISIBLE);

                    indicator1.setSelected(false);
                    indicator2.setSelected(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });

        setTitle(R.string.title_ezlink);
    }

    @Override
    protected void initData(Bundle savedInstanceState)
    {

    }

    @Override
    public void onClick(View v)
    {
        // Wi-Fi is required because the later screens read the phone's current Wi-Fi network.
        if (R.id.tv_next == v.getId())
        {
            if (SystemUtils.isWifiNetwork(context))
            {
                StatusInfo statusInfo = new StatusInfo(3);

                // When the QR code is to carry the user id, the user first picks how many cameras
                // to add. Otherwise the configuration screen gets a fixed device count of 1.
                if (AppUtils.getBooleanRes(R.bool.qr_code_contains_userid))
                {
                    showFragment(IpcCountFragment.newInstance(statusInfo), true);
                }
                else
                {
                    showFragment(WifiConfigFragment.newInstance(statusInfo, 1), true);
                }
            }
            else
            {
                // Without Wi-Fi the user only sees a dialog and stays on this page.
                DialogHelper.createResourceDialogDefault(context,
                        R.string.dlg_txt_connect_to_wireless_network,
                        R.string.ok);
            }
        }
    }

    /**
     * Keeps the views that destroyItem releases in recycledViews, so instantiateItem can reuse
     * them instead of inflating new ones.
     */
    private class PowerUpAdapter extends PagerAdapter
    {
        private final LinkedList<View> recycledViews;

        public PowerUpAdapter()
        {
            recycledViews = new LinkedList<View>();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            View view;
            ViewHolder holder;
            // With no view to reuse, inflates a page and stores its child views in a ViewHolder
            // set as a tag, so a reused view needs no new lookups.
            if (0 == recycledViews.size())
            {
                holder = new ViewHolder();

                view = View.inflate(context, R.layout.item_zslink_power_up, null);
                holder.icon = (ImageView) view.findViewById(R.id.iv);
                holder.blinkIcon = (ImageView) view.findViewById(R.id.iv_blink);
                holder.tipsText = (TextView) view.findViewById(R.id.tv_tips);

                view.setTag(R.id.view_tag_item, holder);
            }
            else
            {
                // A reused view may have shown either page, so every field below is set again for
                // the new position, including the blink icon's visibility.
                view = recycledViews.removeFirst();
                holder = (ViewHolder) view.getTag(R.id.view_tag_item);
            }

            if (0 == position)
            {
                holder.icon.setImageResource(R.drawable.icon_ezlink_power_up_1);
                holder.tipsText.setText(R.string.tips_ezlink_power_up_1);

                holder.blinkIcon.setVisibility(View.GONE);
            }
            else if (1 == position)
            {
                holder.icon.setImageResource(R.drawable.icon_ezlink_power_up_2);
                holder.tipsText.setText(R.string.tips_ezlink_power_up_2);

                holder.blinkIcon.setVisibility(View.VISIBLE);

                // The blink icon's drawable must be an AnimationDrawable for this cast; starting
                // it runs the frame animation on the second page.
                AnimationDrawable drawable = (AnimationDrawable) holder.blinkIcon.getDrawable();
                drawable.start();
            }

            // The view itself serves as the page key, which isViewFromObject relies on.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            View view = (View) object;

            recycledViews.add(view);
            container.removeView(view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

        @Override
        public int getCount()
        {
            // Must match the position checks in instantiateItem and onPageSelected, which handle
            // only 0 and 1.
            return 2;
        }

        private class ViewHolder
        {
            public ImageView icon;
            public ImageView blinkIcon;
            public TextView tipsText;
        }
    }
}
