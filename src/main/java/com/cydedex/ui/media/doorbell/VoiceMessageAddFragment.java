/*
 * Records a short voice message from the microphone, lets the user play it back, and uploads it
 * under a typed name for the device passed in through the arguments. Recording and playback each
 * run on their own AsyncTask, which works on 8000 Hz mono 16-bit PCM and converts between 320-byte
 * PCM frames and 160-byte G.711 frames with ClientCore. The encoded audio goes into a temporary
 * file held in audioFile, which playback and upload then read. Each task has an int state field
 * that its cancel method sets, and the background loop checks it. A CountdownTimer drives the
 * elapsed-time text and progress bar and stops recording at one minute.
 */
package com.cydedex.ui.media.doorbell;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.draralia.ClientCore;
import com.cydedex.R;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.api.VoiceMessageApi;
import com.cydedex.data.VoiceMessage;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.http.ResponseUtils;
import com.cydedex.library.activity.ToolbarFragment;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.CountdownTimer;
import com.cydedex.support.util.DialogHelper;
import com.cydedex.support.util.PermissionUtils;
import com.cydedex.support.widget.CircleProgressBar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executors;

@SuppressLint("ValidFragment")
public class VoiceMessageAddFragment extends ToolbarFragment implements View.OnClickListener {
	private EditText				nameEdit;
	private TextView 				timeText;
	private CircleProgressBar		progressBar;
	private Button					playButton;
	private Button					recordButton;
	private Button 					uploadButton;
	/**
	 * Set only once a recording has started; submitting and playing both do nothing useful while
	 * it is null.
	 */
	private File					audioFile		= null;
	/**
	 * Non-null only while a playback task is running; the task clears it in onPostExecute so the
	 * next startPlay can create a new one.
	 */
	private PlayTask 				playTask		= null;
	private RecordTask 				recordTask		= null;
	private CountdownTimer			progressTimer	= null;
	private DeviceItem				deviceItem		= null;

	public static VoiceMessageAddFragment newInstance(DeviceItem deviceItem) {
		VoiceMessageAddFragment fragment = new VoiceMessageAddFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("device_item", deviceItem);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	/**
	 * Enables only the button named by resId and disables the other two; the selected flag affects
	 * only the play or record button, and the upload case clears both.
	 */
	private void updateButtons(int resId, boolean selected) {
		switch (resId) {
		case R.id.btn_play:
			playButton.setEnabled(true);
			recordButton.setEnabled(false);
			uploadButton.setEnabled(false);
			playButton.setSelected(selected);
			recordButton.setSelected(false);
			break;
			
		case R.id.btn_record:
			playButton.setEnabled(false);
			recordButton.setEnabled(true);
			uploadButton.setEnabled(false);
			playButton.setSelected(false);
			recordButton.setSelected(selected);
			break;
			
		case R.id.btn_upload:
			playButton.setEnabled(false);
			recordButton.setEnabled(false);
			uploadButton.setEnabled(true);
			playButton.setSelected(false);
			recordButton.setSelected(false);
			break;
		}
	}
	
	private void startPlay() {
		if (playTask == null) {
			playTask = new PlayTask();
			playTask.executeOnExecutor(Executors.newCachedThreadPool());
		}
	}
	
	
	private void startRecord() {
		// If the permission is missing, only the request is made and no recording starts, so the
		// user has to tap record again after granting it.
		if (!PermissionUtils.hasPermissions(getContext(), 16)) {
			PermissionUtils.requestFragmentPermissionsByMask(this, 16, 0);
		} else if (recordTask == null) {
			recordTask = new RecordTask();
			recordTask.executeOnExecutor(Executors.newCachedThreadPool());
			// Stays disabled until the first timer tick re-enables it, so the user cannot stop a
			// recording before it has begun producing ticks.
			recordButton.setEnabled(false);
		}
	}
	
	private void stopPlay() {
		if (playTask != null) {
			playTask.cancel();
		}
	}
	
	/**
	 * Cancellation only sets the task's flag; the background loop notices it at its next check,
	 * and the record button stays disabled until onPostExecute re-enables it.
	 */
	private void stopRecord() {
		if (recordTask != null) {
			recordTask.cancel();
			if (progressTimer != null) {
				progressTimer.clearTimers();
			}
			recordButton.setEnabled(false);
		}
	}
	
	// Ticks every 40 ms while recording; recording stops after one minute
	CountdownTimer.TimerListener timerListener = new CountdownTimer.TimerListener() {
		@Override
		public void onTimer(int elapsedSeconds) {
			recordButton.setEnabled(true);
			// The argument is a tick count, so tick 0 is 40 ms and tick 1499 is 60000 ms; progress
			// uses integer math, for example 600 ms gives 600*100/60000 = 1 percent.
			int millisecond = 40*(elapsedSeconds+1);
			timeText.setText(DoorbellMediaUtils.formatDuration(millisecond));
			progressBar.setProgress(millisecond*100/(60*1000));
			if (60*1000 <= millisecond) {
				stopRecord();
			}
		}
	};
	
	/**
	 * The callback checks isFragmentValid before touching the dialog or views; on success the
	 * VoiceMessage goes back to the caller under the "result" extra and the screen closes.
	 */
	private void uploadVoiceMessage(String name) {
		final Dialog dialog = DialogHelper.createDefaultLoadingDialog(activity);
		VoiceMessageApi.uploadVoiceMessage(deviceItem, name, audioFile.getAbsolutePath(), new HttpCallbacks.ObjectResultListener<VoiceMessage>() {
			@Override
			public void onObjectResult(int result, VoiceMessage data) {
				if (isFragmentValid()) {
					dialog.dismiss();
					if (ResponseUtils.isSuccess(result)) {
						AppUtils.showShortToastRes(R.string.tip_upload_success);
						Intent intent = new Intent();
						intent.putExtra("result", data);
						setResult(Activity.RESULT_OK, intent);
						finish();
					} else {
						AppUtils.showShortToastRes(R.string.tip_upload_failed);
					}
				}
			}
		});
	}

	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_set_msg_add, null);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads the same key that newInstance stores, so the fragment must be created through
		// newInstance.
		deviceItem = (DeviceItem) serializeFromArguments("device_item");
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		setTitle(R.string.txt_device_set_voice_msg);
		timeText.setText(DoorbellMediaUtils.formatDuration(0));
		progressBar.setProgress(0);
		updateButtons(R.id.btn_record, false);
	}
	
	@Override
	protected void initViews() {
		nameEdit = (EditText) findView(R.id.edit_name);
		timeText = (TextView) findView(R.id.tv_time);
		progressBar = (CircleProgressBar) findView(R.id.cpb_progress);
		playButton = (Button) findView(R.id.btn_play);
		recordButton = (Button) findView(R.id.btn_record);
		uploadButton = (Button) findView(R.id.btn_upload);
		playButton.setOnClickListener(this);
		recordButton.setOnClickListener(this);
		uploadButton.setOnClickListener(this);
		nameEdit.setOnEditorActionListener(new AppUtils.HideKeyboardOnDoneListener());
		// Asks for the permission as soon as the screen opens, so the record button usually works
		// on the first tap.
		if (!PermissionUtils.hasPermissions(getContext(), 16)) {
			PermissionUtils.requestFragmentPermissionsByMask(this, 16, 0);
		}
	}
	
	@Override
	protected void onLeftClick() {
		finish();
	}

	@Override
	protected void onRightClick() {
		submitVoiceMessage();
	}

	public void submitVoiceMessage() {
		// Any running recording is cancelled before the checks below. The name is checked before
		// the file, so an empty name is reported even when nothing has been recorded.
		stopRecord();
		String name = nameEdit.getText().toString().trim();
		if (TextUtils.isEmpty(name)) {
			AppUtils.showShortToastRes(R.string.txt_voice_msg_record_name_empty);
		} else if (audioFile == null) {
			AppUtils.showShortToastRes(R.string.txt_voice_msg_record_file_empty);
		} else {
			uploadVoiceMessage(name);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_play:
			// The selected state marks a running task, so the same button both starts and stops
			// it. A play tap with no recording is ignored.
			if (view.isSelected()) {
				stopPlay();
			} else {
				if (audioFile != null) {
					startPlay();
				}
			}
			break;
			
		case R.id.btn_record:
			if (view.isSelected()) {
				stopRecord();
			} else {
				startRecord();
			}
			break;
			
		case R.id.btn_upload:
			submitVoiceMessage();
			break;
		}
	}

	@Override
	public void onDestroyView() {
		// Both tasks are cancelled here because their background loops would otherwise keep the
		// recorder or audio track running after the views are gone.
		stopRecord();
		stopPlay();
		super.onDestroyView();
	}
	
	private class PlayTask extends AsyncTask<Void, Integer, Void> {
		/**
		 * State 1 is new, 3 is running, 2 is cancel requested and 0 is finished; only 3 keeps the
		 * background loop going.
		 */
		private int state = 1;

		@Override
		protected void onPreExecute() {
			// The play button stays enabled and selected so that a second tap stops playback.
			playButton.setSelected(true);
			recordButton.setEnabled(false);
			uploadButton.setEnabled(false);
			state = 3;
		}

		@Override
		protected Void doInBackground(Void... params) {
			AudioTrack audioTrack = null;
			DataInputStream dis	= null;
			try {
				// Returns early if cancel was called between onPreExecute and the start of the
				// background work.
				if (state != 3) {
					return null;
				}
				dis = new DataInputStream(new BufferedInputStream(
						new FileInputStream(audioFile)));
				
				int inBufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT, inBufferSize, AudioTrack.MODE_STREAM);
				byte[] buff16 = new byte[320];
				byte[] buff8  = new byte[160];
				audioTrack.play();
				// Decode G.711 frames back to 16-bit PCM for playback
				while (state == 3 && dis.available() > 0) {
					dis.read(buff8, 0, 160);
					ClientCore.G7112PCM(buff8, buff16);
					audioTrack.write(buff16, 0, 320);
				}
				audioTrack.stop();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (dis != null) {
						dis.close();
					}

					if (audioTrack != null) {
						audioTrack.release();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isFragmentValid()) {
				playButton.setSelected(false);
				recordButton.setEnabled(true);
				uploadButton.setEnabled(true);
			}
			// Resetting playTask lets a later tap start a fresh playback.
			state = 0;
			playTask = null;
		}
		
		public void cancel() {
			state = 2;
		}
	}
	
	private class RecordTask extends AsyncTask<Void, Void, Void> {
		private int state = 1;

		@Override
		protected void onPreExecute() {
			// Disables play and upload and marks record as selected, so the record button turns
			// into a stop button.
			updateButtons(R.id.btn_record, true);
			state = 3;
			if (progressTimer == null) {
				progressTimer = new CountdownTimer();
			}
			// Clears any leftover timer before adding a new 40 ms one, so only one listener ticks
			// per recording.
			progressTimer.clearTimers();
			progressTimer.addTimer(timerListener, 40L);
			timeText.setText(DoorbellMediaUtils.formatDuration(0));
			progressBar.setProgress(0);
		}

		@Override
		protected Void doInBackground(Void... params) {
			AudioRecord audioRecord = null;
			DataOutputStream dos = null;
			try {
				if (state != 3) {
					return null;
				}
				try {
					// Each recording replaces the previous file; a new temp file is created in the
					// DoorbellMediaUtils.getVideoPath directory.
					if (audioFile != null && audioFile.exists()) {
						audioFile.delete();
					}
					audioFile = File.createTempFile("recording", ".wav", new File(DoorbellMediaUtils.getVideoPath()));
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// Checked again so that a cancel during file setup skips opening the microphone.
				if (state != 3) {
					return null;
				}
				
				dos = new DataOutputStream(new BufferedOutputStream(
						new FileOutputStream(audioFile)));
				
				int inBufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
				audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT, inBufferSize);
				byte[] buff16 = new byte[320];
				byte[] buff8  = new byte[160];
				audioRecord.startRecording();
				while (state == 3) {
					// Fill one 320-byte PCM frame, then store it encoded as G.711
					int index = 0;
					// A read can return fewer bytes than asked, so the loop keeps reading until a
					// full frame is filled; if a read returns zero or less, or cancel arrives, the
					// buffer is encoded as it stands.
					while(index < 320 && state == 3) {
						int count = audioRecord.read(buff16, index, 320-index);
						if (count > 0) {
							index += count;
						} else {
							break;
						}
					}
					ClientCore.PCM2G711(buff16, buff8);
					// Each 20 ms frame adds 160 bytes, so a full one-minute recording is 3000
					// frames, or 480000 bytes.
					dos.write(buff8, 0, 160);
				}
				audioRecord.stop();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (dos != null) {
						dos.close();
					}
					
					if (audioRecord != null) {
						audioRecord.release();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The timer is cleared even if the fragment is no longer valid, so the listener does
			// not keep running.
			if (progressTimer != null) {
				progressTimer.clearTimers();
			}
			if (isFragmentValid()) {
				recordButton.setSelected(false);
				recordButton.setEnabled(true);
				playButton.setEnabled(true);
				uploadButton.setEnabled(true);
			}
			state = 0;
			// Clearing recordTask lets startRecord launch a new recording later.
			recordTask = null;
		}
		
		public void cancel() {
			state = 2;
		}
	}
}
