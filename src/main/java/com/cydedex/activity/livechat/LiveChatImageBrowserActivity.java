/*
 * Shows one image in a GestureImageView, with a progress bar made visible when loading starts. The
 * content type and content come from the launch intent, or from the saved state when there is no
 * intent, and both are saved again in onSaveInstanceState. onStart loads from a local file for
 * type 2 and from a URL for any other type, passing ImageLoadHandler as the listener.
 */
package com.cydedex.activity.livechat;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import com.cydedex.R;
import com.cydedex.activity.BaseActivity;
import com.cydedex.support.util.ImageLoader;
import com.cydedex.support.util.ImageLoadListener;
import com.cydedex.support.widget.GestureImageView;

/** 实时在线客服中的作为场景发送的图片浏览器 */
public class LiveChatImageBrowserActivity extends BaseActivity
{

    GestureImageView imageView; // 图片

    ProgressBar progressBar;

    // 图片内容类型, 决定图片的加载方式
    private int contentType;

    private String content;

    private ImageLoader imageLoader;

    /**
     * Created with this activity and reused for every load started in onStart.
     */
    private ImageLoadListener imageLoadListener = new ImageLoadHandler(this);

    private void initViews()
    {
        imageView = (GestureImageView) findViewById(R.id.aib_img_bgp);
        progressBar = (ProgressBar) findViewById(R.id.aib_loading_progress);
        imageView.setOnClickListener(new ImageClickListener(this));
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_browser);
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 marks a missing type.
            contentType = intent.getIntExtra("conten_type", -1);
            content = intent.getStringExtra("content");
        }
        else if (savedInstanceState != null)
        {
            contentType = savedInstanceState.getInt("conten_type");
            content = savedInstanceState.getString("content");

        }

        // Without a type or content, the screen returns result code 3 and closes before any view
        // is set up.
        if (contentType == -1 || TextUtils.isEmpty(content))
        {
            this.setResult(3);
            finish();
            return;
        }
        
        imageLoader = new ImageLoader();
        initViews();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("conten_type", contentType);
        outState.putString("content", content);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Made visible each time the screen starts, before the load begins.
        progressBar.setVisibility(View.VISIBLE);
        if (contentType == 2)
        {
            // Type 2 means content is a file path; any other type is loaded as a URL.
            imageLoader.loadFromFile(content, imageLoadListener);
        }
        else
        {
            imageLoader.loadFromUrl(content, imageLoadListener);
        }
    }
}
