package com.cydedex.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.cydedex.audio.AudioParam;
import com.cydedex.audio.AudioRecorder;

/**
 * Talking button.
 */
public class TalkingButton extends LinearLayout
{
	/**
	 * In real talking status.
	 */
	public static boolean isRealTalking = false;

	/**
	 * Audio record ptr.
	 */
	private AudioRecorder mAudioRecorder;
	
	/**
	 * 对讲回调
	 */
	OnTalkListener mListener;
	
	/**
	 * 对讲回调接口
	 *
	 */
	public interface OnTalkListener
	{
		/**
		 * 开始对讲
		 * @param channel
		 */
		public void onTalk(int channel);
		
		/**
		 * 对讲结束
		 */
		public void onFinishTalk();
	}

	public TalkingButton(Context context)
	{
		super(context);

		init(context,null);
	}

	public TalkingButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		init(context,attrs);
	}

	public TalkingButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		init(context,attrs);
	}

	/**
	 * Init
	 * @param context
	 * @param attrs	attributes
	 */
	private void init(Context context,AttributeSet attrs)
	{
	}

	/**
	 * Clear this view.
	 */
	public void clear()
	{
		// Stops and releases the recorder, then drops it, so repeated calls do nothing.
		if ( mAudioRecorder != null )
		{
			mAudioRecorder.stop();
			mAudioRecorder.release();
			mAudioRecorder = null;
		}
	}

	/**
	 * Finish talking.
	 */
	public void finishRecord()
	{
		// Only stops the recorder. It stays held until clear or setAudioParam releases it.
		if ( mAudioRecorder != null )
		{
			mAudioRecorder.stop();
		}
	}

	/**
	 * Set audio param.
	 *
	 * @param param
	 */
	public void setAudioParam(AudioParam param)
	{
		// Releases any current recorder without stopping it first and drops the reference.
		if ( mAudioRecorder != null )
		{
			mAudioRecorder.release();
			mAudioRecorder = null;
		}
	}

	/**
	 * Set talk listener.
	 *
	 * @param listener
	 */
	public void setOnTalkListener(OnTalkListener listener)
	{
		mListener = listener;
	}
}
