/*
 * Shows a box's screen live. Its own StreamClient connects and sends start_stream, and the reply
 * sets the stream size on the view. After that, each frame push is Base64-decoded and fed to an
 * H.264 MediaCodec that renders onto the view's surface. The decoder exists only while a surface
 * does, since the surface callbacks create and release it. The synchronized start, stop and decode
 * methods share it across the UI and connection threads. onPush also counts frames to report the
 * rate about once per second.
 */
package com.jalrezo.llq.osc.ui.activity;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.Surface;

import androidx.base.StreamClient;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.base.BaseActivity;
import com.jalrezo.llq.osc.view.H264VideoStreamView;

import org.json.JSONObject;

import java.nio.ByteBuffer;

/**
 * 远程画面: the box's screen (extra "device_ip") as an H.264 stream decoded onto
 * H264VideoStreamView, whose taps and swipes go back to the box at stream coordinates.
 */
public class FullscreenStreamActivity extends BaseActivity implements H264VideoStreamView.StreamTouchListener {

    public H264VideoStreamView streamView;
    public StreamClient streamClient;
    public MediaCodec decoder;
    public volatile int frameCount;
    public long fpsSince;

    @Override
    public int getLayoutId() {
        return R.layout.activity_fullscreen_stream;
    }

    @Override
    public void init() {
        streamView = findViewById(R.id.streamView);
        streamView.setTouchCallback(this);
        streamView.setStatusText("连接中...");
        // the surface comes after layout; each new one (after the app comes back) gets a decoder
        streamView.surfaceCallback = new H264VideoStreamView.SurfaceCallback() {
            @Override
            public void onSurfaceAvailable(Surface surface) {
                startDecoder(surface);
            }

            @Override
            public void onSurfaceDestroyed() {
                stopDecoder();
            }
        };

        streamClient = new StreamClient(getIntent().getStringExtra("device_ip"), this::onPush);
        streamClient.connect(new DeviceControlActivity.DeviceCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                streamClient.send("start_stream", new JSONObject(), streamStarted);
            }

            @Override
            public void onError(String error) {
                streamView.setStatusText("连接失败");
            }
        });
    }

    /** The box answers start_stream with its screen size, the stream's coordinate space. */
    public final DeviceControlActivity.DeviceCallback streamStarted = new DeviceControlActivity.DeviceCallback() {
        @Override
        public void onSuccess(JSONObject result) {
            runOnUiThread(() -> {
                // optInt falls back to the view's current size when the reply lacks width or
                // height. Stream and content size are set together, then the render rectangle is
                // recomputed.
                streamView.streamWidth = streamView.contentWidth = result.optInt("width", streamView.streamWidth);
                streamView.streamHeight = streamView.contentHeight = result.optInt("height", streamView.streamHeight);
                streamView.updateRenderRect();
                streamView.setConnected(true);
                // Starts the first frame-rate window when the stream begins.
                fpsSince = SystemClock.elapsedRealtime();
            });
        }

        @Override
        public void onError(String error) {
            streamView.setStatusText(error);
        }
    };

    /** Frames come as pushes, on the connection's thread. */
    public void onPush(String action, Object payload) {
        if (!"frame".equals(action)) return;
        try {
            decode(Base64.decode(((JSONObject) payload).optString("data"), Base64.DEFAULT));
        } catch (RuntimeException e) {
            Log.w("FullscreenStream", "frame dropped: " + e);
        }
        frameCount++;
        long now = SystemClock.elapsedRealtime();
        if (now - fpsSince >= 1000) {
            // The rate covers the elapsed window; for example, 45 frames in 1500 ms gives 30.0
            // fps. The count and window start then reset.
            streamView.setFps(frameCount * 1000f / (now - fpsSince));
            frameCount = 0;
            fpsSince = now;
        }
    }

    public synchronized void startDecoder(Surface surface) {
        try {
            MediaCodec codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            // The format uses the stream size known at the moment the surface appears.
            codec.configure(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                    streamView.streamWidth, streamView.streamHeight), surface, null, 0);
            codec.start();
            decoder = codec;
        } catch (Exception e) {
            streamView.setStatusText("解码器不可用");
        }
    }

    public synchronized void stopDecoder() {
        // decoder is null when no surface exists or the codec failed to start, so stopping twice
        // does nothing.
        if (decoder != null) {
            decoder.stop();
            decoder.release();
            decoder = null;
        }
    }

    private synchronized void decode(byte[] frame) {
        // Frames arriving while no decoder exists are dropped.
        if (decoder == null) return;
        // Waits up to 10 ms for an input buffer; if none frees up, the frame is not queued.
        int in = decoder.dequeueInputBuffer(10000);
        if (in >= 0) {
            ByteBuffer buffer = decoder.getInputBuffer(in);
            buffer.clear();
            buffer.put(frame);
            // The presentation time is the arrival time in microseconds.
            decoder.queueInputBuffer(in, 0, frame.length, System.nanoTime() / 1000, 0);
        }
        // Output is drained without waiting, and each buffer is rendered to the surface. Any
        // negative code, such as try-again or format-changed, ends the drain until the next frame.
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int out;
        while ((out = decoder.dequeueOutputBuffer(info, 0)) >= 0) decoder.releaseOutputBuffer(out, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        streamClient.close();
        stopDecoder();
    }
}
