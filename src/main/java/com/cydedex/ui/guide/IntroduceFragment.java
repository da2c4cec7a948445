/*
 * Shows one introduction page: its title, description and image, plus an "experience now" button
 * on the last page. newInstance packs the item and the last-page flag into the arguments, and
 * initViews reads them back. Pressing the button stores the app's version code in a preference,
 * opens the home screen for the build type and finishes the guide activity.
 */
package com.cydedex.ui.guide;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.AppConfig;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.data.IntroduceItem;
import com.cydedex.library.activity.BaseFragment2;
import com.cydedex.n.preference.CommonPrefs;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.smartz.HomeTabActivity;

public class IntroduceFragment extends BaseFragment2 {

    private IntroduceItem item;

    private boolean lastPage = false;

    private TextView titleView;
    private TextView descView;
    private SimpleDraweeView imageView;
    private TextView experienceButton;

    private View rootView;

    /**
     * Values are passed in the arguments Bundle rather than in fields, because the arguments are
     * kept when the fragment is recreated.
     */
    public static IntroduceFragment newInstance(IntroduceItem item, boolean lastPage) {

        IntroduceFragment fragment = new IntroduceFragment();

        Bundle args = new Bundle();
        args.putSerializable("extra_introduce_item", item);
        args.putBoolean("extra_is_last_page", lastPage);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        // initViews looks up every view through rootView, so it relies on this assignment.
        rootView = inflater.inflate(R.layout.fragment_introduce, null);
        return rootView;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
    }

    @Override
    protected void initViews() {

        // If the argument is missing, item stays null and only the button setup runs.
        item = (IntroduceItem)serializeFromArguments("extra_introduce_item");
        lastPage = booleanFromArguments("extra_is_last_page", false);

        imageView = rootView.findViewById(R.id.image);

        titleView = rootView.findViewById(R.id.tv_title);
        descView = rootView.findViewById(R.id.tv_desc);
        experienceButton = (TextView)rootView.findViewById(R.id.tv_experience_now);

        // Pages other than the last hide the button with GONE.
        experienceButton.setVisibility(lastPage ? View.VISIBLE : View.GONE);

        experienceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    // The current version code is saved under the guide key before leaving.
                    CommonPrefs.putInt("key_show_app_guide_by_version_code", CydedexApp.getVersionCode());

                    if (AppConfig.isSmartzBuild()) {
                        startActivity(new Intent(getContext(), HomeTabActivity.class));
                    } else {
                        startActivity(new Intent(getContext(), MainActivity.class));
                    }

                    // Finishing the host activity takes the guide out of the back stack behind the
                    // new screen.
                    getActivity().finish();
            }
        });

        if (item != null) {
            titleView.setText(item.title);
            descView.setText(item.desc);
            // When image_type is 0, url is a drawable resource name. Otherwise the indexed
            // drawable is shown first as a placeholder, and then the url is loaded from the
            // network with a token added.
            if (item.image_type == 0) {
                imageView.setImageResource(AppUtils.getDrawableId(item.url));
            } else {
                imageView.setImageResource(AppUtils.getDrawableId("introduce_" + item.index));
                ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(item.url), imageView);
            }
        }
    }
}
