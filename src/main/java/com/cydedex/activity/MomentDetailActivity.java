/*
 * Shows one moment with its comments. onCreate takes the Moment from the "moment" extra, finishing
 * at once if it is absent, and decides whether the edit button appears. It then builds the views,
 * binds the moment and starts loading comments through MomentManager. The moment's own layout is
 * inflated as a header of the XListView, so the author, text, images and comment rows scroll
 * together. Taps on the avatar or name open the author's profile, and releasing a touch on the
 * list hides the soft keyboard.
 */
package com.cydedex.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.adapter.CommentAdapter;
import com.cydedex.adapter.MomentImageAdapter;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.Moment;
import com.cydedex.engine.ImageLoader;
import com.cydedex.engine.MomentManager;
import com.cydedex.manager.AccountManager;
import com.cydedex.store.ContactManager;
import com.cydedex.support.util.DataListener;
import com.cydedex.support.util.NetworkUtils;
import com.cydedex.support.widget.pulltorefresh.XListView;
import com.cydedex.support.widget.pulltorefresh.XListView.IXListViewListener;

/**
 * 圈子详情
 * 
 */
public class MomentDetailActivity extends ActbarActivity implements View.OnClickListener, View.OnTouchListener {
    private InputMethodManager inputMethodManager;
    private ViewGroup commentInputContainer;
    
    Moment moment = null;
    private ContactInfo contact = null;
    MomentManager commentManager = null;
    
    View imageContainer;
    ImageView imageView;
    private GridView imageGrid;
    private ImageView avatarView;
    private TextView nameView;
    private TextView contentView;
    private TextView timeView;
    private ImageButton editButton;
    
    XListView commentList;

    EditText commentInput;
    TextView sendButton;

    String draftText = null;
    /**
     * Read by initViews, so onCreate must set it before calling initViews. It stays false unless
     * the caller asks for editing on a moment owned by the current user.
     */
    private boolean canEdit = false;
    
    DataListener dataListener = new MomentDataListener(this);
    
    MomentImageAdapter imageAdapter;
    CommentAdapter commentAdapter;
    
    private void initViews() {
    	inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	
        commentList = (XListView)findViewById(R.id.comment_list);
        
        // Inflated without a parent and added as a header before bindMoment sets the adapter;
        // ListView requires headers to be added before setAdapter on older platform versions.
        View header = LayoutInflater.from(this).inflate(R.layout.moment_item, null);
        avatarView = (ImageView)header.findViewById(R.id.avatar_view);
        imageView = (ImageView)header.findViewById(R.id.large_view);
        nameView = (TextView)header.findViewById(R.id.name_view);
        contentView = (TextView)header.findViewById(R.id.content_view);
        timeView = (TextView)header.findViewById(R.id.time_view);
        editButton = (ImageButton)header.findViewById(R.id.menu_button);
        imageContainer = header.findViewById(R.id.image_container);
        imageGrid = (GridView)imageContainer.findViewById(R.id.image_grid);
        commentList.addHeaderView(header);
        commentList.setPullLoadEnable(true);
        // refreshListener and itemClickListener are field initializers, so they already exist when
        // initViews runs even though they are declared further down.
        commentList.setXListViewListener(refreshListener);
        commentList.setOnItemClickListener(itemClickListener);
        
        imageView.setOnClickListener(new MomentImageClickListener(this));
        // INVISIBLE rather than GONE keeps the button's space in the header layout.
        if (!canEdit) {
        	editButton.setVisibility(View.INVISIBLE);
        }else{
        	editButton.setVisibility(View.VISIBLE);
        	editButton.setOnClickListener(new MomentEditClickListener(this));
        }
       
        commentInputContainer = (ViewGroup)findViewById(R.id.comment_input_container);
        commentInput = (EditText)commentInputContainer.findViewById(R.id.comment_input);
        sendButton = (TextView)commentInputContainer.findViewById(R.id.send_button);
        sendButton.setOnClickListener(sendClickListener);
        commentInput.addTextChangedListener(new CommentTextWatcher(this));
        
        nameView.setOnClickListener(this);
        avatarView.setOnClickListener(this);
        commentList.setOnTouchListener(this);
	}
    
    private ContactInfo getContact() {
        // Looked up once and cached; a null result is looked up again on the next call.
        if (moment != null && contact == null) {
        	contact = ContactManager.getInstance().getContact(moment.userId);
        }
        return contact;
    }

    final void bindMoment(Moment moment) {
        // Binding null or the instance already shown does nothing, so repeated calls with the same
        // object leave the views untouched.
        if (moment != null && this.moment != moment) {
        	this.moment = moment;
        	
        	 if (getContact() != null) {
                 nameView.setText(getContact().getDisplayName());
                 // The system account is recognised by a display name equal to the text_system
                 // string and gets a local icon instead of a loaded avatar.
                 if (getContact().getDisplayName().equals(CydedexApp.getResString(R.string.text_system))) {
                	 avatarView.setImageResource(R.drawable.icon_system);
                 }else{
                	 ImageLoader.displayImage(getContact().avatar, 3, avatarView);
                 }
             }
             
             timeView.setText(moment.getTimeText(this));
             
             if(!TextUtils.isEmpty(this.moment.content)){
            	 contentView.setVisibility(View.VISIBLE);
            	 // Newlines become <br/> so that Html.fromHtml keeps them as line breaks, and
            	 // toString() drops markup while decoding entities: "a\nb &amp; c" displays as "a"
            	 // and "b & c" on two lines.
            	 String content = Html.fromHtml(moment.content.replace("\n", "<br/>")).toString();
                 contentView.setText(content);
             }else{
            	 contentView.setVisibility(View.GONE);
             }
             
             if (!NetworkUtils.isEmpty(moment.images)) {
            	 imageView.setVisibility(View.VISIBLE);
            	 // Only the first image goes to the large view, through a listener that receives
            	 // the loaded result.
            	 ImageLoader.loadImage(moment.images.get(0), 3, new MomentImageLoadListener(this));
             }else{
            	 imageView.setVisibility(View.GONE);
             }
             
             //大图列表
             if (imageAdapter == null) {
				// Created once, with the gridImages of the first moment bound, and reused on later
				// binds.
				imageAdapter = new MomentImageAdapter(this, moment.gridImages);
			}
			imageGrid.setAdapter(imageAdapter);
			
			if (!NetworkUtils.isEmpty(moment.gridImages)) {
				imageContainer.setVisibility(View.VISIBLE);
			}else{
				imageContainer.setVisibility(View.GONE);
			}
        	
             //评论列表
             commentAdapter = new CommentAdapter(this, moment.comments);
             // A new CommentAdapter is built from moment.comments on every bind, and the list
             // footer is hidden afterwards.
             commentList.setAdapter(commentAdapter);
             commentList.hideFoot();
		}
    }

    final void loadComments(){
    	// Needs a non-null moment; onCreate ensures this by finishing before reaching here when
    	// the extra is missing.
    	commentManager.loadComments(moment.id, new CommentsLoadListener(this));
    }

    View.OnClickListener sendClickListener = new SendCommentClickListener(this);

    IXListViewListener refreshListener = new CommentRefreshListener(this);
    
    AdapterView.OnItemClickListener itemClickListener = new CommentItemClickListener(this);
    
	@Override
	public void onClick(View v) {
		switch(v.getId()){
        case R.id.avatar_view:
        case R.id.name_view:
            Intent intent = new Intent(this, FriendProfileActivity.class);
            // Passes the cached contact, which is null if getContact never found one.
            intent.putExtra("friend_request_profiles", contact);
            startActivity(intent);
            break;
        }
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moment_detail);
        setTitle(R.string.text_moments);
        commentManager = MomentManager.getInstance();
        Moment data = (Moment)getIntent().getSerializableExtra("moment");
        if (data == null) {
        	finish();
        	return;
        }
       
        if(getIntent().hasExtra("can_edit")){
        	String userId = AccountManager.getUserId();
        	// can_edit is honoured only when the moment belongs to the signed-in user; otherwise
        	// canEdit stays false whatever the extra says.
        	if(data.userId.equals(userId)){
        		canEdit = getIntent().getBooleanExtra("can_edit", false);
        	}
        }
        
        initViews();
        bindMoment(data);
        loadComments();
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(event.getAction()){
		case MotionEvent.ACTION_UP: 
			// 输入法弹出时单击屏幕，隐藏输入法
			if(inputMethodManager.isActive()){
				inputMethodManager.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
			}
			break;
		}
		// Returning false leaves the event to the list, so scrolling and item clicks still work.
		return false;
	}
}
