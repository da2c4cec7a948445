/*
 * Wraps each page in a frame that holds a custom action bar row above a content container. The bar
 * has a left back control, an optional right button and a title that can open a popup menu. A set
 * of style bits is fixed through setActbarStyle before any setContentView call, and it picks the
 * frame layout and which controls appear. Every setContentView variant first builds the frame
 * through initContainerView, which calls the overridable onCreateActionBar, and then places the
 * page into the container. Bar clicks go through one shared listener to onActbarClick, which
 * dispatches to hooks that subclasses override. Title and right-button state can be copied to and
 * from a Bundle.
 */
package com.cydedex.activity;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.util.NetworkUtils;
import com.cydedex.support.util.StatusBarHelper;
import com.cydedex.support.widget.ActionBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 支持带有ActionBar的Activity，组件都由用户自依需求设置，并由Activity代为监听。
 */
public abstract class ActbarActivity extends BaseActivity {
	/**
	 * These ids are looked up inside the inflated bar and switched on in onActbarClick, so the bar
	 * layout must use the same ids.
	 */
	static final int CID_CTRL_LEFT = R.id.ctrl_left;
	static final int CID_CTRL_TITLE = R.id.ctrl_title;
	static final int CID_CTRL_RIGHT = R.id.ctrl_right;
	
	/**
	 * Bundle keys shared by saveInstanceState and resumeInstanceState; both sides must use the
	 * same key for a value to come back.
	 */
	static final String FIELD_RCTRL_VISIBILITY = "rctrl_visibility";
	static final String FIELD_TITLE_CONTENT = "title_content";
	static final String FIELD_LCTRL_ENABLED = "lctrl_enabled";
	static final String FIELD_RCTRL_ENABLED = "rctrl_enabled";
	static final String FIELD_RCTRL_RESOURCE = "rctrl_resource";
	
	/**
	 * 菜单样式：标题可点击弹出菜单
	 */
	public static final int STYLE_MENU = 8;
	/**
	 * 右按钮样式：显示右侧按钮
	 */
	public static final int STYLE_RBTN = 16;
	/**
	 * 叠加样式：使用叠加布局，并显示右侧按钮
	 */
	public static final int STYLE_OVERLAP = 1;
	/**
	 * 透明样式：标题栏透明
	 */
	public static final int STYLE_TRANS = 2;
	
	// 样式组合
	int mStyle = 0;
	// 是否已创建自定义ActionBar
	private boolean mIsCustom = false;
	// 指向整个自定义ActionBar。
	private ActionBar mActionBar = null;
	// 内容容器，页面布局添加至其中。
	private ViewGroup mRootView = null;
	// 菜单控件：PopupWindow
	PopupWindow mMenuPopup = null;
	// 菜单项
	ArrayList<ActbarMenuItem> mMenuList = null;
	// 记录R按钮资源号
	private int mRBtnResource = 0;
	
	/**
	 * Actbar初始化
	 * @param resTitle 标题文本
	 * @param resDrawable R按钮图标
	 */
	final void initActbar(int resTitle, int resDrawable) {
		// Both calls are ignored until onCreateActionBar has set mIsCustom, so initActbar only has
		// an effect after setContentView.
		setTitle(resTitle);
		setRBtnDrawable(resDrawable);
	}
	
	/**
	 * Actbar初始化
	 * @param title 标题文本
	 * @param resDrawable R按钮图标
	 */
	final void initActbar(String title, int resDrawable) {
		setTitle(title);
		setRBtnDrawable(resDrawable);
	}

	/**
	 * Actbar点击触发函数
	 * 
	 * @param v
	 *            被点击的按钮组件
	 */
	void onActbarClick(View v) {
		// Ids not listed here fall through without any action; ActbarTabActivity overrides this
		// method to handle its tab ids before delegating here.
		switch (v.getId()) {
		case CID_CTRL_LEFT:
			onBackBtnPressed(v);
			break;
		case CID_CTRL_RIGHT:
			onRBtnPressed(v);
			break;
		case CID_CTRL_TITLE:
			onMenuPressed((TextView) v);
			break;
		}
	}
	
	/**
	 * 后退按钮被按下。默认执行onBackPressed()。
	 * @param v
	 */
	protected void onBackBtnPressed(View v){
		onBackPressed();
	}
	
	/**
	 * R按钮被按下，重写该方法实现监听。
	 * @see #onActbarClick(View)
	 */
	protected void onRBtnPressed(View v) {
		
	}

    protected void onMenuPressed(TextView anchor) {
        // Pressing the title while the popup is showing acts as a toggle and closes it instead of
        // opening a second one.
        if (mMenuPopup != null && mMenuPopup.isShowing()) {
            mMenuPopup.dismiss();
        } else if (NetworkUtils.isEmpty(mMenuList)) {
            // When NetworkUtils.isEmpty judges the item list empty, no popup is built.
            return;
        } else {
            // A new layout, adapter and PopupWindow are built on every opening, and the new popup
            // replaces the previous one in mMenuPopup.
            LayoutInflater inflater = LayoutInflater.from(this);
            View layout = inflater.inflate(R.layout.popup_window_of_title, null);
            ListView listView = (ListView) layout.findViewById(R.id.list);
            listView.setBackgroundResource(R.drawable.popup_bg);
            listView.setDivider(null);
            listView.setAdapter(new MenuAdapter(this, mMenuList));

            int width;
            int statusHeight = 0;
            // 获取屏幕分辨率
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The width is half the screen for the "zh" language and 60% for every other language;
            // for example, a 1080-pixel-wide screen gives 540 pixels for Chinese and 648 pixels
            // otherwise.
            String language = Locale.getDefault().getLanguage();
            if (language.equalsIgnoreCase("zh")) {
                width = (int) (metrics.widthPixels * 0.50);
            } else if (language.contains("es")) {
                width = (int) (metrics.widthPixels * 0.60);
            } else {
                width = (int) (metrics.widthPixels * 0.6);
            }

            // With more than four items the height is fixed to a third of the screen height, so 5
            // items on a 1920-pixel screen give 640 pixels and the list scrolls inside it; with
            // four or fewer the height wraps its content.
            int menuCount = mMenuList.size();
            if (menuCount > 4) {
                statusHeight = StatusBarHelper.getScreenHeight(this) / 3;
                mMenuPopup = new PopupWindow(layout, width, statusHeight);
            } else {
                mMenuPopup = new PopupWindow(layout, width, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            // Focusable and outside-touchable are set together with a background drawable, so a
            // touch outside the popup or the back key can close it.
            mMenuPopup.setFocusable(true);
            mMenuPopup.setOutsideTouchable(true);
            mMenuPopup.setBackgroundDrawable(new BitmapDrawable());
            mMenuPopup.setOnDismissListener(new MenuDismissListener(this));
            listView.setOnItemClickListener(new MenuItemClickListener(this));
            // The popup is anchored directly under the title view, with no offset.
            mMenuPopup.showAsDropDown(anchor, 0, 0);
        }
}
	
	/**
	 * 在onStart()中创建菜单。该方法只会执行一次。
     * @param actbar 当前ActionBar对象
	 * @return 作为初始标题的菜单项序号
	 */
	protected int onCreateMenu(ActionBar actbar, List<ActbarMenuItem> menuList) {
		// The default adds no items and returns 0; onStart uses the returned index only when it
		// lies inside the list, so returning -1 keeps the current title.
		return 0;
	}
	
	/**
	 * 执行ActionBar菜单项的操作。
	 * @param item 被执行的菜单项
	 */
	protected boolean onMenuItemClick(View v, ActbarMenuItem item){
		return false;
	}

	/**
	 * 创建自定义ActionBar。
	 * 设置ActionBar样式，参考STYLE_X静态成员。
	 */
	protected View onCreateActionBar(LayoutInflater inflater, ViewGroup container) {
		// The view is not attached here because initContainerView hands it to
		// ActionBar.setCustomView.
		View root = inflater.inflate(R.layout.layout_actionbar, container, false);
		
		// STYLE_TRANS selects the transparent background drawable; without it the bar gets the
		// light solid color.
		if ((mStyle & STYLE_TRANS) != 0)
			root.setBackgroundResource(R.drawable.bg_actbar_transparent);
		else
			root.setBackgroundColor(getResources().getColor(R.color.actbar_bg_light));
		
		ImageView lView = (ImageView) root.findViewById(CID_CTRL_LEFT);
		View rView = root.findViewById(CID_CTRL_RIGHT);
		TextView cView = (TextView) root.findViewById(CID_CTRL_TITLE);
		
        // The back control is always shown and always wired to the shared listener, whatever the
        // style.
        lView.setBackgroundResource(R.drawable.selector_image_back_white);
		lView.setOnClickListener(onActbarClickListener);
		
		// 设置R按钮样式
		if ((mStyle & STYLE_RBTN) != 0 || (mStyle & STYLE_OVERLAP) != 0) {
			// The button shows for STYLE_RBTN or STYLE_OVERLAP. The same two-bit test guards the
			// right-button setters and the state saving below, so a hidden button is not changed
			// through them.
			rView.setVisibility(View.VISIBLE);
			rView.setOnClickListener(onActbarClickListener);
		} else {
			rView.setVisibility(View.GONE);
		}
		
		// 设置中部文本样式
		if ((mStyle & STYLE_MENU) != 0) {
			// In menu style the title becomes clickable and focusable, and focus lets the MARQUEE
			// ellipsis scroll text longer than 12 ems.
			cView.setMaxEms(12);
			cView.setTextSize(16);
			cView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			cView.setFocusable(true);
			cView.setFocusableInTouchMode(true);
			cView.setBackgroundResource(R.drawable.btn_darkbar);
			cView.setOnClickListener(onActbarClickListener);
		}
		
		// mIsCustom is set only here, so setTitle, setBackDrawable and the right-button setters do
		// nothing until the bar has been built.
		mIsCustom = true;
		return root;
	}
	
	/**
	 * 设置新ActionBar样式，只能在setContentView()前调用。
	 */
	public void setActbarStyle(int style){
		// The style is read while the frame and bar are built, so a change after setContentView
		// would not match the views and throws instead.
		if (mRootView != null || mActionBar != null)
			throw new RuntimeException("setActbarStyle() should be called before setContentView().");
		
		mStyle = style;
	}
	
	/**
	 * One listener is shared by every bar control, which makes onActbarClick the single place
	 * where clicks are dispatched.
	 */
	final View.OnClickListener onActbarClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onActbarClick(v);
		}
	};
	
	/**
	 * With overwrite set, the frame is always rebuilt, as the setContentView variants require.
	 * addContentView passes false and builds the frame only when it is missing. Each rebuild
	 * replaces the window content, which drops earlier page views, and calls onCreateActionBar
	 * again.
	 */
	final void initContainerView(boolean overwrite){
		if (mRootView == null || mActionBar == null || overwrite){
			// STYLE_OVERLAP picks activity_frame_2 and any other style picks activity_frame; both
			// layouts must hold an ActionBar with id actbar and a ViewGroup with id main_frame.
			superSetContentView((mStyle & STYLE_OVERLAP) != 0 ? R.layout.activity_frame_2 : R.layout.activity_frame);
			
			mActionBar = (ActionBar) superFindViewById(R.id.actbar);
			mRootView = (ViewGroup) superFindViewById(R.id.main_frame);
			
			LayoutInflater inflater = LayoutInflater.from(this);
			View actView = onCreateActionBar(inflater, mActionBar);
			mActionBar.setCustomView(actView);
		}
	}
	
	@Override
	public void setContentView(int layoutResID) {
		initContainerView(true);
		// The page layout is inflated straight into the content container, attached as its child.
		LayoutInflater.from(this).inflate(layoutResID, mRootView);
		
	}
	
	@Override
	public void setContentView(View view) {
		initContainerView(true);
		mRootView.addView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		initContainerView(true);
		mRootView.addView(view, params);
	}
	
	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {
		initContainerView(false);
		mRootView.addView(view, params);
	}
	
	/**
	 * Returns the content container, not the window's decor view.
	 */
	public View getDecorView() {
		return mRootView;
	}

	@Override
	public View findViewById(int id) {
		// Lookups search only the content container, so views inside the bar are not found here
		// and the result is null before any setContentView; use superFindViewById or getActbar to
		// reach bar views.
		return (mRootView == null)? null : mRootView.findViewById(id);
	}

	/**
	 * Reaches the normal Activity lookup over the whole window, which is needed because
	 * findViewById is narrowed to the container.
	 */
	final View superFindViewById(int id) {
		return super.findViewById(id);
	}

	final void superSetContentView(int layoutResID) {
		super.setContentView(layoutResID);
	}

	@Override
	public android.app.ActionBar getActionBar() {
		// Any call to the platform action bar throws, so callers must use getActbar.
		throw new RuntimeException("getActionBar() is refused, please call getActbar().");
	}

	@Override
	public void setTitle(int titleId) {
		if (mIsCustom)
			mActionBar.setText(CID_CTRL_TITLE, titleId);
	}

	@Override
	public void setTitle(CharSequence title) {
		if (mIsCustom)
			mActionBar.setText(CID_CTRL_TITLE, title);
	}
	
	/**
	 * 设置后退按钮资源。
	 */
	public void setBackDrawable(int res) {
		if (mIsCustom)
			mActionBar.setResource(CID_CTRL_LEFT, res);
	}

	/**
	 * 设置R按钮图标
	 */
	public void setRBtnDrawable(int res) {
		if (mIsCustom && ((mStyle & STYLE_RBTN) != 0 || (mStyle & STYLE_OVERLAP) != 0)) {
			// The resource is remembered so that saveInstanceState can store it; it is recorded
			// only when the style shows the right button.
			mRBtnResource = res;
			mActionBar.setDrawable(CID_CTRL_RIGHT, res);
		}
	}

	/**
	 * 设置R按钮有效性
	 */
	public void setRBtnEnabled(boolean visible){
		if (mIsCustom && ((mStyle & STYLE_RBTN) != 0 || (mStyle & STYLE_OVERLAP) != 0))
			mActionBar.setEnabled(CID_CTRL_RIGHT, visible);
	}

	/**
	 * 设置R按钮可见性
	 */
	public void setRBtnVisibility(int visible){
		if (mIsCustom && ((mStyle & STYLE_RBTN) != 0 || (mStyle & STYLE_OVERLAP) != 0))
			mActionBar.setVisibility(CID_CTRL_RIGHT, visible);
	}
	
	/**
	 * 取Actbar
	 */
	public ActionBar getActbar(){
		return mActionBar;
	}

	public int getActbarVisibility(){
		// mActionBar stays null until setContentView has run, so these bar accessors need the
		// frame to exist first.
		return mActionBar.getVisibility();
	}
	
	public void setActbarVisibility(int visibility){
		// The method acts only on a real change, and changing the bar's visibility also closes an
		// open menu popup.
		if (getActbarVisibility() != visibility) {
			mActionBar.setVisibility(visibility);
			
			if (mMenuPopup != null && mMenuPopup.isShowing()){
				mMenuPopup.dismiss();
			}
		}
	}
	
	public void setActbarClickable(boolean clickable){
		mActionBar.setClickable(clickable);
	}
	
	public void setTitleByMenuId(int id) {
		// Without the custom bar or STYLE_MENU nothing happens. Otherwise the title becomes the
		// title of the first item whose id matches, and an unknown id leaves the title as it is.
		if (!mIsCustom || (mStyle & STYLE_MENU) == 0)
			return;
		
		for (ActbarMenuItem item : mMenuList) {
			if (item.getId() == id) {
				mActionBar.setText(CID_CTRL_TITLE, item.getTitle());
				break;
			}
		}
	}

	@Override
	protected void onStart() {
		// The null check on mMenuList means the menu is built only on the first onStart of this
		// instance; later onStart calls reuse the list.
		if ((mStyle & STYLE_MENU) != 0 && mMenuList == null) {
			mMenuList = new ArrayList<ActbarMenuItem>();
			// 创建菜单，并以返回序号对应的菜单项作为标题
			int standbyId = onCreateMenu(mActionBar, mMenuList);
			// With three items, a return of 1 makes the second item's title the bar title, while a
			// return of 3 or -1 leaves the title unchanged.
			if (standbyId >= 0 && standbyId < mMenuList.size()){
				ActbarMenuItem item = mMenuList.get(standbyId);
				setTitle(item.getTitle());
			}
		}
		
		super.onStart();
	}

    /**
     * This is not a lifecycle override, so the subclass must call it from its own state-saving
     * code. The title text is always stored; for right-button styles the button's visibility and
     * enabled state are also stored, plus its icon when one was set (nonzero).
     */
    public void saveInstanceState(Bundle outState) {
        if (!mIsCustom || mActionBar == null ||outState == null)
            return;

        TextView centerText = (TextView) mActionBar.getView(CID_CTRL_TITLE);
        outState.putString(FIELD_TITLE_CONTENT, centerText.getText().toString());

        if ((mStyle & STYLE_RBTN) != 0 || (mStyle & STYLE_OVERLAP) != 0) {
            View rightView = mActionBar.getView(CID_CTRL_RIGHT);
            outState.putInt(FIELD_RCTRL_VISIBILITY, rightView.getVisibility());
            if (mRBtnResource != 0)
                outState.putInt(FIELD_RCTRL_RESOURCE, mRBtnResource);
            outState.putBoolean(FIELD_RCTRL_ENABLED, rightView.isEnabled());
        }
    }

    /**
     * Each value is applied only when its key is present. The icon goes through setRBtnDrawable,
     * which also restores mRBtnResource, so saving again keeps the icon.
     */
    public void resumeInstanceState(Bundle savedInstanceState) {
        if (!mIsCustom || mActionBar == null || savedInstanceState == null)
            return;

        TextView centerText = (TextView) mActionBar.getView(CID_CTRL_TITLE);
        if (savedInstanceState.containsKey(FIELD_TITLE_CONTENT)) {
            centerText.setText(savedInstanceState.getString(FIELD_TITLE_CONTENT));
        }

        if ((mStyle & STYLE_RBTN) != 0 || (mStyle & STYLE_OVERLAP) != 0) {
            View rightView = mActionBar.getView(CID_CTRL_RIGHT);
            if (savedInstanceState.containsKey(FIELD_RCTRL_ENABLED))
                rightView.setEnabled(savedInstanceState.getBoolean(FIELD_RCTRL_ENABLED));
            if (savedInstanceState.containsKey(FIELD_RCTRL_VISIBILITY))
                rightView.setVisibility(savedInstanceState.getInt(FIELD_RCTRL_VISIBILITY));
            if (savedInstanceState.containsKey(FIELD_RCTRL_RESOURCE)) {
                setRBtnDrawable(savedInstanceState.getInt(FIELD_RCTRL_RESOURCE));
            }
        }
    }

    /**
     * 菜单项
     */
    public static class ActbarMenuItem {
        /**
         * tag is a free slot for caller data. id is the key used by setTitleByMenuId, and the
         * two-argument constructor makes the item enabled.
         */
        public Object tag = null;
        public final int id;
        public String title;
        public boolean enabled;

        public ActbarMenuItem(final int id, String title) {
            this(id, title, true);
        }

        public ActbarMenuItem(final int id, String title, boolean enabled) {
            this.id = id;
            this.title = title;
            this.enabled = enabled;
        }

        public int getId(){
            return id;
        }

        public String getTitle(){
            return title;
        }
    }
}
