/*
 * Hosts draggable, resizable MoveLayout boxes, each wrapping inflated content. addImageView and
 * addTextView fill a layout and go through addLayoutView to addMoveLayout. addMoveLayout enforces
 * a minimum size, wraps the view in a framed sub-layout, wires its close button, gives it an
 * increasing identity and hands it the single shared delete target. On each draw, onDraw passes
 * the container size and the delete-area size to every box. Any view passed in must contain
 * R.id.iv_close, since addMoveLayout sets a click listener on it.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydedex.R;

import java.util.ArrayList;
import java.util.List;

public class DragView extends RelativeLayout implements MoveLayout.MoveListener {
	private List<MoveLayout> moveLayouts;
	private ImageView imageView;
	private TextView deleteButton;
	private TextView textView;

	/**
	 * Incremented once per added box and never reused, so identities stay unique for
	 * removeMoveLayout.
	 */
	private int nextIdentity = 0;
	private Context context;

	/**
	 * Default minimum box size in pixels, used by addLayoutView.
	 */
	private int minHeight = 120;
	private int minWidth = 180;

	/**
	 * Pixel size of the shared delete target, also passed to every box on each draw.
	 */
	private int deleteWidth = 180;
	private int deleteHeight = 90;
	private boolean deleteViewAdded = false;//是否已添加删除按钮，只允许添加一个删除按钮

	/**
	 * Refreshed in onDraw, because the real size is known only after layout.
	 */
	private int viewWidth = 0;
	private int viewHeight = 0;

	public DragView(Context context){
		super(context);
		init(context, this);
	}

	public DragView(Context context, AttributeSet attrs){
		super(context, attrs);
		init(context, this);
	}

	public DragView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init(context, this);
	}

	private void setMinHeight(int minHeight){
		this.minHeight = minHeight;
	}

	private void setMinWidth(int minWidth){
		this.minWidth = minWidth;
	}

	private void init(Context context, DragView dragView){
		this.context = context;
		moveLayouts = new ArrayList<MoveLayout>();
	}

	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		this.viewWidth = getWidth();
		this.viewHeight = getHeight();
		if(moveLayouts != null){
			int count = moveLayouts.size();
			for (int i = 0; i < count; i++) {
				// Boxes added since the last draw receive these sizes only at the next draw.
				moveLayouts.get(i).setViewWidthHeight(viewWidth, viewHeight);
				moveLayouts.get(i).setDeleteWidthHeight(deleteWidth, deleteHeight);
			}
		}
	}

	public void removeMoveLayout(int identity){
		int count = moveLayouts.size();
		for (int i = 0; i < count; i++) {
			// Identities are unique, so at most one child view matches and is removed.
			if(moveLayouts.get(i).getIdentity() == identity){
				removeView(moveLayouts.get(i));
			}
		}
	}

	/**
	 * 创建一个ImageView添加到Drag上
	 * @param layoutId 子布局的id
	 * @param left
	 * @param top 距离上左右下的边距
	 * @param right
	 * @param bottom
	 * @param fixedSize 任意缩放or固定比例缩放
	 */
	public void addImageView(int layoutId, int left, int top, int right, int bottom, boolean fixedSize, boolean bSelect, int imageResource){
		LayoutInflater inflater = LayoutInflater.from(context);
		View contentView = inflater.inflate(layoutId, null);
		// The field is overwritten on each call, so getImageView returns the most recently added
		// image.
		imageView = (ImageView)contentView.findViewById(R.id.iv_pic);
		imageView.setVisibility(View.VISIBLE);
		imageView.setImageResource(imageResource);
		addLayoutView(contentView, left, top, right, bottom, fixedSize, bSelect);
	}


	/**
	 * @param view 需要添加到Drag上的子View
	 * @param left
	 * @param top 距离上左右下的边距
	 * @param right
	 * @param bottom
	 * @param fixedSize 任意缩放or固定比例缩放
	 */
	public void addLayoutView(View view, int left, int top, int right, int bottom, boolean fixedSize, boolean bSelect){
		addMoveLayout(view, left, top, right, bottom, fixedSize, bSelect, minWidth, minHeight);
	}

	public ImageView getImageView(){
		return imageView;
	}

	public List<MoveLayout> getmMoveLayoutList(){
		return moveLayouts;
	}

	public TextView getmTextView(){
		return textView;
	}

	public void addTextView(int layoutId, int left, int top, int right, int bottom, boolean fixedSize, boolean bSelect, String text){
		LayoutInflater inflater = LayoutInflater.from(context);
		View contentView = (View)inflater.inflate(layoutId, null);
		// As with images, getmTextView returns the text view from the latest call only.
		textView = (TextView)contentView.findViewById(R.id.tv_text);
		textView.setVisibility(View.VISIBLE);
		textView.setText(text);
		addLayoutView(contentView, left, top, right, bottom, fixedSize, bSelect);
	}

	/**
	 * @param view 需要添加到Drag上的子View
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 * @param fixedSize 任意缩放or固定比例缩放
	 * @param minWidth 设定最小边框值
	 * @param minHeight
	 **/
	public void addMoveLayout(View view, int left, int top, int right, int bottom, boolean fixedSize, boolean bSelect, int minWidth, int minHeight){
		final MoveLayout moveLayout = new MoveLayout(context);
		moveLayout.setClickable(true);// 设此控件为可点击
		moveLayout.setMinHeight(minHeight);
		moveLayout.setMinWidth(minWidth);
		moveLayout.setType(bSelect?1:0);
		// Widens an undersized box: left 10, right 100 and minWidth 180 give right 190, a width of
		// 180.
		if((right-left) < minWidth){
			right = minWidth + left;
		}
		if((bottom-top) < minHeight){
			bottom = minHeight + top;
		}

		// right and bottom only set the size; position comes solely from the left and top margins.
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(right-left, bottom-top);
		p.setMargins(left, top, 0, 0);
		moveLayout.setLayoutParams(p);

		LayoutInflater inflater = LayoutInflater.from(context);
		View contentView = inflater.inflate(R.layout.drag_sub_view, null);
		LinearLayout linearLayout = (LinearLayout)contentView.findViewById(R.id.add_your_view_here);
		// -1 is MATCH_PARENT, so the content fills the framed container.
		linearLayout.addView(view, new LinearLayout.LayoutParams(-1, -1));

		// bSelect both sets the box type to 1 and gives the frame the highlighted background.
		if (bSelect) {
			LinearLayout changeBgLay = (LinearLayout)contentView.findViewById(R.id.change_bg);
			changeBgLay.setBackgroundResource(R.drawable.corners_bg2);
		}
		//子View上的关闭按钮点击后移除该布局
		View imageView = view.findViewById(R.id.iv_close);

		OnClickListener onClickListener = new OnClickListener(){
			@Override
			public void onClick(View view) {
				// The final moveLayout is captured, so the close button removes the box with this
				// identity.
				removeMoveLayout(moveLayout.getIdentity());
			}
		};

		imageView.setOnClickListener(onClickListener);
		moveLayout.addView(contentView);

		moveLayout.setFixedSize(fixedSize);
		moveLayout.setOnDeleteMoveLayout(this); //针对删除布局
		// Post-increment: the first box gets identity 0 and the next 1.
		moveLayout.setIdentity(nextIdentity++); //设置ID

		// The delete target is created once, on the first add, invisible and pinned top-right;
		// every later box gets the same reference.
		if(!deleteViewAdded){
			deleteButton = new TextView(context);
			deleteButton.setText("delete");
			deleteButton.setBackgroundColor(Color.argb(99, 187, 0, 0));
			RelativeLayout.LayoutParams pDel = new RelativeLayout.LayoutParams(deleteWidth, deleteHeight);
			pDel.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			pDel.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			deleteButton.setLayoutParams(pDel);
			deleteButton.setGravity(Gravity.CENTER);
			deleteButton.setVisibility(View.INVISIBLE);
			addView(deleteButton);
			deleteViewAdded = true;
		}
		moveLayout.setDeleteView(deleteButton);
		// The delete target is added before any box, so boxes added later are drawn above it.
		addView(moveLayout);
		moveLayouts.add(moveLayout);
	}
}
