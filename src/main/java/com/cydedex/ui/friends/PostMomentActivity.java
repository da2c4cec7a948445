/*
 * Composes and publishes a new moment from up to 100 units of text and any photos passed in the
 * "photo" extra. Submitting publishes text directly, or first compresses every photo on a worker
 * thread that then signals a main-thread Handler to publish with the compressed paths. On success
 * the created moment goes back to the caller through setResult and the screen closes. The
 * destroyed flag and onDestroy's message removal stop a late compression result from publishing
 * after the screen is gone.
 */
package com.cydedex.ui.friends;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.common.LengthInputFilter;
import com.cydedex.data.MomentItem;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.ActivityConfig;
import com.cydedex.library.activity.BaseActivity2;
import com.cydedex.session.MomentCache;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.ImageCompressor;
import com.cydedex.support.util.SystemUtils;
import com.cydedex.support.util.UrlUtils;
import com.cydedex.support.widget.LoadingBtn;

import java.util.ArrayList;
import java.util.List;

public class PostMomentActivity extends BaseActivity2 
{
	private EditText inputText;//输入框
	private SimpleDraweeView imageView;//图片框
	private LoadingBtn submitButton;//发送按钮
	private TextView countView;//字数统计
	/**
	 * Captured at submit time and read again by the handler, so the text published is what was
	 * typed when submit was pressed.
	 */
	private String contentText="";
	private List<String> photoPaths = null; //图片地址
	/**
	 * Filled by the worker thread and read by the handler after its message arrives.
	 */
	private List<String> uploadedPaths = null;
	private MomentCache momentService = null;
	private Handler handler = null;
	private boolean destroyed = false;
	
	private void initView()
	{
		imageView = (SimpleDraweeView) findViewById(R.id.iv_moment_image);
		inputText = (EditText) findViewById(R.id.ev_moment_text);
		submitButton = (LoadingBtn) findViewById(R.id.btn_submit);
		countView = (TextView) findViewById(R.id.moment_text_num);
		if (SystemUtils.isListEmpty(photoPaths))
		{
			imageView.setVisibility(View.GONE);
		} else
		{
			imageView.setVisibility(View.VISIBLE);
			ImageLoader.setViewImage(UrlUtils.toFileUrl(photoPaths.get(0)),imageView);
		}
		submitButton.setOnClickListener(submitListener);
		updateCounter();
		inputText.addTextChangedListener(textWatcher);
		// The 100 limit matches the 100 that updateCounter subtracts from.
		InputFilter[] filters = {new LengthInputFilter(100)};
		inputText.setFilters(filters);
	}
	
	View.OnClickListener submitListener = new View.OnClickListener()//发送
	{
		
		@Override
		public void onClick(View v)
		{
			
			contentText = inputText.getText().toString();
			// A moment needs text or at least one photo; with neither, the tap does nothing.
			if (TextUtils.isEmpty(contentText) && SystemUtils.isListEmpty(photoPaths))
			{
				return;
			}
			if (!SystemUtils.isListEmpty(photoPaths))
			{
				initHandler();
				uploadPhotos();
			} else
			{
				publishMoment(contentText, null);
			}
			// Loading starts after the request is launched and stops in publishMoment's callback
			// on success or failure.
			submitButton.startLoading();
		}
	};
	
	private void publishMoment(String content, List<String> uploadedPaths)
	{
		momentService.fetchMomentsByIdList(content, uploadedPaths, new MomentCache.MomentCallback()
		{
			
			@Override
			public void onMomentResult(int result, MomentItem moment)
			{
				submitButton.stopLoading();
				if (ResponseUtils.isSuccess(result))
				{
					Intent intent = new Intent();
					intent.putExtra("result", result);
					intent.putExtra("moment", moment);
					setResult(RESULT_OK, intent);
					finish();
				} else
				{
					AppUtils.showShortToast(ResponseUtils.getErrorMessage(result));
				}
			}
		});
	}
	
	@Override
	protected ActivityConfig.TransitionMode getOverridePendingTransitionMode() {
	    return ActivityConfig.TransitionMode.FADE;
	}
	@Override
	protected void initViewsAndEvents(Bundle savedInstanceState)
	{
		setContentView(R.layout.activity_post_moment);
		setTitle(R.string.people_postmoment_title);
		
		final Intent intent = getIntent();
		if (intent != null && intent.hasExtra("photo")
				)
		{
			// The extra is cast to a string list without a check; a missing extra leaves
			// photoPaths null, which hides the image.
			photoPaths = (List<String>) intent.getSerializableExtra("photo");
		}
		momentService = MomentCache.getInstance();
		initView();
	}
	
	final TextWatcher textWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{}
		
		@Override
		public void afterTextChanged(Editable s)
		{
			updateCounter();
		}
	};
	
	private void updateCounter()//输入框中的字数统计
	{
		// Characters counted by countChineseChars are added on top of the plain length, so each
		// counts twice: text of 3 characters with 1 such character gives 4 and shows 96.
		int length = LengthInputFilter.countChineseChars(inputText.getText().toString()) + inputText.getText().length();
		countView.setText(String.valueOf(100 - length));
	}
	
	private void uploadPhotos()//后台处理图片, 完成后通知发布
	{
		Thread uploadThread = new Thread(new Runnable() {
			
			@Override
			public void run()
			{
				// The list is cleared before filling, so submitting again does not append a second
				// set of paths.
				if (uploadedPaths == null)
				uploadedPaths = new ArrayList<String>();
				uploadedPaths.clear();
				for (String path : photoPaths)
				{
					uploadedPaths.add(ImageCompressor.compressImage(path));
				}
				// Message code 1 is the only one the handler acts on.
				handler.sendEmptyMessage(1);
			}
		});
		uploadThread.start();
	}
	
	@SuppressLint("HandlerLeak")
	private void initHandler()
	{
		// Created once, inside a click callback on the main thread, so handleMessage and
		// publishMoment run on the main thread too.
		if (handler != null)
		{
			return;
		}
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (msg.what == 1 && !destroyed)
				{
					publishMoment(contentText, uploadedPaths);
				}
			}
		};
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		destroyed = true;
		if(handler != null){
			// Drops any pending publish message once the screen is closed.
			handler.removeCallbacksAndMessages(null);
		}
		
	}
	
	@Override
	public void onBackPressed()
	{
		// Back asks for confirmation, and only the positive button closes the screen.
		DialogHelper.createTitledResourceDialog(this, R.string.people_confirm_leave, R.string.cancel, R.string.exit, true, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which == DialogInterface.BUTTON_POSITIVE) {
					finish();
				}
			}
		});
	}
}
