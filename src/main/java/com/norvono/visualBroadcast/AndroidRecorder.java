/*
 * Captures mono 16-bit PCM from the microphone on a background thread and hands each filled buffer
 * to a subclass through onRecordBuf, optionally appending the same bytes to a timestamped .pcm
 * file. start() opens the log file if asked, creates and starts the AudioRecord, then launches the
 * reader loop. stop() asks the loop to end, waits until it reports it has quit, and only then
 * releases the recorder and closes the file. The two volatile flags are the only coordination
 * between the caller's thread and the reader thread.
 */
package com.norvono.visualBroadcast;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class AndroidRecorder {

    protected AudioRecord recorder;
    int sampleRate = 44100, channel = AudioFormat.CHANNEL_IN_MONO, audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    private Thread recordThread;
    /**
     * True while no reader loop is running or once it has been asked to end; start() and stop()
     * both return early on this value, so a repeated call does nothing.
     */
    private volatile boolean stopped = true;
    /**
     * stop() polls this so the recorder is not released while the reader thread may still be
     * inside read().
     */
    private volatile boolean threadQuited = true;//录音线程是否结束
    private FileOutputStream fos = null;
    private boolean logPCM = false;

    /**
     * @param _sampleRate 音频流的采样率
     * @param _logPCM 是否记录PCM数据
     */
    public AndroidRecorder(int _sampleRate, boolean _logPCM) {
        sampleRate = _sampleRate;
        logPCM = _logPCM;
    }

    /**
     *开启录音线程
     */
    public void start() {
        if (!stopped) {
            return;
        }
        Log.d(getClass().getName(), "start");
        // The log file is opened once per recording; if opening fails, fos stays null and
        // recording goes on without a log.
        if (logPCM && fos == null) {
        	File d = new File("/sdcard/wave/");
        	if (!d.exists()) {
        		d.mkdirs();
        	}
        	try {
	            fos = new FileOutputStream(d.getAbsolutePath()+"/adata_"+System.currentTimeMillis()+".pcm");
        	} catch (FileNotFoundException e) {
        		e.printStackTrace();
        	}
        }

        // The same size serves as the recorder's internal buffer and as the read chunk, e.g. 3584
        // bytes is 1792 samples, about 40 ms at 44100 Hz.
        final int minBufSize = AudioRecord.getMinBufferSize(sampleRate, channel, audioFormat);
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channel, audioFormat, minBufSize);
        Log.d(getClass().getName(), "minBufSize:"+minBufSize);
        recorder.startRecording();
        Log.d(getClass().getName(), "startRecording");

        recordThread = new Thread(new Runnable() {
            public void run() {
                try {
                    byte[] data = new byte[minBufSize];
                    Log.d(getClass().getName(), "record read thread start");
                    // read() blocks until data is available; p is the number of bytes filled, and
                    // only data[0..p) is valid on each pass.
                    while (!stopped) {
                        int p = recorder.read(data, 0, minBufSize);
                        if (p > 0) {
                            // The same array is reused on every pass, so onRecordBuf must copy
                            // whatever it keeps before returning.
                            onRecordBuf(data, p);
                            try {
                                if (fos != null) {
                                    fos.write(data, 0, p);
                                }
                            } catch (IOException e) {
                            	e.printStackTrace();
                            }
                        } else {
                        	// A zero read is skipped; a negative value is an error code that is
                        	// logged, and the loop keeps reading.
                        	if (p < 0) {
                        		new IOException("record error:"+p).printStackTrace();
                        	}
                        }
                    }
                }finally {
                    // Runs even if onRecordBuf throws, so stop()'s wait ends and a later start()
                    // is not blocked.
                    stopped = true;
                    threadQuited = true;
                    Log.d(getClass().getName(), "record read thread quit");
                }
            }
        });
        // Set before the thread starts so the loop's first check sees stopped as false.
        stopped = false;
        threadQuited = false;
        recordThread.start();
    }

    /**
     * Called on the reader thread, not the thread that called start().
     */
    protected abstract void onRecordBuf(byte data[], int len);

    public void stop() {
         if (stopped) {
            return;
         }
         // The loop ends after its current read returns.
         stopped = true;
         Log.d(getClass().getName(), "stop");
         try {
             // Waits in 10 ms steps; if interrupted, the wait ends and the release below still
             // runs.
             while (!threadQuited) {
                 Thread.sleep(10);
             }
         } catch (InterruptedException e) {
             e.printStackTrace();
         }

         //关闭录音器
         recorder.stop();
         recorder.release();
         recorder = null;

         // Closed only after the reader has quit, so no write can reach the stream after close.
         try {
             if (fos != null) {
                 fos.flush();
                 fos.close();
                 fos = null;
             }
         } catch (IOException e) {
             Log.e(getClass().getName(), "stop pcm log error", e);
         }
    }

    /**
     * Also turns true on its own if the reader thread ends through an exception.
     */
    public boolean isStopped() {
        return stopped;
    }

}
