/*
 * Shows the images of one alarm in a looping pager, with a row of dot indicators, a time line and
 * a description line. onCreate reads the alarm from the arguments and registers a listener with
 * AlarmManager. initViews then binds the views, loads the device asynchronously for the
 * description, builds the dots, attaches the adapter and starts a handler loop that moves one page
 * every 1300 ms. The host activity must be AlarmDetailImageActivity, since its background style is
 * cast for and read throughout: BLACK gives a full-height black pager with the text and dots
 * hidden, and WHITE gives a wrap-height pager with both shown. onDetach clears pending loop
 * messages.
 */
package com.cydedex.ui.event.detail.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cydedex.R;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.session.AlarmManager;
import com.cydedex.session.DeviceManager;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.TimeUtils;
import com.cydedex.support.widget.GestureImageView;
import com.cydedex.support.widget.LoopViewPager;
import com.cydedex.support.widget.LoopWrapHeightViewPager;
import com.cydedex.ui.event.AlarmRouter;

import java.util.ArrayList;
import java.util.List;

public class AlarmImageFragment extends BaseFragment2 implements View.OnClickListener {
    private View rootView;
    private View describeContainer;
    private LoopWrapHeightViewPager viewPager;
    private ImagePagerAdapter pagerAdapter;
    private LinearLayout indicatorContainer;
    /**
     * One dot per image, in page order. It is created in initViews, so nothing may call
     * updateIndicatorSelection before that.
     */
    private List<View> indicatorViews;
    private TextView alarmTimeView;
    private TextView alarmDescView;
    private AlarmItem alarmItem;
    private DeviceManager deviceManager;

    /**
     * The alarm is stored under "extra_alarm_item" and read back by onCreate with the same key.
     */
    public static AlarmImageFragment newInstance(AlarmItem alarm) {
        AlarmImageFragment fragment = new AlarmImageFragment();
        Bundle args = new Bundle();
        args.putSerializable("extra_alarm_item", alarm);
        fragment.setArguments(args);
        return fragment;
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        public void onPageSelected(int position) {

        }

        /**
         * Dots resync only when the scroll state changes, and they read the pager's current item
         * rather than the position argument.
         */
        public void onPageScrollStateChanged(int state) {
            updateIndicatorSelection(viewPager.getCurrentItem());
        }
    }

    private String formatAlarmTime() {
        StringBuilder builder = new StringBuilder();
        // create_time is formatted twice, as "MMM dd, yyyy" and then as 12-hour "hh:mm:ss a" with
        // the AM/PM marker, joined by two spaces.
        builder.append(TimeUtils.formatGmtValue("MMM dd, yyyy", alarmItem.create_time));
        builder.append("  ");
        builder.append(TimeUtils.formatGmtValue("hh:mm:ss a", alarmItem.create_time));

        return builder.toString();
    }

    private Handler autoLoopHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 0 is the only one used. Every tick reposts itself, even when it does not
            // advance, so only removeMessages stops the chain.
            if (msg.what == 0) {
                // The page advances only while the pager's loop flag is on, no image is being
                // touched, an activity is attached and its style is WHITE. In BLACK mode the chain
                // keeps ticking but stays on the same page.
                if (viewPager.getAutoLoopFlag() && pagerAdapter.autoLoopAllowed && getActivity() != null && ((AlarmDetailImageActivity)getActivity()).getBackgroundStyle() == AlarmDetailImageActivity.BackgroundStyle.WHITE) {

                    // The index wraps with modulo. With 3 images and item 2 shown, (2 + 1) % 3 = 0
                    // returns to the first page.
                    int index = (viewPager.getCurrentItem() + 1) % alarmItem.imageCount();
                    updateIndicatorSelection(index);
                    // Passing false jumps without a smooth-scroll animation.
                    viewPager.setCurrentItem(index, false);
                    ((AlarmDetailImageActivity)getActivity()).setImageIndex(index);
                }
                sendEmptyMessageDelayed(0, 1300);
            }
        }
    };

    private void buildIndicators() {
        // With zero or one image no dots are built and the list stays empty.
        if (alarmItem.imageCount() > 1) {
            indicatorViews.clear();
            indicatorContainer.removeAllViews();
            for (int i = 0; i < alarmItem.imageCount(); i++) {
                ImageView indicator = new ImageView(getContext());
                indicator.setImageResource(R.drawable.indicator);
                int l = 0;
                int r = 0;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The first dot has x1 on the left and x2 on the right, the last dot the reverse,
                // and the middle dots x2 on both sides. With exactly 2 images, i = 1 takes the
                // last-dot branch.
                if (i == 0) {
                    l = getResources().getDimensionPixelSize(R.dimen.x1);
                    r = getResources().getDimensionPixelSize(R.dimen.x2);
                }
                else if (i == alarmItem.imageCount() - 1) {
                    l = getResources().getDimensionPixelSize(R.dimen.x2);
                    r = getResources().getDimensionPixelSize(R.dimen.x1);
                }
                else {
                    l = getResources().getDimensionPixelSize(R.dimen.x2);
                    r = l;
                }
                params.setMargins(l, 0, r, 0);
                params.gravity = Gravity.CENTER;
                indicator.setLayoutParams(params);
                indicatorContainer.addView(indicator, i);
                indicatorViews.add(indicator);
            }
            updateIndicatorSelection(viewPager.getCurrentItem());
        }
    }

    /**
     * Leaves exactly one indicator enabled, the one at index. An index with no indicator built,
     * as with a single image, enables none.
     */
    private void updateIndicatorSelection(int index) {
        for (int i = 0; i < indicatorViews.size(); i++) {
            if (i != index) {
                indicatorViews.get(i).setEnabled(false);
            }
        }
        if (index < indicatorViews.size()) {
            indicatorViews.get(index).setEnabled(true);
        }
    }

    @Override
    protected void initViews() {
        viewPager = (LoopWrapHeightViewPager)rootView.findViewById(R.id.image_view_pager);
        describeContainer = rootView.findViewById(R.id.layout_describe_container);
        indicatorContainer = (LinearLayout)rootView.findViewById(R.id.loop_indicator_container);
        alarmTimeView = (TextView)rootView.findViewById(R.id.tv_alarm_time);
        alarmDescView = (TextView)rootView.findViewById(R.id.tv_alarm_desc);
        View noContent = rootView.findViewById(R.id.no_content);

        // the pager adapter may not have created the device manager yet
        if (deviceManager == null) {
            deviceManager = DeviceManager.getInstance();
        }
        // If getInstance returns null, the description text is never set.
        if (deviceManager != null) {
            deviceManager.getDeviceAsync(alarmItem.from_id, new DeviceManager.DeviceItemCallback() {
                @Override
                public void onDeviceLoaded(DeviceItem deviceItem) {
                    // The text is the alarm's description for the loaded device, then " - ", then
                    // the device name.
                    alarmDescView.setText(alarmItem.getDescribe(deviceItem) + " - " + alarmItem.getDeviceName(deviceItem));
                }
            });
        }
        alarmTimeView.setText(formatAlarmTime());

        // The no-content view shows only when the alarm has no images.
        if (alarmItem.imageCount() <= 0) {
            noContent.setVisibility(View.VISIBLE);
        }
        else {
            noContent.setVisibility(View.GONE);
        }

        viewPager.addOnPageChangeListener(new PageChangeListener());
        // Pressing an item toggles the status bar and re-applies the layout, the same as a click
        // on the image.
        viewPager.setOnItemSelListener(new LoopViewPager.OnItemDownListener() {
            @Override
            public void onItemDownChanged() {
                ((AlarmDetailImageActivity)getActivity()).updateStatusBar();
                updateLayoutForMode();
            }
        });
        // The list must exist before buildIndicators fills it and before any scroll callback reads
        // it.
        indicatorViews = new ArrayList<View>();
        buildIndicators();
        pagerAdapter = new ImagePagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        // updateLayoutForMode calls notifyDataSetChanged on pagerAdapter, so it must run after the
        // adapter is created here.
        updateLayoutForMode();
        startAutoLoop();

        ((AlarmDetailImageActivity)getActivity()).setImageIndex(0);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    /**
     * The activity's current style decides the layout. notifyDataSetChanged together with
     * POSITION_NONE rebuilds every page, so instantiateItem reapplies the per-style image sizing.
     */
    public void updateLayoutForMode() {
        if (((AlarmDetailImageActivity)getActivity()).getBackgroundStyle() == AlarmDetailImageActivity.BackgroundStyle.BLACK) {
            describeContainer.setVisibility(View.GONE);
            indicatorContainer.setVisibility(View.GONE);

            viewPager.setBackgroundColor(getResources().getColor(R.color.black));
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)viewPager.getLayoutParams();
            lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            viewPager.setLayoutParams(lp);
            pagerAdapter.notifyDataSetChanged();
        }
        else {
            describeContainer.setVisibility(View.VISIBLE);
            viewPager.setBackgroundColor(getResources().getColor(R.color.white));
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)viewPager.getLayoutParams();
            lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            viewPager.setLayoutParams(lp);
            pagerAdapter.notifyDataSetChanged();
            // Video alarms hide the dots even in WHITE mode.
            indicatorContainer.setVisibility(alarmItem.isVideo() ? View.GONE : View.VISIBLE);
        }
    }

    private class ImagePagerAdapter extends PagerAdapter {
        /**
         * This single flag is shared by all pages: the touch listeners write it and the loop
         * handler reads it.
         */
        public boolean autoLoopAllowed = true;

        @Override
        public int getCount() {
            return alarmItem.imageCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        // pages are always recreated on notifyDataSetChanged
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (alarmItem.imageCount() < position) {
                return null;
            }
            String url = alarmItem.getUrl(1, position);
            View v = LayoutInflater.from(getContext()).inflate(R.layout.alarm_multi_pagers, null);
            ImageView videoPlay = (ImageView)v.findViewById(R.id.iv_video_play);
            // The play button shows only for video alarms, and its clicks go to the fragment's
            // onClick.
            videoPlay.setVisibility(alarmItem.isVideo() ? View.VISIBLE : View.GONE);
            videoPlay.setOnClickListener(AlarmImageFragment.this);
            final GestureImageView itemImage = (GestureImageView)v.findViewById(R.id.gesture_image_veiw);
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // In BLACK mode the image is sized at once to full height with no horizontal stretch.
            // In WHITE mode the size waits for the device lookup.
            if (((AlarmDetailImageActivity)getActivity()).getBackgroundStyle() == AlarmDetailImageActivity.BackgroundStyle.BLACK) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)itemImage.getLayoutParams();
                lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                itemImage.setStretchBmpInHorizontal(false);
                itemImage.setLayoutParams(lp);
            }
            else {
                if (deviceManager == null) {
                    deviceManager = DeviceManager.getInstance();
                }
                // Until this callback runs, the image keeps the size from the inflated layout.
                // params is applied only inside the callback.
                deviceManager.getDeviceAsync(alarmItem.from_id, new DeviceManager.DeviceItemCallback() {
                    @Override
                    public void onDeviceLoaded(DeviceItem deviceItem) {
                        if (deviceItem != null && deviceItem.isNarrowScreenDevice()) {
                            // The multiplication comes before the integer division. If
                            // getHeightFor16By9 returns 1920, the height is 1920 * 9 / 16 = 1080.
                            params.height = DisplayUtils.getHeightFor16By9(context) * 9 / 16;
                            itemImage.setStretchBmpInHorizontal(true);
                        }
                        else {
                            params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                            itemImage.setStretchBmpInHorizontal(false);
                        }
                        itemImage.setLayoutParams(params);
                    }
                });
            }

            itemImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((AlarmDetailImageActivity)getActivity()).updateStatusBar();
                    updateLayoutForMode();
                }
            });

            // pause the auto loop while the image is being touched
            itemImage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            autoLoopAllowed = false;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            autoLoopAllowed = false;
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        // A cancel is treated like an up, so the loop resumes when the pager takes
                        // over the gesture.
                        case MotionEvent.ACTION_UP:
                            autoLoopAllowed = true;
                            break;
                    }
                    // Returning false leaves the event unconsumed, so the click listener and the
                    // view's own gesture handling still receive it.
                    return false;
                }
            });
            imageLoader.loadImage(1, url, new AlarmManager.OnImageLoadListener() {

                @Override
                public void onImageLoaded(int code, Bitmap bitmap) {
                    // The starting scale is reset before the result check, so it happens even when
                    // loading fails.
                    itemImage.setStartingScale(-1.0f);
                    // Only a successful, non-null and unrecycled bitmap is shown. Otherwise the
                    // page keeps what the layout displays.
                    if (ResponseUtils.isSuccess(code) && bitmap != null && !bitmap.isRecycled()) {
                        itemImage.setImageBitmap(bitmap);
                    }
                }
            });

            // The pager matches pages through isViewFromObject, which compares against this
            // returned view.
            container.addView(v, 0);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }
    }

    private void playVideo() {
        // Without a video URL the play request does nothing.
        if (alarmItem.video_url != null) {
            Context context = getContext();
            AlarmRouter.openAlarmPlay(context, alarmItem);
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // rootView is read by initViews, so this inflation must happen before it.
        rootView = inflater.inflate(R.layout.fragment_alarm_detail_image, null);
        return rootView;
    }

    private AlarmManager imageLoader;
    /**
     * Updates are ignored here. Registration in onCreate is paired with removal in onDestroy.
     */
    private AlarmManager.OnAlarmUpdatedListener imageListener = new AlarmManager.OnAlarmUpdatedListener() {
        @Override
        public void onAlarmUpdated(int err_code, List<String> resp, AlarmItem new_item) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every other method dereferences alarmItem, so it must be set here before any view work.
        alarmItem = (AlarmItem)serializeFromArguments("extra_alarm_item");
        imageLoader = AlarmManager.getInstance();
        if (imageLoader != null) {
            imageLoader.addListener(imageListener);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        if (imageLoader != null) {
            imageLoader.removeListener(imageListener);
        }
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Removing pending ticks ends the self-reposting loop. Otherwise it would keep touching
        // the pager after detach.
        autoLoopHandler.removeMessages(0);
    }

    @Override
    public void onClick(View v) {
        // Playback needs both the play-button id and a video alarm.
        if (v.getId() == R.id.iv_video_play && alarmItem.isVideo()) {
            playVideo();
        }
    }

    private void startAutoLoop() {
        // The loop runs only with more than one image, which also keeps the modulo in the handler
        // from dividing by zero.
        if (alarmItem.imageCount() > 1) {
            // The pager is reset to the first page before the loop starts.
            viewPager.setCurrentItem(0);
            // Clearing queued ticks first prevents two chains. A second call would otherwise
            // advance twice every 1300 ms.
            autoLoopHandler.removeMessages(0);
            autoLoopHandler.sendEmptyMessageDelayed(0, 1300);
        }
    }
}
