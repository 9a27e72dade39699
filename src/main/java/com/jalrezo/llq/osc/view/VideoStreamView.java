/*
 * Draws received Bitmap frames scaled to fit inside a plain View and reports touches on them in
 * frame pixels through a TouchCallback. setFrame stores each new bitmap, recycles the previous one
 * and recomputes the fit matrix. updateMatrix writes both the drawing matrix and contentRect,
 * which toStreamCoords uses to map touches. Taps and flings come from a GestureDetector, and drags
 * past 10 px come from onTouchEvent. Setters redraw with invalidate, so they belong on the UI
 * thread.
 */
package com.jalrezo.llq.osc.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * 视频流显示视图
 * 支持触摸事件、滑动等操作
 */
public class VideoStreamView extends View {

    private static final String TAG = "VideoStreamView";

    /**
     * Size of the current bitmap, updated by setFrame. Touch points are scaled to these
     * dimensions, so they are reported in the frame's own pixels.
     */
    public int frameWidth = 1920;
    public int frameHeight = 1080;

    public Paint bitmapPaint;
    public Paint textPaint;
    public Paint backgroundPaint;

    public String statusText = "未连接";
    public float fps = 0;
    public boolean connected = false;

    public Matrix frameMatrix;
    /**
     * Screen area covered by the drawn frame. It stays empty until a frame is set and the view has
     * a size, so toStreamCoords returns raw view coordinates until then.
     */
    public RectF contentRect;

    public TouchCallback touchCallback;

    public GestureDetector gestureDetector;

    public float downX, downY;
    public boolean dragging = false;

    public static final int TAP_ACTION = MotionEvent.ACTION_DOWN;

    /**
     * onTouch receives a tap as a press followed by a release 50 ms later, and drags as press,
     * moves and release. onSwipe receives fling endpoints with a duration in ms.
     */
    public interface TouchCallback {
        void onTouch(float x, float y, int action);

        void onSwipe(float startX, float startY, float endX, float endY, int duration);
    }

    public VideoStreamView(Context context) {
        super(context);
        init();
    }

    public VideoStreamView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoStreamView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public final void init() {
        frameMatrix = new Matrix();
        contentRect = new RectF();

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);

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
                if (e1 == null || e2 == null || touchCallback == null) {
                    return false;
                }

                float[] from = toStreamCoords(e1.getX(), e1.getY());
                float[] to = toStreamCoords(e2.getX(), e2.getY());

                float distance = (float) Math.sqrt(Math.pow(to[0] - from[0], 2) + Math.pow(to[1] - from[1], 2));
                // The duration is the frame-pixel distance divided by 5, clamped to 100–500 ms. A
                // 2000 px swipe gives 400 ms.
                int duration = Math.max(100, Math.min(500, (int) (distance / 5)));

                touchCallback.onSwipe(from[0], from[1], to[0], to[1], duration);
                return true;
            }
        });
    }

    public void setTouchCallback(TouchCallback callback) {
        this.touchCallback = callback;
    }

    /**
     * Scales the bitmap uniformly by the smaller view-to-frame ratio, then centers it. The post
     * order matters: the translation is applied after scaling, so the offsets are in view pixels.
     * Locals shadow the frame size fields, but both come from the same bitmap.
     */
    public final void updateMatrix() {
        if (frame == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }

        float viewWidth = getWidth();
        float viewHeight = getHeight();
        float frameWidth = frame.getWidth();
        float frameHeight = frame.getHeight();

        float scaleX = viewWidth / frameWidth;
        float scaleY = viewHeight / frameHeight;
        float scale = Math.min(scaleX, scaleY);

        float scaledWidth = frameWidth * scale;
        float scaledHeight = frameHeight * scale;
        float offsetX = (viewWidth - scaledWidth) / 2;
        float offsetY = (viewHeight - scaledHeight) / 2;

        frameMatrix.reset();
        frameMatrix.postScale(scale, scale);
        frameMatrix.postTranslate(offsetX, offsetY);

        contentRect.set(offsetX, offsetY, offsetX + scaledWidth, offsetY + scaledHeight);
    }

    public final float[] toStreamCoords(float x, float y) {
        if (contentRect.width() == 0 || contentRect.height() == 0) {
            return new float[] { x, y };
        }

        float ratioX = (x - contentRect.left) / contentRect.width();
        float ratioY = (y - contentRect.top) / contentRect.height();

        ratioX = Math.max(0, Math.min(1, ratioX));
        ratioY = Math.max(0, Math.min(1, ratioY));

        return new float[] {
                ratioX * frameWidth,
                ratioY * frameHeight
        };
    }

    public final void dispatchTouch(float x, float y, int action) {
        if (touchCallback == null) {
            return;
        }
        float[] p = toStreamCoords(x, y);
        touchCallback.onTouch(p[0], p[1], action);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(Color.BLACK);

        // Before the first frame, or after a disconnect clears it, only the black background and
        // the badge are drawn.
        if (frame != null && !frame.isRecycled()) {
            canvas.drawBitmap(frame, frameMatrix, bitmapPaint);
        }

        if (!connected || fps > 0) {
            String text = connected ? String.format("%.1f FPS", fps) : statusText;
            float textWidth = textPaint.measureText(text);
            canvas.drawRect(10, 10, 20 + textWidth, 50, backgroundPaint);
            canvas.drawText(text, 15, 40, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);

        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                dragging = false;
                break;

            case MotionEvent.ACTION_MOVE:
                float dx = x - downX;
                float dy = y - downY;
                // The drag threshold is 10 px on either axis from the down point. A drag first
                // sends the press at the down point.
                if (Math.abs(dx) > 10 || Math.abs(dy) > 10) {
                    if (!dragging) {
                        dispatchTouch(downX, downY, MotionEvent.ACTION_DOWN);
                    }
                    dragging = true;
                    dispatchTouch(x, y, MotionEvent.ACTION_MOVE);
                }
                break;

            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dispatchTouch(x, y, MotionEvent.ACTION_UP);
                }
                dragging = false;
                break;
        }

        return true;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
        if (connected) {
            statusText = "已连接";
        } else {
            statusText = "未连接";
            // The reference is dropped here without recycling, so the next onDraw paints black.
            frame = null;
        }
        invalidate();
    }

    public Bitmap frame;

    /**
     * The view takes ownership of the bitmap. Passing a new one recycles the old one, so callers
     * must not keep drawing into or reusing a bitmap after replacing it. Passing the same bitmap
     * again only redraws it.
     */
    public void setFrame(Bitmap frame) {
        if (frame == null) {
            Log.w(TAG, "收到空帧");
            return;
        }
        if (frame.isRecycled()) {
            Log.w(TAG, "收到已回收的帧");
            return;
        }
        Bitmap oldFrame = this.frame;
        this.frame = frame;
        this.frameWidth = frame.getWidth();
        this.frameHeight = frame.getHeight();
        Log.d(TAG, "收到帧: " + frameWidth + "x" + frameHeight);
        updateMatrix();
        invalidate();

        // Recycling happens after the swap, so onDraw never sees a recycled bitmap as the current
        // frame.
        if (oldFrame != null && oldFrame != frame && !oldFrame.isRecycled()) {
            oldFrame.recycle();
        }
    }

    public void setFps(float fps) {
        this.fps = fps;
        invalidate();
    }

    public void setStatusText(String text) {
        this.statusText = text;
        invalidate();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (frame != null && !frame.isRecycled()) {
            frame.recycle();
            frame = null;
        }
    }
}
