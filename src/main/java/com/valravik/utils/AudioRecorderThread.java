/*
 * Records microphone audio to a timestamped AMR file on its own thread while a toast shows the
 * input volume. run prepares and starts the recorder, then polls its peak amplitude every 200 ms
 * and posts each reading to a Handler that redraws the toast's microphone image. stopRecording,
 * called from another thread, clears isRecording and stops and releases the recorder under
 * recorderLock. Message 503 reports failure: the toast is cancelled and the output file deleted.
 * The no-argument Handler binds to the constructing thread's Looper, so construction must happen
 * on a thread that has one.
 */
package com.valravik.utils;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valravik.R;
import com.valravik.system.Config;
import com.valravik.ui.ActivityGlobal;

import java.io.File;

/**
 * 录音线程
 */
public class AudioRecorderThread extends Thread {

	public static final String SUFFIX = ".amr";
	public static final int REFRESH_AUDIO_VOLUME = 9999;// 刷新声音大小
	private static final long DEFAULT_SLEEP_TIME = 200;
	/**
	 * In milliseconds (60 s), passed to setMaxDuration.
	 */
	public static final int MAX_DURATION = 60000;
	Toast toast;
	private File audioFile = null;
	private MediaRecorder recorder;
	/**
	 * Volatile because stopRecording writes it from another thread while run's loop reads it.
	 */
	private volatile boolean isRecording;
	/**
	 * Makes nulling the recorder in stopRecording exclusive with getMaxAmplitude in run.
	 */
	private final Object recorderLock = new Object();
	/**
	 * Set true by the first nonzero amplitude or a clean stop, and false when a 503 finds the
	 * toast still showing.
	 */
	private boolean success = false;
	
	
	public AudioRecorderThread(Context context) {
		recorder = new MediaRecorder();
		isRecording = false;
		toast = ActivityGlobal.getAudioMICToast(context);
	}

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			System.out.println("msg.what:"+msg.what);
			switch (msg.what) {
			case 0:
				if (toast != null) {
					if (msg.arg1 != 0) {
						success = true;
						// Messages from run carry amplitude in arg1 and 9999 in arg2. For
						// amplitude 1000, 9999/1000 = 9 and image index 1. Amplitude 5000 gives 1
						// and index 9. Amplitude 500 gives 19, clamped to index 0. The arg1 check
						// above avoids division by zero.
						int volumeSize = msg.arg2 / msg.arg1;
						View view = toast.getView();
						ImageView img = (ImageView) view.findViewById(R.id.mic);
						img.setImageResource(ValravikUtil
								.getAudioRecorderVolume(10 - volumeSize < 0 ? 0
										: 10 - volumeSize));
						img.setVisibility(View.VISIBLE);
						((ProgressBar) view
								.findViewById(android.R.id.progress))
								.setVisibility(View.GONE);
						((TextView) view.findViewById(R.id.tips))
								.setText(R.string.please_talk);
					}
					toast.show();
				}else{
					// A missing toast means recording was stopped or failed, so the recorder is
					// shut down.
					stopRecording();
				}
				break;
			case 503:
				if (toast != null) {
					toast.cancel();
					toast = null;
					success = false;
				}
				if (audioFile!=null) {// 删除生成的文件
					audioFile.delete();
				}
				break;
			default:
				break;
			}
		};
	};

	public void run() {
		isRecording = true;
		if (toast != null) {
			toast.show();
		}
		// The recorder must be prepared before start.
		startRecording();
		// 如果在此之前录音已被停止，就不再执行接下去的动作
		if (isRecording) {
			// 开始录音
			System.out.println("start:"+System.currentTimeMillis());
			if (recorder != null) {
			recorder.start();	
			System.out.println("end:"+System.currentTimeMillis());
			while (isRecording) {
				try {

					final int amplitude;
					synchronized (recorderLock) {
						if (recorder == null) {
							// stopRecording has released the recorder, so polling ends.
							break;
						}
						amplitude = recorder.getMaxAmplitude();
					}
					if (handler != null) {
						Message msg = Message.obtain();
						msg.arg1 = amplitude;
						msg.arg2 = AudioRecorderThread.REFRESH_AUDIO_VOLUME;
						handler.sendMessage(msg);
					}
					Thread.sleep(DEFAULT_SLEEP_TIME);
				} catch (InterruptedException e) {
					// An interrupt during the sleep is reported as a failure.
					handler.sendEmptyMessage(503);
				}
			}
			}
		}
	}

	/**
	 * 预备录音
	 */
	private void startRecording() {
		try {
			recorder.reset();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setMaxDuration(MAX_DURATION);
			audioFile = new File(Config.AUDIO_FOLDER
					+ System.currentTimeMillis() + SUFFIX);
			if (audioFile.exists()) {
				audioFile.delete();
			}
			recorder.setOutputFile(audioFile.getAbsolutePath());
			System.out.println("prepare start:"+System.currentTimeMillis());
			recorder.prepare();
			System.out.println("prepare end:"+System.currentTimeMillis());
		} catch (Exception e) {
			// Any error while preparing stops run from starting the recorder, and 503 deletes the
			// file.
			isRecording = false;
			handler.sendEmptyMessage(503);
		}
	}

	/**
	 * 停止录音
	 * @return 是否录音成功完
	 */
	public boolean stopRecording() {
		isRecording = false;
		System.out.println("stop:"+System.currentTimeMillis());
		if(toast != null){
			toast.cancel();
			toast= null;
		}
		synchronized (recorderLock) {
		if (recorder != null) {
			try {
				// stop throws a RuntimeException when no valid audio was captured. Either way the
				// finally block releases the recorder, so each instance records only once.
				recorder.stop();
				success = true;
			} catch (RuntimeException e) {
				handler.sendEmptyMessage(503);
				return false;
			}finally{
				recorder.release();
				recorder = null;
			}
			return true;
		}
		}
		// Returns false when the recorder was already released.
		return false;
	}
	
	public File getAudioFile(){
		return audioFile;
	}

	/**
	 * 是否录音成功
	 * 
	 * @return
	 */
	public boolean isSuccess() {
		return success;
	}

}
