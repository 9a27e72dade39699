/*
 * Shows a player's video on a SurfaceView and sizes the view to fit the video. The player passed
 * to attachToPlayer gets the holder as its display each time the surface changes, so frames only
 * reach the surface once a player is attached before that callback. Video size, scale type and
 * rotation all go into one MeasureHelper, and onMeasure asks it for the final dimensions.
 * setVideoSize and setScaleType request a new layout so those changes take effect.
 */
package com.jalrezo.llq.osc.player.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.annotation.NonNull;
import xyz.doikki.videoplayer.player.AbstractPlayer;
import xyz.doikki.videoplayer.render.IRenderView;
import xyz.doikki.videoplayer.render.MeasureHelper;

/**
 * SurfaceView 渲染器
 */
public class SurfaceRenderView extends SurfaceView implements IRenderView, SurfaceHolder.Callback {

    /**
     * Holds the video size, scale mode and rotation that onMeasure turns into the measured size.
     * The three setters below all write into this one helper.
     */
    public MeasureHelper measureHelper = new MeasureHelper();
    public AbstractPlayer player;

    public SurfaceRenderView(Context context) {
        super(context);
        SurfaceHolder holder = getHolder();
        // Registering this view as the callback is what lets surfaceChanged pass the holder to the
        // player. Each constructor repeats these steps, so the view works whether it is built in
        // code or inflated from XML.
        holder.addCallback(this);
        holder.setFormat(PixelFormat.RGBA_8888);
    }

    public SurfaceRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        holder.setFormat(PixelFormat.RGBA_8888);
    }

    public SurfaceRenderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        holder.setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public void attachToPlayer(@NonNull AbstractPlayer player) {
        this.player = player;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setVideoSize(int videoWidth, int videoHeight) {
        // Zero or negative sizes are ignored, which leaves the helper's previous size and the
        // current layout unchanged.
        if (videoWidth > 0 && videoHeight > 0) {
            measureHelper.setVideoSize(videoWidth, videoHeight);
            requestLayout();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measured size comes from measureHelper and the parent's specs, so any change to its
        // fields only shows after requestLayout.
        int[] measure = measureHelper.doMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(measure[0], measure[1]);
    }

    @Override
    public void setScaleType(int scaleType) {
        measureHelper.setScreenScale(scaleType);
        requestLayout();
    }

    @Override
    public void setVideoRotation(int degree) {
        measureHelper.setVideoRotation(degree);
        // The helper records the angle for measuring, while setRotation turns the view itself. No
        // requestLayout is issued here, so a new measurement only happens on the next layout pass.
        setRotation(degree);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The holder is handed over on every change, since surfaceCreated does nothing. A player
        // attached after the surface exists therefore gets the display on the next change. With no
        // player, the change is ignored.
        if (player != null) {
            player.setDisplay(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    public Bitmap doScreenShot() {
        // a SurfaceView's picture cannot be read back from the view
        return null;
    }

    @Override
    public void release() {
    }
}
