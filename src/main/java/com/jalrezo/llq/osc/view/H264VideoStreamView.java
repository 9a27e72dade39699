/*
 * Shows a decoded H.264 stream on a SurfaceView and turns touches on it into tap, drag and swipe
 * commands in stream pixels. Surface lifecycle events go to a SurfaceCallback. waitForSurface arms
 * a one-shot pending callback that surfaceCreated serves before the regular one, and while it is
 * armed, destroy notifications are skipped. updateRenderRect recomputes the letterboxed area from
 * the content size when the view or surface resizes, and toStreamCoords maps view points through
 * that area. Touches are sent by dispatchTouch and onFling through the stream client of the
 * FullscreenStreamActivity set as the touch listener, and dispatchDraw paints a status or FPS
 * badge on top.
 */
package com.jalrezo.llq.osc.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.jalrezo.llq.osc.ui.activity.FullscreenStreamActivity;

/**
 * H.264 视频流显示视图
 * 使用 SurfaceView 接收解码后的视频帧
 * 支持触摸事件、滑动等操作
 */
public class H264VideoStreamView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "H264VideoStreamView";

    /**
     * Target size for outgoing touch coordinates: a point mapped by toStreamCoords is scaled to
     * these dimensions, not to the content size.
     */
    public int streamWidth = 1920;
    public int streamHeight = 1080;

    /**
     * Only the aspect ratio matters here: updateRenderRect fits this size into the view to find
     * where the picture lies.
     */
    public int contentWidth = 1280;
    public int contentHeight = 720;

    /**
     * Letterboxed picture area in view pixels. It stays zero until updateRenderRect runs with a
     * non-empty view, and toStreamCoords passes points through unchanged until then.
     */
    public float renderWidth;
    public float renderHeight;
    public float offsetX;
    public float offsetY;

    public Paint textPaint;
    public Paint backgroundPaint;
    public String statusText = "未连接";
    public float fps = 0;
    public boolean connected = false;

    public GestureDetector gestureDetector;

    public SurfaceCallback surfaceCallback;
    /**
     * One-shot callback from waitForSurface. It is cleared before it is invoked, so it fires at
     * most once per arming.
     */
    public SurfaceCallback pendingCallback;
    public boolean waitingForSurface = false;

    /**
     * Receives the drawing Surface each time one becomes usable, and is told when it goes away. A
     * decoder can bind or unbind its output here.
     */
    public interface SurfaceCallback {
        void onSurfaceAvailable(Surface surface);

        void onSurfaceDestroyed();
    }

    /**
     * Has no methods. dispatchTouch and onFling cast whatever is stored here to
     * FullscreenStreamActivity and use its streamClient.
     */
    public interface StreamTouchListener {
    }

    public StreamTouchListener touchListener;

    /**
     * Finger-down point of the current gesture. Move distances for the 10 px drag test are
     * measured from it.
     */
    public float downX, downY;
    public boolean dragging = false;

    /**
     * Sent as the tap's press action.
     */
    public static final int TAP_ACTION = MotionEvent.ACTION_DOWN;

    public H264VideoStreamView(Context context) {
        super(context);
        init();
    }

    public H264VideoStreamView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public H264VideoStreamView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public final void init() {
        getHolder().addCallback(this);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(32);
        textPaint.setAntiAlias(true);
        textPaint.setShadowLayer(2, 1, 1, Color.BLACK);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.parseColor("#80000000"));
        backgroundPaint.setStyle(Paint.Style.FILL);

        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A confirmed single tap becomes a press at the tap point and then a release 50 ms
                // later. The remote side therefore sees a short, complete tap.
                dispatchTouch(
                        e.getX(),
                        e.getY(),
                        TAP_ACTION);
                // The point is read now: the detector recycles e when the next press arrives.
                float x = e.getX(), y = e.getY();
                postDelayed(() -> dispatchTouch(
                        x,
                        y,
                        MotionEvent.ACTION_UP), 50);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                Log.d(TAG, "长按: (" + e.getX() + ", " + e.getY() + ")");
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null || e2 == null || touchListener == null) {
                    return false;
                }

                float[] from = toStreamCoords(e1.getX(), e1.getY());
                float[] to = toStreamCoords(e2.getX(), e2.getY());

                // Swipe duration is the stream-space distance divided by 5, clamped to 100–500 ms.
                // A distance of 1000 gives 200 ms, and a distance of 300 gives 60, which is raised
                // to 100.
                float distance = (float) Math.sqrt(Math.pow(to[0] - from[0], 2) + Math.pow(to[1] - from[1], 2));
                int duration = Math.max(100, Math.min(500, (int) (distance / 5)));

                // 触摸回调由 FullscreenStreamActivity 实现，直接通过其流客户端发送滑动
                FullscreenStreamActivity activity = (FullscreenStreamActivity) touchListener;
                if (activity.streamClient != null && activity.streamClient.isConnected()) {
                    activity.streamClient.sendSwipe((int) from[0], (int) from[1], (int) to[0], (int) to[1], duration);
                }
                return true;
            }
        });
    }

    public void setSurfaceCallback(SurfaceCallback callback) {
        this.surfaceCallback = callback;
        // If the surface is already valid, the callback is served now because surfaceCreated will
        // not run again for it. A later recreation also calls it through surfaceCreated.
        if (getHolder().getSurface().isValid()) {
            callback.onSurfaceAvailable(getHolder().getSurface());
        }
    }

    public void setTouchCallback(StreamTouchListener listener) {
        this.touchListener = listener;
    }

    /**
     * Arms the pending callback. It is served by the next surfaceCreated or, if a valid surface
     * already exists, by a check 2000 ms later, whichever comes first. The waitingForSurface flag
     * stops the second path from firing again.
     */
    public void waitForSurface(SurfaceCallback callback) {
        Log.e(TAG, ">>> waitForSurface() 被调用, 当前 surface=" + getSurface());
        waitingForSurface = true;
        pendingCallback = callback;

        postDelayed(() -> {
            Surface existingSurface = getSurface();
            Log.e(TAG, ">>> waitForSurface() 延迟检查, surface=" + existingSurface);
            if (existingSurface != null && waitingForSurface) {
                Log.e(TAG, ">>> Surface 已存在，立即执行回调");
                waitingForSurface = false;
                SurfaceCallback cb = pendingCallback;
                pendingCallback = null;
                cb.onSurfaceAvailable(existingSurface);
            }
        }, 2000);
    }

    /**
     * Returns null instead of an invalid Surface, so callers can test for availability with a null
     * check.
     */
    public Surface getSurface() {
        SurfaceHolder holder = getHolder();
        if (holder != null && holder.getSurface().isValid()) {
            return holder.getSurface();
        }
        return null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Surface surface = holder.getSurface();
        Log.e(TAG,
                ">>> surfaceCreated() " + "surface=" + surface + ", isWaiting=" + waitingForSurface + ", pendingCallback="
                        + pendingCallback);
        // A pending waiter takes priority: when it is served, the regular surfaceCallback is not
        // called for this creation.
        if (waitingForSurface && pendingCallback != null) {
            Log.e(TAG, "执行等待的 Surface 回调");
            waitingForSurface = false;
            SurfaceCallback callback = pendingCallback;
            pendingCallback = null;
            callback.onSurfaceAvailable(surface);
        } else if (surfaceCallback != null) {
            Log.e(TAG, "执行普通 surfaceCallback");
            surfaceCallback.onSurfaceAvailable(surface);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "Surface 尺寸变更: " + width + "x" + height);
        updateRenderRect();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.e(TAG, ">>> surfaceDestroyed() " + "isWaitingForNewSurface=" + waitingForSurface);
        // While waiting for a new surface, teardown of the old one is not reported, so the
        // consumer keeps its state for the replacement.
        if (!waitingForSurface && surfaceCallback != null) {
            Log.e(TAG, "通知 Surface 销毁");
            surfaceCallback.onSurfaceDestroyed();
        } else {
            Log.e(TAG, "跳过 Surface 销毁通知（正在等待新 Surface）");
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateRenderRect();
    }

    /**
     * Fits the content into the view, centered. With a 2400x1080 view and 1280x720 content, the
     * scales are 1.875 and 1.5. The smaller one, 1.5, gives a render size of 1920x1080, with
     * offsetX 240 and offsetY 0.
     */
    public final void updateRenderRect() {
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        // A zero size would divide by zero or produce an empty area, so the previous rect is kept
        // instead.
        if (viewWidth == 0 || viewHeight == 0 || contentWidth == 0 || contentHeight == 0) {
            return;
        }

        float scaleX = (float) viewWidth / contentWidth;
        float scaleY = (float) viewHeight / contentHeight;
        float scale = Math.min(scaleX, scaleY);

        renderWidth = contentWidth * scale;
        renderHeight = contentHeight * scale;
        offsetX = (viewWidth - renderWidth) / 2;
        offsetY = (viewHeight - renderHeight) / 2;

        Log.d(TAG, "渲染区域: " + offsetX + "," + offsetY + " - " + renderWidth + "x" + renderHeight);
    }

    /**
     * Converts a view point to stream pixels via the fraction of the render area it falls at.
     * Points in the bars clamp to the nearest edge. With the rect above, (1200, 540) gives ratios
     * 0.5 and 0.5, which map to (960, 540) for a 1920x1080 stream.
     */
    public final float[] toStreamCoords(float x, float y) {
        if (renderWidth == 0 || renderHeight == 0) {
            return new float[] { x, y };
        }

        float ratioX = (x - offsetX) / renderWidth;
        float ratioY = (y - offsetY) / renderHeight;

        ratioX = Math.max(0, Math.min(1, ratioX));
        ratioY = Math.max(0, Math.min(1, ratioY));

        return new float[] {
                ratioX * streamWidth,
                ratioY * streamHeight
        };
    }

    /**
     * Does nothing unless a listener is set and the client reports being connected, so touches
     * before connecting are dropped.
     */
    public final void dispatchTouch(float x, float y, int action) {
        if (touchListener == null) {
            return;
        }
        float[] p = toStreamCoords(x, y);
        // 触摸回调由 FullscreenStreamActivity 实现，直接通过其流客户端发送触摸
        FullscreenStreamActivity activity = (FullscreenStreamActivity) touchListener;
        if (activity.streamClient != null && activity.streamClient.isConnected()) {
            activity.streamClient.sendTouch((int) p[0], (int) p[1], action);
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // The badge shows status text while disconnected, and the frame rate once connected with
        // fps above 0. Otherwise it is hidden. The box spans x 10 to textWidth+20 and y 10 to 50,
        // with the text baseline at 40.
        if (!connected || fps > 0) {
            String text = connected ? String.format("%.1f FPS", fps) : statusText;
            float textWidth = textPaint.measureText(text);
            canvas.drawRect(10, 10, 20 + textWidth, 50, backgroundPaint);
            canvas.drawText(text, 15, 40, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event, so taps and flings are sent from its callbacks. The
        // switch below handles only slow drags.
        gestureDetector.onTouchEvent(event);

        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();

        // Actions other than the single-pointer down, move and up are ignored.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                dragging = false;
                break;

            case MotionEvent.ACTION_MOVE:
                float dx = x - downX;
                float dy = y - downY;
                // A drag starts once the finger moves more than 10 px from the down point on
                // either axis, and first sends the press at the down point. After that, only moves
                // beyond this threshold are forwarded.
                if (Math.abs(dx) > 10 || Math.abs(dy) > 10) {
                    if (!dragging) {
                        dispatchTouch(downX, downY, MotionEvent.ACTION_DOWN);
                    }
                    dragging = true;
                    dispatchTouch(x, y, MotionEvent.ACTION_MOVE);
                }
                break;

            case MotionEvent.ACTION_UP:
                // A press that never passed the drag threshold sends no release here; the gesture
                // detector's tap path handles it.
                if (dragging) {
                    dispatchTouch(x, y, MotionEvent.ACTION_UP);
                }
                dragging = false;
                break;
        }

        return true;
    }

    /**
     * Uses postInvalidate, so this and the other setters can be called from a non-UI thread.
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
        if (connected) {
            statusText = "已连接";
        } else {
            statusText = "未连接";
        }
        postInvalidate();
    }

    public void setFps(float fps) {
        this.fps = fps;
        postInvalidate();
    }

    public void setStatusText(String text) {
        this.statusText = text;
        postInvalidate();
    }
}
