/*
 * MediaPlayer that reports playback progress to one listener as a position scaled from 0 to 200.
 * start launches a background thread that posts a message every 200 ms to a Handler, which
 * computes the scaled position and notifies the listener only when it changes. Completion, stop,
 * reset and release set the shared stop flag that ends the thread. stop, reset and release also
 * drop the listener, so it must be set again before playback is reported again.
 */
package com.dalranix.core.media;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

public class RyanMediaPlayer extends MediaPlayer {

    public void setRyanMediaPlayerListener(RyanMediaPlayerListener listener) {
        this.listener = listener;
    }

    private RyanMediaPlayerListener listener;

    /**
     * Full scale of reported positions: 0 is the start and 200 the end.
     */
    private static final int maxPosition = 200;


    @Override
    public void start() throws IllegalStateException {
        super.start();
        stopSendPosition = false;
        // Each start call spawns a new polling thread, which exits once stopSendPosition is true.
        new Thread(runnable).start();
        this.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopSendPosition = true;
                if (listener != null) {
                    listener.onCompleted(RyanMediaPlayer.this);
                }
            }
        });
    }


    private static int WHAT_FROM_SEND_POSITION = 222;

    /**
     * Read by the polling thread and the handler; set true on completion, stop, reset and release.
     */
    private boolean stopSendPosition = false;

    /**
     * A Handler built without a Looper binds to the looper of the thread that constructs the
     * player, and position callbacks run on that thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WHAT_FROM_SEND_POSITION && listener != null) {
                if (!stopSendPosition) {
                    synchronized (this) {
                        int current = getCurrentPosition();
                        int total = getDuration();
                        // Example: 30000 ms into 120000 ms gives 0.25 × 200 = 50. With a zero
                        // duration the float ratio is NaN or infinite, which the cast and the
                        // clamps below turn into 0 or 200.
                        int pos = (int) (current / (float) total * maxPosition);
                        if (pos < 0) {
                            pos = 0;
                        }
                        if (pos > maxPosition) {
                            pos = maxPosition;
                        }
                        if (lastPosition != pos) {
                            lastPosition = pos;
                            listener.onPositionChanged(RyanMediaPlayer.this, pos);
                        }
                    }
                }
            }
        }
    };

    /**
     * Also detaches the listener, so messages already queued are ignored by the handler.
     */
    private void stopSendPosition() {
        stopSendPosition = true;
        listener = null;
    }

    @Override
    public void reset() {
        super.reset();
        stopSendPosition();
    }

    @Override
    public void stop() throws IllegalStateException {
        super.stop();
        stopSendPosition();
    }

    @Override
    public void release() {
        super.release();
        stopSendPosition();
    }

    private int lastPosition;

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                while (!stopSendPosition) {
                    Thread.sleep(200);
                    if (handler != null)
                        handler.sendEmptyMessage(WHAT_FROM_SEND_POSITION);
                }
            } catch (InterruptedException ex) {
                // interrupted: stop posting position updates
            }

        }
    };


    public interface RyanMediaPlayerListener {

        void onPositionChanged(MediaPlayer mp, int position);

        void onCompleted(MediaPlayer mp);

    }


}
