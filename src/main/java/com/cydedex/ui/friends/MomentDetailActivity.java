/*
 * Shows one moment with its text, first image, likes grid and a pull-to-refresh comment list, and
 * lets the viewer like, comment, reply to a comment, open the image or author profile, and delete
 * their own moment. initViewsAndEvents reads the moment from the intent, builds the views in
 * initView, wires them in bindListeners and fills them in refreshViews, then loadMoment fetches a
 * fresh copy through MomentCache. The moment field is the shared state: every network callback
 * edits its comment or like lists and then pushes them into the matching adapter. replyToUserId is
 * set by tapping a comment and used by the next successful send.
 */
package com.cydedex.ui.friends;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.MomentApi;
import com.cydedex.data.CommentItem;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.MomentItem;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.BaseActivity2;
import com.cydedex.session.ContactDao;
import com.cydedex.session.LoginManager;
import com.cydedex.session.MomentCache;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshBase;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshListView;
import com.cydedex.ui.activity.ImageBrowserActivity;
import com.cydedex.ui.friends.comment.CommentListAdapter;
import com.cydedex.ui.friends.comment.LikeListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MomentDetailActivity extends BaseActivity2 implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener
{
    private ContactDao contactService;
    /**
     * Stays null until initViewsAndEvents, so no listener may run before that method assigns it.
     */
    private MomentCache momentService = null;
    private InputMethodManager inputMethodManager;

    private PullToRefreshListView commentList;
    private GridView likedGrid;
    private SimpleDraweeView userPhoto;
    private TextView userName;
    private TextView momentText;
    private SimpleDraweeView momentImage; //图片
    private TextView timeStamp;
    private TextView likeView;
    private TextView commentCountView;

    private ViewGroup footContainer;
    private View likedContainer;

    private EditText postEditText;
    private TextView sendButton;

    /**
     * Read by nearly every method and replaced as a whole by loadMoment, so callbacks must read
     * the field, not keep their own copy.
     */
    private MomentItem moment = null;
    /**
     * Taken from the intent unchanged and only forwarded to the profile screen when the author's
     * photo or name is tapped.
     */
    private ContactInfo contact = null;
    /**
     * Rebuilt on every refreshViews call, unlike likeAdapter, which is created once and then
     * reused.
     */
    private CommentListAdapter commentAdapter; //评论列表
    private LikeListAdapter likeAdapter; //喜欢列表
    /**
     * Null means the next comment is top-level; a tapped comment sets it and a successful send
     * clears it.
     */
    private String replyToUserId = null;

    /**
     * Scrolls the list toward its end, forces focus into the comment box and toggles the soft
     * keyboard so the user can start typing straight after tapping the comment count.
     */
    private void focusCommentInput()
    {
        commentList.getRefreshableView().setSelection(commentList.getBottom());
        postEditText.setFocusable(true);
        postEditText.requestFocusFromTouch();
        postEditText.requestFocus();
        inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Branches on moment.isLiked(): a like is created through fetchCommentsAppend and its returned
     * item is added to the moment, while an unlike deletes the item returned by myLikeComment.
     * Local state, the likes grid and the selected look of likeView change only when the server
     * reports success, so a failed request leaves the screen as it was.
     */
    private void toggleLike()
    {
        if(!moment.isLiked())
        {
            momentService.fetchCommentsAppend(moment.momentid, new MomentCache.CommentCallback()
            {

                @Override
                public void onCommentChanged(int result, String commentId, CommentItem item)
                {
                    if (ResponseUtils.isSuccess(result))
                    {
                        moment.addComment(item);
                        likeAdapter.notifyDataSetChanged();
                        likeView.setSelected(true);
                    }
                }
            });
        } else
        {
            momentService.deleteComment(moment.momentid, moment.myLikeComment(), new MomentCache.ResultCallback()
            {

                @Override
                public void onResult(int result)
                {
                    if (ResponseUtils.isSuccess(result))
                    {
                        moment.delComment(moment.myLikeComment());
                        likeAdapter.notifyDataSetChanged();
                        likeView.setSelected(false);
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the header and both lists from the current moment, so it can run again after
     * loadMoment replaces the moment.
     */
    private void refreshViews()
    {
        likeView.setSelected(moment.isLiked());
        timeStamp.setText(moment.showTime(this));
        if (TextUtils.isEmpty(moment.describe))
        {
            momentText.setVisibility(View.GONE);
        } else
        {
            momentText.setVisibility(View.VISIBLE);
            // Newlines become <br/> before Html.fromHtml, because HTML parsing would otherwise
            // collapse them; toString then drops any styling, so other markup in the text shows as
            // plain text while line breaks survive.
            String innerData = moment.describe.replace("\n", "<br/>");
            String data = Html.fromHtml(innerData).toString();
            momentText.setText(data);
        }
        // Only the first resource id is shown; the placeholder is set first so a slow or failed
        // load still shows a background.
        if (SystemUtils.isListEmpty(moment.resourceid))
        {
            momentImage.setVisibility(View.GONE);
        } else
        {
            momentImage.setVisibility(View.VISIBLE);
            momentImage.setActualImageResource(R.drawable.default_bg);
            ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(moment.resourceid.get(0)),momentImage);
        }
        if (likeAdapter == null)
        {
            likeAdapter = new LikeListAdapter(MomentDetailActivity.this, moment.like);
        } else
        {
            likeAdapter.setItems(moment.like);
        }
        likedGrid.setAdapter(likeAdapter);
        // The whole likes row is hidden when there are no likes, so an empty grid takes no space.
        if (SystemUtils.isListEmpty(moment.like))
        {
            likedContainer.setVisibility(View.GONE);
        } else
        {
            likedContainer.setVisibility(View.VISIBLE);
        }
        commentAdapter = new CommentListAdapter(MomentDetailActivity.this, moment.comment);
        commentList.setAdapter(commentAdapter);

        // The author's name and photo come from the contact lookup, not from the moment, and stay
        // unset until the callback answers with a non-null contact.
        if(getContactService() != null)
        {
            getContactService().lookupContact(moment.userid, new ContactDao.ContactLookupCallback()
             {

                 @Override
                 public void onResult(ContactInfo info)
                 {
                     if (info != null)
                     {
                         userName.setText(info.showName());
                         // A contact whose display name equals the public-account name string gets
                         // the bundled helper icon instead of a network photo.
                         if(info.showName().equals(AppUtils.getStringById(R.string.txt_public_name)))
                         {
                             userPhoto.setActualImageResource(R.drawable.icon_cydedex_helper);
                         }
                         else
                         {
                             //显示头像
                             ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(info.photoid),userPhoto);
                         }
                     }
                 }
             }
            );
        }
    }

    /**
     * The header is inflated without a parent and added as a list header so it scrolls with the
     * comments; this must run before bindListeners, which attaches listeners to these views.
     */
    private void initView()
    {
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        commentList = (PullToRefreshListView) findViewById(R.id.xlv_moment_comments);
        View listHeader = LayoutInflater.from(this).inflate(R.layout.item_moment_detail_header, null);

        userPhoto = (SimpleDraweeView) listHeader.findViewById(R.id.iv_user_photo);
        momentImage = (SimpleDraweeView) listHeader.findViewById(R.id.iv_moment_image);
        userName = (TextView) listHeader.findViewById(R.id.tv_user_name);
        momentText = (TextView) listHeader.findViewById(R.id.tv_moment_text);
        timeStamp = (TextView) listHeader.findViewById(R.id.tv_time_stamp);
        likeView = (TextView) listHeader.findViewById(R.id.tv_moment_like);
        commentCountView = (TextView) listHeader.findViewById(R.id.tv_moment_comment);
        likedContainer = listHeader.findViewById(R.id.ll_liked_container);

        likedGrid = (GridView) likedContainer.findViewById(R.id.gv_liked_content);

        commentList.getRefreshableView().addHeaderView(listHeader);
        // BOTH enables both gestures: pulling down reloads the whole moment through loadMoment and
        // pulling up appends the next page of comments and likes.
        commentList.setMode(PullToRefreshBase.Mode.BOTH);

        footContainer = (ViewGroup) findViewById(R.id.ll_foot_container);
        postEditText = (EditText) footContainer.findViewById(R.id.et_foot_post_content);
        sendButton = (TextView) footContainer.findViewById(R.id.btn_foot_post_send);
    }

    private void bindListeners()
    {
        commentList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
        {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                loadMoment();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                // onRefreshComplete runs before the result check so the spinner stops even when
                // the page request fails.
                momentService.loadCommentsPage(moment, new MomentApi.CommentListCallback()
                {

                    @Override
                    public void onResult(int result, List<CommentItem> comments, List<CommentItem> likes)
                    {
                        commentList.onRefreshComplete();
                        if (ResponseUtils.isSuccess(result))
                        {
                            if (!SystemUtils.isListEmpty(comments))
                            {
                                // Either list may be null on a moment with no entries yet, so it
                                // is created before new items are appended.
                                if (moment.comment == null)
                                {
                                    moment.comment = new ArrayList<CommentItem>();
                                }
                                for (CommentItem c : comments)
                                {
                                    moment.comment.add(c);
                                }
                                if (commentAdapter != null)
                                {
                                    commentAdapter.setItems(moment.comment);
                                    commentAdapter.notifyDataSetChanged();
                                }
                            }
                            if (!SystemUtils.isListEmpty(likes))
                            {
                                if (moment.like == null)
                                {
                                    moment.like = new ArrayList<CommentItem>();
                                }
                                for (CommentItem c : likes)
                                {
                                    moment.like.add(c);
                                }
                                if (likeAdapter != null)
                                {
                                    likeAdapter.setItems(moment.like);
                                    likeAdapter.notifyDataSetChanged();
                                }
                                // Unlike refreshViews, this branch only ever shows the likes row,
                                // because it runs only when at least one like arrived.
                                likedContainer.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                });
            }
        });
        commentList.setOnItemClickListener(this);
        momentImage.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        userName.setOnClickListener(this);
        userPhoto.setOnClickListener(this);
        likeView.setOnClickListener(this);
        commentCountView.setOnClickListener(this);
        commentList.setOnTouchListener(this);
        postEditText.addTextChangedListener(new SendButtonWatcher());
    }

    /**
     * Fetches the ContactDao singleton on first use and caches it in the field.
     */
    private ContactDao getContactService() {
        return contactService == null ? (contactService = ContactDao.getInstance()) : contactService;
    }

    /**
     * On failure or a null result the old moment stays on screen; on success the new object
     * replaces it and refreshViews redraws everything from it.
     */
    private void loadMoment()
    {
        momentService.fetchMomentDetail(moment.momentid, new MomentApi.MomentCallback()
        {

            @Override
            public void onResult(int result, MomentItem context)
            {
                commentList.onRefreshComplete();
                if (!ResponseUtils.isSuccess(result))
                {
                    return;
                }
                if (context != null)
                {
                    moment = context;
                    refreshViews();
                }
            }
        });
    }

    /**
     * Skips the call when the input method is not active, so tapping the list with no keyboard
     * open does nothing.
     */
    private void hideKeyboard()
    {
        if (inputMethodManager.isActive())
        {
            inputMethodManager.hideSoftInputFromWindow(postEditText.getWindowToken(), 0);
        }
    }

    /**
     * The moment extra is required: without it the screen closes before any view is built.
     * supportInvalidateOptionsMenu runs after the moment is known so onPrepareOptionsMenu can
     * decide whether the delete item is visible.
     */
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_moment_detail);
        setTitle(R.string.moment_detail_title);

        momentService = MomentCache.getInstance();
        moment = (MomentItem) getIntent().getSerializableExtra("moment");
        contact = (ContactInfo) getIntent().getSerializableExtra("extra_contact_info");
        if (moment == null)
        {
            finish();
            return;
        }
        supportInvalidateOptionsMenu();
        initView();
        bindListeners();
        refreshViews();
        loadMoment();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // The send button is disabled while the request is pending and re-enabled in the
            // callback on success or failure, so a double tap cannot post the same comment twice.
            case R.id.btn_foot_post_send:
                // 发送评论
                final String content = postEditText.getText().toString();
                if (TextUtils.isEmpty(content))
                {
                    break;
                }
                v.setEnabled(false);
                // replyToUserId is passed as is; when null the comment is not a reply.
                momentService.refreshComments(moment.momentid, content, replyToUserId, new MomentCache.CommentCallback()
                {

                    @Override
                    public void onCommentChanged(int result, String commentId, CommentItem item)
                    {

                        v.setEnabled(true);
                        if (ResponseUtils.isSuccess(result) && item != null)
                        {
                            if (moment.comment == null)
                            {
                                moment.comment = new ArrayList<CommentItem>();
                            }
                            moment.comment.add(item);
                            // The count is raised locally to match the added comment instead of
                            // reloading the moment.
                            moment.comment_count++;
                            if (commentAdapter != null)
                            {
                                commentAdapter.setItems(moment.comment);
                                commentAdapter.notifyDataSetChanged();
                            }
                            // Clearing the reply target and the text after success makes the next
                            // comment top-level again.
                            replyToUserId = null;
                            postEditText.setText(null);
                        } else
                        {
                            AppUtils.showShortToast(ResponseUtils.getErrorMessage(result));
                        }
                    }
                });
                // The keyboard is hidden right after the request starts, without waiting for the
                // result.
                hideKeyboard();
                break;
            case R.id.iv_moment_image:
                // Only the first resource id is passed to the browser, matching the single image
                // shown in the header.
                if (moment != null && !SystemUtils.isListEmpty(moment.resourceid)) {
                    final Intent intent = new Intent(this, ImageBrowserActivity.class);
                    intent.putExtra("image_id", moment.resourceid.get(0));
                    startActivity(intent);
                }
                break;
            case R.id.iv_user_photo:
            case R.id.tv_user_name:
                // The photo and the name share one case and both open the profile with the contact
                // received from the intent.
                Intent intent = new Intent(this, FriendProfileActivity.class);
                intent.putExtra("extra_contact_info", contact);
                startActivity(intent);
                break;
            case R.id.tv_moment_comment:
                focusCommentInput();
                break;
            case R.id.tv_moment_like:
                toggleLike();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Item id 3 is the delete action; onPrepareOptionsMenu and onOptionsItemSelected find it
        // by the same number.
        menu.add(0, 3, 0, getString(R.string.delete)).setIcon(R.drawable.menu_icon_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Enables the send button only while the box holds at least one character; whitespace counts
     * as content.
     */
    private class SendButtonWatcher implements TextWatcher
    {

        @Override
        public void afterTextChanged(Editable s)
        {
            if (s.length() > 0)
            {
                sendButton.setEnabled(true);
            } else
            {
                sendButton.setEnabled(false);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        if (!SystemUtils.isListEmpty(moment.comment))
        {
            // The first two list positions are rows ahead of the comments, so for example a tap at
            // position 2 picks comment 0, and taps on those rows or past the end are ignored.
            position -= 2;
            if (position >= 0 && position < moment.comment.size())
            {
                // A one-element array lets the lookup callback, which can only capture effectively
                // final locals, write the hint text.
                final String[] nickName = new String[1];
                CommentItem item = moment.comment.get(position);
                replyToUserId = item.userid;
                // Tapping one's own comment still sets replyToUserId but shows the plain comment
                // hint instead of a reply-to name.
                if (LoginManager.getUserId().equals(item.userid))
                {
                    nickName[0] = getResources().getString(R.string.moment_comment_hint);
                } else
                {
                    getContactService().lookupContact(item.userid, new ContactDao.ContactLookupCallback()
                    {

                        @Override
                        public void onResult(ContactInfo info)
                        {
                            if (info != null)
                            {
                                nickName[0] = getString(R.string.reply_to, info.showName());
                                postEditText.setHint(nickName[0]);
                            }
                        }
                    });
                }
                postEditText.setHint(nickName[0]);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == 3)
        {
            // Only the positive button deletes; the screen closes on success and a toast shows the
            // error otherwise.
            DialogHelper.createResourceDialogWithButtons(this, R.string.moment_detail_delete_moment, R.string.cancel, R.string.delete, new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (which == DialogInterface.BUTTON_POSITIVE)
                    {
                        if (moment != null)
                        {
                            momentService.deleteMoment(moment.momentid, new MomentApi.DeleteCallback()
                            {

                                @Override
                                public void onResult(int result)
                                {
                                    if (ResponseUtils.isSuccess(result))
                                    {
                                        finish();
                                    } else
                                    {
                                        AppUtils.showShortToast(ResponseUtils.getErrorMessage(result));
                                    }
                                }
                            });
                        }
                    }
                }
            });
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The delete item is visible only when the moment's author id equals the logged-in user
        // id, and hidden when the moment or its author id is null.
        MenuItem deleteItem = menu.findItem(3);
        if (moment != null && moment.userid != null)
        {
            deleteItem.setVisible(moment.userid.equals(LoginManager.getUserId()));
        } else
        {
            deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Hides the keyboard when a touch on the list ends; returning false lets the list still
        // scroll and handle clicks.
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            hideKeyboard();
        }
        return false;
    }

}
