/*
 * Runs a live customer-support chat screen: onCreate builds the views and listeners and asks
 * ChatApi for the conversation, and callback classes built with this activity handle the responses
 * and can use its public fields. Messages are requested page by page through loadMessages, and new
 * messages are appended to the adapter with the list scrolled to its end. While the conversation
 * is not closed, pollTask is scheduled on a ChatPoller, which is stopped in onPause and scheduled
 * again in onResume. Text and images are sent with the stored conversation token once initialLoad
 * is set; otherwise they are sent as a reply to the last content of the conversation.
 */
package com.cydedex.activity.livechat;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.activity.BaseActivity;
import com.cydedex.activity.PicFromAlbumActivity;
import com.cydedex.adapter.MessageAdapter;
import com.cydedex.data.chat.ChatContent;
import com.cydedex.data.chat.ChatConversation;
import com.cydedex.data.chat.ChatMessage;
import com.cydedex.data.chat.ChatPushMessage;
import com.cydedex.request.ChatApi;
import com.cydedex.support.preference.AppSettings;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.NetworkUtils;
import com.cydedex.support.util.PathUtils;
import com.cydedex.support.util.ToastUtils;
import com.cydedex.support.util.ChatPoller;
import com.cydedex.support.util.MessageListener;
import com.cydedex.support.widget.pulltorefresh.XListView;
import com.cydedex.support.widget.titleview.ImageTextTitleView;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.TreeMap;

/** 实时在线客服 */
public class LiveChatActivity extends BaseActivity implements View.OnClickListener, com.a.a.c
{

    /**
     * Not assigned in this class; selectItem, addSentMessage and addReceivedMessage all call it,
     * so it has to be set before any of them runs.
     */
    public MessageAdapter   adapter;

    /**
     * Created in onCreate; pollTask is scheduled on it from loadMessages, onActivityResult and
     * onResume, and it is stopped in onPause.
     */
    public ChatPoller       scheduler;

    public static String    SUPPORT_ID = "support_id";

    EditText                inputEdit;

    TextView                sendButton;

    private View            attachButton;

    /**
     * Null until it is set from outside this class. startPolling, onResume and onClick check it
     * for null, but loadMessages and the reply branches read its fields directly, so they need it
     * set.
     */
    public ChatConversation conversation;

    /**
     * Read again from the "conversation_token" setting before each first-page load and each
     * non-reply send, and set to null for later pages.
     */
    public String           conversationToken;

    XListView               listView;

    /**
     * Path of the file handed to the camera in do__7; it is read and cleared when request code 1
     * returns.
     */
    private String          imagePath           = null;

    public int              offset              = 0;

    /**
     * Guard set by loadMessages. While it stays true, further calls return at once, so it has to
     * be reset elsewhere before another page can load.
     */
    boolean                 loadingMore         = false;

    /**
     * Holds the object built in onClick from the two photo options; do__7 acts only on a dialog
     * equal to it, and do__4 clears it.
     */
    private com.a.a.a       menuDialog          = null;

    /**
     * Set when a first page is loaded for an open conversation. It decides whether sends go to
     * sendText/sendImage with the stored token or to replyText/replyImage against the last
     * conversation content.
     */
    public boolean          initialLoad         = false;

    /**
     * When true, a first-page load starts one item later, both in the request and in the stored
     * offset.
     */
    public boolean          reloadPending       = false;

    public boolean          selectionMode       = false;

    /**
     * Non-null while a loading dialog exists; isDialogDismissed checks it so that no new send
     * starts while the dialog is showing.
     */
    private Dialog          progressDialog      = null;

    private ImageTextTitleView titleView;

    /**
     * Builds a message for the current conversation through ChatMessage.create and stores
     * messageId in its conversationToken field.
     */
    final ChatMessage createMessage(int errCode, int type, boolean isSender, long messageId)
    {
        ChatMessage chatMessage = ChatMessage.create(conversation, errCode, type, isSender);
        chatMessage.conversationToken = messageId;
        return chatMessage;
    }
    
    /**
     * 用于选中前端消息
     * 
     * @param foreachPosition
     */
    final void selectItem(int foreachPosition)
    {
        // Targets the last item. With an empty adapter the index is -1 and nothing changes.
        int index = adapter.getDataCount() - 1;
        if (index != -1)
        {
            ChatMessage msg = (ChatMessage) adapter.getItem(index);
            msg.optionsEnabled = false;
            // Rebuilds contents as new ChatContent objects keyed by position. Only id and text are
            // copied from the originals; selected and hidden are set anew.
            TreeMap<Integer, ChatContent> map = new TreeMap<Integer, ChatContent>();

            for (int i = 0; i < msg.contents.size(); i++)
            {
                ChatContent original = msg.contents.get(i);
                ChatContent content = new ChatContent();

                // Exactly one entry is marked when foreachPosition is in 0..size-1; for example, 1
                // of 3 gives false, true, false. An out-of-range value leaves every entry
                // unselected.
                if (i == foreachPosition)
                {
                    // 为true时是选中状态
                    content.selected = true;
                }
                else
                {
                    content.selected = false;
                }

                content.id = original.id;
                content.text = original.text;
                // false 才会显示 否则不显示
                content.hidden = false;
                map.put(i, content);

            }
            msg.contents = map;

            Logger.debug("message:" + msg.toString());
            // Writes the changed message back at the same index and redraws the list.
            adapter.updateItem(index, msg);
            adapter.notifyDataSetChanged();
            Logger.debug("");
        }
    }

    /**
     * 加载消息记录
     * 
     */
    final void loadMessages(int offset, int length)
    {
        // Drops the call while an earlier load is still marked as in progress.
        if (loadingMore)
            return;
        
        loadingMore = true;
        
        // Offset 0 means the first page. For an open conversation it marks initialLoad, applies
        // the reloadPending shift and starts polling; the stored token is then read whether or not
        // the conversation is closed.
        if (offset == 0)
        {
            if (conversation.state != ChatConversation.STATE_CLOSED)
            {
                initialLoad = true;
                
                if (reloadPending)
                {
                    // Shifts both the request and the field: a request for 0 goes out as 1, and
                    // this.offset grows by one.
                    offset++;
                    this.offset++;
                }
                scheduler.schedule(pollTask, 1000, 2000);
            }
            
            conversationToken = AppSettings.getString("conversation_token", null);

            Logger.debug("start=" + offset + ":" + conversationToken);
        }
        else
        {
            // Later pages are requested with a null token.
            conversationToken = null;
        }
        
        ChatApi.getMessages(conversationToken, offset, length, new ChatLoadCallback(this));
    }
    
    /** 加入发送的消息 */
    final void addSentMessage(long messageId)
    {
        // 添加数据
        ChatMessage msg = new ChatMessage();
        // Appends a local entry with status 1, type 1 and empty text, tagged with messageId and
        // the current session id; conversation must be non-null.
        msg.status = 1;
        msg.conversationToken = messageId;
        msg.sessionId = conversation.sessionId;
        msg.type = 1;
        msg.text = "";
        adapter.add(msg);
        // 更新
        adapter.notifyDataSetChanged();
        // 定位最后
        listView.setSelection(listView.getCount() - 1);
    }

    /** 加入接收的消息 */
    final void addReceivedMessage(ChatPushMessage pushMessage)
    {
        // 添加数据
        ChatMessage msg = ChatMessage.fromPushMessage(pushMessage, conversation.sessionId);
        // Uses the same status and empty text as addSentMessage, but the message is built from the
        // push data.
        msg.status = 1;
        msg.text = "";
        adapter.add(msg);
        // 更新
        adapter.notifyDataSetChanged();
        // 定位最后
        listView.setSelection(listView.getCount() - 1);
    }

    final void startPolling()
    {
        if (conversation != null)
        {
            // Starts a new thread on every call made while a conversation exists.
            new Thread(new PollingRunnable(this)).start();
        }
    }

    private void fetchSession()
    {
        ChatApi.getConversation(new SessionCallback(this));
    }
    
    private void initViews()
    {
        listView = (XListView) findViewById(R.id.al_listview);
        titleView = (ImageTextTitleView)findViewById(R.id.al_title);
        // Hides the list's last-time view. Pull-to-refresh is enabled below, and loading at the
        // bottom is disabled.
        listView.getLlLasttimeView().setVisibility(View.GONE);
        inputEdit = (EditText) findViewById(R.id.al_ed);
        sendButton = (TextView) findViewById(R.id.al_btn_send);
        attachButton = findViewById(R.id.al_btn_select);
        
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(false);
    }
    
    private boolean isDialogDismissed()
    {
        // True when no dialog exists or when it is no longer showing.
        return progressDialog == null || !progressDialog.isShowing(); 
    }

    final void dismissDialog()
    {
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            // Cleared so that isDialogDismissed reports true and a new dialog can be created.
            progressDialog = null;
        }
    }
    
    public void setListeners()
    {
        sendButton.setOnClickListener(this);
        attachButton.setOnClickListener(this);
        titleView.setOnTitleClickListener(this);
        inputEdit.addTextChangedListener(new InputWatcher(this));
        listView.setXListViewListener(new ListRefreshListener(this));
        listView.setOnItemClickListener(new ItemClickListener(this));
    }

    /**
     * A single RefreshTask instance, passed to scheduler.schedule from every place that starts
     * polling.
     */
    public final MessageListener pollTask = new RefreshTask(this);
    

    @Override
    public void do__7(final com.a.a.a dialog, int index)
    {
        // Ignores callbacks for any dialog other than the current menu.
        if (menuDialog == dialog)
        {
            switch (index)
            {
                case 0:
                    // Index 0 creates an empty jpg under the cydedex image path, named from the
                    // thread time, and asks a camera app to write into it with request code 1.
                    imagePath = PathUtils.getPath("/cydedex/image/") + SystemClock.currentThreadTimeMillis() + ".jpg";
                    File file = new File(imagePath);
                    try
                    {
                        if (file.exists())
                        {
                            file.delete();
                        }
                        file.createNewFile();
                    } catch (IOException e)
                    {
                        // An IOException is only printed; the intent is still sent with this
                        // file's Uri.
                        e.printStackTrace();
                    }

                    Uri uri = Uri.fromFile(file);
                    Intent intentPhoto = new Intent("android.media.action.IMAGE_CAPTURE");
                    intentPhoto.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    startActivityForResult(intentPhoto, 1);
                    break;

                case 1:
                    // Index 1 opens the album picker with request code 2.
                    startActivityForResult(new Intent(this, PicFromAlbumActivity.class), 2);
                    break;
            }
        }
    }

    @Override
    public void do__4(final com.a.a.a dialog, boolean isCancel)
    {
        // Forgets the menu when it closes, so later do__7 calls no longer match it.
        menuDialog = null;
    }

    /** 选择图片后返回 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        String setImagePath = null;
        // Request code 3 only restarts polling, and only when the "start_imagebrowseractivity"
        // setting is true; it never sends an image.
        if ((requestCode == 3))
        {
            if (AppSettings.getBoolean("start_imagebrowseractivity", false) == true)
            {
                scheduler.schedule(pollTask, 1000, 2000);
                setImagePath = null;
            }
        }
        else if (requestCode == 1)
        {
            // -1 is RESULT_OK. The captured path is taken only then, and imagePath is cleared
            // either way.
            if (resultCode == -1)
            {
                setImagePath = imagePath;
            }
            imagePath = null;
        }
        else if (requestCode == 2 && resultCode == -1)
        {
            // The picker returns a list of paths under "result"; only the first path is sent.
            List<String> result = (List<String>) data.getSerializableExtra("result");
            if (!NetworkUtils.isEmpty(result))
            {
                setImagePath = result.get(0);
            }
        }
    
        // Sends only when a path was chosen and no loading dialog is showing.
        if (setImagePath != null && isDialogDismissed())
        {
            progressDialog = DialogUtils.showLoading(this);
            if (initialLoad)
            {
                conversationToken = AppSettings.getString("conversation_token", null);
                ChatApi.sendImage(conversationToken, setImagePath, new ImageSendCallback(
                        this, setImagePath));
            }
            else
            {
                final TreeMap<Integer, ChatContent> map = conversation.contents;
                // Replies to the content with the highest key; for example, keys 0, 1 and 2 send
                // to the id of content 2. The map must not be empty, since TreeMap.lastKey throws
                // on an empty map.
                int index = map.lastKey();
                ChatContent content = conversation.contents.get(index);
                ChatApi.replyImage(content.id, setImagePath, new ImageReplyCallback(this, index, setImagePath));
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        finish();
    }

    /** 按钮的监听 */
    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.al_btn_send)
        {
            // Without a network only a toast is shown, and nothing else in this click runs.
            if (!NetworkUtils.isNetworkAvailable(this))
            {
                ToastUtils.show(this, R.string.network_info_2);
                return;
            }
            
            String text = inputEdit.getText().toString();
            // A send needs non-empty text, no showing dialog, and either initialLoad or a
            // conversation.
            if (!TextUtils.isEmpty(text) && isDialogDismissed() && (initialLoad || conversation != null))
            {
                progressDialog = DialogUtils.showLoading(this);
                if (initialLoad)
                {
                    conversationToken = AppSettings.getString("conversation_token", null);
                    ChatApi.sendText(conversationToken, text, new TextSendCallback(
                            this, text));
                }
                else
                {
                    final TreeMap<Integer, ChatContent> map = conversation.contents;
                    // Same reply target as in onActivityResult: the content with the highest key,
                    // whose key is passed on to the callback.
                    int index = map.lastKey();
                    ChatContent content = conversation.contents.get(index);
                    ChatApi.replyText(content.id, text, new TextReplyCallback(this, index, text));
                }
                // The field is cleared right after the request starts, before its callback
                // answers.
                inputEdit.setText("");
                inputEdit.setHint("");
            }
        }
        
        if (v.getId() == R.id.al_btn_select)
        {
            if (!NetworkUtils.isNetworkAvailable(this))
            {
                ToastUtils.show(this, R.string.network_info_2);
                return;
            }

            // Option order matters, because do__7 maps index 0 to the camera and index 1 to the
            // album.
            String[] options = new String[] { getString(R.string.message_for_photo), getString(R.string.recent_photo) };
            menuDialog = com.a.a.a.do__3(this, this.getSupportFragmentManager())
                    .do__3(R.string.lc_label_photo).do__7(options).do__6(true).do__4(this)
                    .if_();
        }
        
        if (v == titleView.getLeftView())
        {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_livechat);
        scheduler = new ChatPoller();
        initViews();
        setListeners();
        fetchSession();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // 挂起消息监听
        scheduler.stop();
        // Clears the "has_unread_message" setting each time the screen leaves the foreground.
        AppSettings.putBoolean("has_unread_message", false);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Polling restarts only for a known conversation that is not closed.
        if (conversation != null && conversation.state != ChatConversation.STATE_CLOSED)
        {
            scheduler.schedule(pollTask, 1000, 2000);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

}
