/*
 * Records mono 16-bit PCM from the microphone on a background thread and passes each full window
 * of samples to SoundNFCWrapper, which decodes it into the shared msg bit array. A single instance
 * comes from getInstance, and the setters configure the next start. startReceiver opens the
 * recorder and the wrapper, then launches the loop. stopReceiver joins that loop on a helper
 * thread before releasing resources. Two volatile flags coordinate these threads:
 * recv_thread_stopped ends the loop, and receiverReady blocks a new start until the previous
 * resources are released. Callers read the decoded result through getReceivedValue or
 * getReceivedBinArray.
 */
package com.samsung.audiosync;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Environment;
import android.util.Log;

import com.samsung.audiosync.soundnfc.SoundNFCWrapper;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class AudioSyncReceiver {
	
	private static final int DEFAULT_SAMPLERATE = 44100; 
	private static final int MICROPHONE_TYPE_CAMCORDER = 5; 
	private static final int MAX_ERROR_COUNT = 10;
	private static final int MIN_WAIT_TIME_MS = 100;
	/**
	 * Floor applied by setBufSize; at 44100 Hz a half second is 22050 samples per decode.
	 */
	private static final double MIN_BUF_SIZE_SECONDS = 0.5; 
	
	private static volatile AudioSyncReceiver instance = null;
	
	private AudioRecord audioRecord = null;
	/**
	 * Sized by the wrapper's bit count; the array itself is the lock shared by the decode step and
	 * both readers.
	 */
	private volatile short[] msg = new short[SoundNFCWrapper.getNBitsMessage()]; 
	private int bufferSizeInBytes = 0; 
	private volatile boolean recv_thread_stopped = true;
	private OnChangeListener onChangeListener = null;
	private OnUndecodingListener onUndecodingListener = null;
	private OnStoppedCallback onStoppedCallback = null;
	private Thread recv_thread = null;
	/**
	 * Pause after each decode attempt, kept at or above MIN_WAIT_TIME_MS by setWaitTime.
	 */
	private volatile int wait_ms = MIN_WAIT_TIME_MS; 
	private volatile int samplerate = DEFAULT_SAMPLERATE;
	private volatile double buf_size_seconds = 1.0; 
	private volatile int microphone_type = MICROPHONE_TYPE_CAMCORDER;
	private volatile boolean enablePcmDump = false;
	/**
	 * False from a successful start until deInitReceiver has run, either in stopReceiver's helper
	 * thread or at the end of the loop.
	 */
	private volatile boolean receiverReady = true;
	
	private DataOutputStream debugPcmStream = null;
	
	public interface OnChangeListener {
		public void onReceive();
	}
	
	public interface OnUndecodingListener {
		public void onReceive();
	}
	
	public interface OnStoppedCallback {
		public void run();
	}
	
	/**
	 * Synchronized, so concurrent first calls still create only one instance.
	 */
	public synchronized static AudioSyncReceiver getInstance() {
		if (instance == null) {
			instance = new AudioSyncReceiver();
		}
		return instance; 
	}
	
	public AudioSyncReceiver setOnChangeListener(OnChangeListener listener) {
		onChangeListener = listener;
		return this;
	}
	
	public AudioSyncReceiver setOnStoppedCallback(OnStoppedCallback cb) {
		onStoppedCallback = cb;
		return this;
	}
	
	public AudioSyncReceiver setOnUndecodingListener(OnUndecodingListener listener) {
		onUndecodingListener = listener;
		return this;
	}

	/**
	 * Replaces any earlier dump file at the root of external storage; on failure both fields are
	 * reset, so the loop never writes to a null stream.
	 */
	public void enablePcmDump() {
		
		enablePcmDump = true;
		
		try {
			File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/audiosync.pcm");
			if (f.exists()) {
				f.delete();
			}

			debugPcmStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
		} catch (Exception e) {
			debugPcmStream = null;
			enablePcmDump = false;
			Log.i("audiosync", "PCM dump failed (have you added WRITE_EXTERNAL_STORAGE permission?)");
		}
	}

	/**
	 * Only stops the writes; the stream stays open until deInitReceiver flushes and closes it.
	 */
	public void disablePcmDump() {
		enablePcmDump = false;
	}
	
	/**
	 * Read by createAudioRecord, so this and setSampleRate affect only the next startReceiver.
	 */
	public void setMicType(int type) {
		this.microphone_type = type;
	}
	
	public void setSampleRate(int value) {
		samplerate = value;
	}
	
	/**
	 * Values below the floor are raised, so 0.2 becomes 0.5.
	 */
	public void setBufSize(double seconds) {
		if (seconds < MIN_BUF_SIZE_SECONDS) {
			buf_size_seconds = MIN_BUF_SIZE_SECONDS;
		} else {
			buf_size_seconds = seconds;
		}
	}
	
	public void setWaitTime(int ms) {
		if (ms < MIN_WAIT_TIME_MS) {
			wait_ms = MIN_WAIT_TIME_MS;
		} else {
			wait_ms = ms;
		}
	}
	
	/**
	 * Returns true only when a new loop thread was started, and false when one is already running,
	 * a previous stop is still releasing resources, or the recorder could not start recording.
	 */
	public boolean startReceiver() {
		
		boolean bRet = false;
		
		if (true == recv_thread_stopped) {
			
			/* Wait for previous stop receiver execution to finish */
			if (false == receiverReady) {
				// Polls every 100 ms up to MAX_ERROR_COUNT times, giving a previous stop about one
				// second to finish.
				for (int i = 0; i < MAX_ERROR_COUNT; i++) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
					if (true == receiverReady) {
						/* Stopping previous soundnfc receiver finished. Continue */
						break;
					}
				}
			}
			
			if (true == receiverReady) {
				bRet = false;
				if (initReceiver() == true) {
					try {
						recv_thread = new Thread(new Runnable() {
							public void run() {
								recording_thread_func();
							}
						});
						// Set before start so the loop's first stop check does not end the new
						// thread at once, and a loop that ends at once still leaves it ready.
						recv_thread_stopped = false;
						receiverReady = false;
						recv_thread.start();
						bRet = true;
					} catch(Exception e) {
						// Rolls back the flags and the opened resources, so a later call can try
						// again.
						recv_thread_stopped = true;
						bRet = false;
						deInitReceiver();
						receiverReady = true;
						e.printStackTrace();
					}
				}
			}
		}
		return bRet;
	}
	
	/**
	 * Returns at once, because join can block through a decode and a wait_ms sleep;
	 * onStoppedCallback then runs on the helper thread, not the caller's.
	 */
	public void stopReceiver() {
		new Thread() {
			public void run() {
				// Set before the join so the loop breaks at its next check instead of running on.
				recv_thread_stopped = true;
				if (recv_thread != null) {
					try {
						if (true == recv_thread.isAlive()) {
							recv_thread.join();
							recv_thread = null; 
						}	
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				deInitReceiver();
				receiverReady = true;

				if (onStoppedCallback != null) {
					onStoppedCallback.run();
				}

			}
		}.start();
		
	}
	
	public boolean isReceiving() {
		return recv_thread_stopped == false; 
	}
	
	/**
	 * Reads the bits as binary, so msg {1,0,1} gives "101" and then 5; returns -1 when the text is
	 * empty, holds digits other than 0 or 1, or is too long for a long.
	 */
	public long getReceivedValue() {
		long val = -1; 
		try {
			val = Long.parseLong(getReceivedMessage(), 2);
		} catch (Exception e) {
			val = -1; 
			e.printStackTrace();
		}
		return val;
	}
	
	/**
	 * Copies under the lock, so the caller never sees a half-written decode and cannot change the
	 * shared array.
	 */
	public short[] getReceivedBinArray() {
		synchronized(msg) {
			return msg.clone();
		}
	}
	
	public int getNBitsMessage() {
		return SoundNFCWrapper.getNBitsMessage(); 
	}
	
	/**
	 * Uses the platform's minimum buffer size; on failure audioRecord is left null or not
	 * recording, which audioRecordReady then rejects.
	 */
	private void createAudioRecord() {
		try {
			bufferSizeInBytes = AudioRecord.getMinBufferSize(samplerate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
			audioRecord = new AudioRecord(microphone_type, samplerate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes);
		} catch (Exception e) {
			audioRecord = null; 
			e.printStackTrace();
			return;
		}
		try {
			if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
				audioRecord.startRecording();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private boolean audioRecordReady() {
		return audioRecord != null && 
			   audioRecord.getState() == AudioRecord.STATE_INITIALIZED && 
			   audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING; 
	}
	
	/**
	 * Calls stop only when the recorder is not already stopped, and always releases it.
	 */
	private void destroyAudioRecord() {
		if (audioRecord != null) {
			try {
				if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
					audioRecord.stop();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			audioRecord.release();
			audioRecord = null;
		}
	}
	
	/**
	 * Opens the wrapper only after the recorder is confirmed recording, so a false result leaves
	 * nothing open.
	 */
	private boolean initReceiver() {
		
		createAudioRecord();
		
		if (!audioRecordReady()) {
			destroyAudioRecord();
			return false; 
		}
		
		SoundNFCWrapper.open();

		return true;
	}
	
	private void deInitReceiver() {
		try {
			SoundNFCWrapper.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		destroyAudioRecord();

		// The dump ends with the receiver, also after disablePcmDump; enablePcmDump starts a new one.
		if (debugPcmStream != null ) {
			try {
				debugPcmStream.flush();
				debugPcmStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			debugPcmStream = null;
			enablePcmDump = false;
		}
	}
	
	/**
	 * Appends each short as decimal text, so any value other than 0 or 1 makes getReceivedValue's
	 * parse fail.
	 */
	private String getReceivedMessage() {
		
		StringBuffer stringBuffer = new StringBuffer();
		
		if (msg != null && stringBuffer != null) {
			try {
				synchronized(msg) {
					for (int i=0; i < msg.length; i++) {
						stringBuffer.append(String.valueOf(msg[i]));
					}	
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return stringBuffer.toString();
	}
	
	/**
	 * Returns 0 when there is no recorder, the array is empty or the read throws; negative codes
	 * from AudioRecord.read pass through, and the loop counts both as failed reads.
	 */
	private int read(short[] audioData) {
		
		int res = 0;
		
		if (audioRecord != null && audioData != null && audioData.length > 0) {
			try {
				res = audioRecord.read(audioData, 0, audioData.length);
			} catch (Exception e) {
				res = 0;
				e.printStackTrace();
			}
		}
		return res;
	}

	private void recording_thread_func() {
		int err_count = 0;
		
		try {

			// Half the byte size, because each 16-bit sample takes two bytes.
			short[] audioData = new short[bufferSizeInBytes/2]; 
			
			// Decode window in samples: 44100 Hz at 1.0 second gives 44100.
			final short[] snfc_buf = new short[((int)(samplerate*buf_size_seconds))]; 
			
			int snfc_res = 0;
			
			int rec_pos = 0; 
			int length_remaining = 0;
			int shortsRead = 0;
			
			do {
				
				if (true == recv_thread_stopped) {
					break; 
				}
				
				// Decodes only a full window, then resets rec_pos so the next fill overwrites from
				// the start.
				if (rec_pos >= snfc_buf.length) {
					
					synchronized(msg) {
						snfc_res = SoundNFCWrapper.decodeFromBuffer(snfc_buf, msg);
					}
					
					if (snfc_res > 0) {
						if (onChangeListener != null) {
							onChangeListener.onReceive();
						}	
					} else {
						if (onUndecodingListener != null) {
							onUndecodingListener.onReceive();
						}
					}
					Thread.sleep(wait_ms);
					rec_pos = 0; 
				}

				shortsRead = read(audioData);

				// write to debug PCM file
				if (enablePcmDump) {
					try {
						// DataOutputStream.writeShort stores each sample big-endian.
						for (int i = 0; i < shortsRead; i++) {
							debugPcmStream.writeShort(audioData[i]);
						}
						debugPcmStream.flush();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}				
				
				if (shortsRead > 0) {
				
					err_count = 0; // reset error count 
					
					// Copies only what still fits: with a window of 44100, rec_pos at 43000 and
					// 2048 samples read, it copies 1100 samples and drops the other 948.
					length_remaining = snfc_buf.length - rec_pos;
					
					if (shortsRead < length_remaining) {
						length_remaining = shortsRead;
					}
					
					System.arraycopy(audioData, 0, snfc_buf, rec_pos, length_remaining); 
					rec_pos += length_remaining; 
					
				} else {
					
					// Counts consecutive failures only; the eleventh in a row lifts err_count past
					// MAX_ERROR_COUNT and ends the loop.
					err_count++; 
					
					// crude error recovery
					Thread.sleep(100); 
				}
					
			} while (err_count <= MAX_ERROR_COUNT);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Exiting on its own also releases resources, so the receiver can be started again. When
		// stopReceiver ended the loop, its thread releases them once it has joined this one, so a
		// receiver started after that keeps its own recorder.
		boolean stoppedByCaller = recv_thread_stopped;
		recv_thread_stopped = true;
		if (!stoppedByCaller) {
			deInitReceiver();
			receiverReady = true;
		}
	}
	
}
