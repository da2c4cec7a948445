/*
 * Shows a four-page intro pager, three picture-and-text pages followed by a light-mode page, with
 * a row of dots beneath it that marks the current page. onCreate inflates the layout before
 * initFragments looks up the pager and dot container. The pager reports page changes back to this
 * activity, whose onPageSelected recolours the dots. When no network is available, a toast is
 * shown but the pager still works.
 */
package com.cydedex.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cydedex.R;
import com.cydedex.adapter.IntroPagerAdapter;
import com.cydedex.fragment.IntroFragment;
import com.cydedex.fragment.LightModeFragment;
import com.cydedex.support.util.NetworkUtils;
import com.cydedex.support.util.ToastUtils;

public class IntroduceActivity extends BaseActivity implements OnPageChangeListener {

	private Fragment[] fragments;
	private ViewPager viewPager;
	private IntroPagerAdapter pagerAdapter;
	private LinearLayout dotContainer;
	private ImageView[] dots;
	private ImageView dot;
     
	/**
	 * Must run after setContentView, since it finds views by id. It builds the pages, attaches the
	 * adapter and listener, then builds the dots, so dots[i] stands for fragments[i].
	 */
	private void initFragments(){
		Fragment light = new LightModeFragment();
		
        Fragment fragment1 = new IntroFragment();
        ((IntroFragment)fragment1).setContent(R.drawable.intro_1, R.string.intro_title_modify_position, R.string.intro_tip_modify_position);
        
        Fragment fragment2 = new IntroFragment();
        ((IntroFragment)fragment2).setContent(R.drawable.intro_2, R.string.intro_title_drag, R.string.intro_tip_drag);

        Fragment fragment3 = new IntroFragment();
        ((IntroFragment)fragment3).setContent(R.drawable.intro_3, R.string.intro_title_auto_record, R.string.intro_tip_auto_record);
        
        fragments = new Fragment[]{fragment1, fragment2, fragment3, light};
        
        viewPager = (ViewPager) findViewById(R.id.view_pager);
		pagerAdapter = new IntroPagerAdapter(getSupportFragmentManager(), fragments);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);
 		initDots();
	}
    
	/**
	 * Creates one dot per page, so four pages give four dots. The first starts selected because
	 * the pager opens on page 0.
	 */
	private void initDots(){
		dots = new ImageView[fragments.length];
		dotContainer = (LinearLayout) findViewById(R.id.dot_container);
		for(int i=0;i<fragments.length;i++){
			dot = new ImageView(this);
			// These are raw pixel values, not dp: each dot is 10 by 10 px with a 5 px gap on each
			// side.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				10, 10);
			params.setMargins(5, 0, 5, 0);
			dot.setLayoutParams(params);
			dots[i] = dot;
			if(i == 0){
				dots[i].setBackgroundResource(R.drawable.intro_dot);
			}else{
				dots[i].setBackgroundResource(R.drawable.intro_unselected_dot);
			}
			dotContainer.addView(dots[i]);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.introduce);
		initFragments();
		if(!NetworkUtils.isNetworkAvailable(this)){
			ToastUtils.show(this, R.string.networkerror);
		}
	}

    
	@Override
    public void onPageScrollStateChanged(int position) {
    }

    
	@Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    
	/**
	 * Afterwards the dot at position uses the selected drawable and every other dot the unselected
	 * one. For example, position 2 marks dot 2 and clears dots 0, 1 and 3.
	 */
	@Override
    public void onPageSelected(int position) {
		for(int i=0;i<dots.length;i++){
			dots[position].setBackgroundResource(R.drawable.intro_dot);
			if(position != i){
				dots[i].setBackgroundResource(R.drawable.intro_unselected_dot);
			}
		}
    }
}
