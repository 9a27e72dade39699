package com.jalrezo.llq.osc.player.render;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.base.ag0;
import androidx.base.i70;

import xyz.doikki.videoplayer.player.a;

/**
 * SurfaceView 渲染器
 */
public class SurfaceRenderView extends SurfaceView implements i70, SurfaceHolder.Callback {

    public ag0 videoSize = new ag0();
    public a player;

    public SurfaceRenderView(Context context) {
        super(context);
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        // Every constructor registers the callback and requests a 32-bit RGBA surface, so the view
        // behaves the same whether it is created in code or inflated from XML.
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
    public void a(@NonNull a player) {
        this.player = player;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void b(int videoWidth, int videoHeight) {
        // Zero or negative sizes are ignored, so the last valid size stays and no relayout is
        // triggered.
        if (videoWidth > 0 && videoHeight > 0) {
            videoSize.a = videoWidth;
            videoSize.b = videoHeight;
            requestLayout();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measured size comes from videoSize and the parent's specs, so any change to its
        // fields only shows after requestLayout.
        int[] measure = videoSize.a(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(measure[0], measure[1]);
    }

    @Override
    public void setScaleType(int scaleType) {
        // Relayout is needed so the new scale type is applied at the next measure.
        videoSize.c = scaleType;
        requestLayout();
    }

    @Override
    public void setVideoRotation(int degree) {
        videoSize.d = degree;
        // Rotation is applied to the view itself and no relayout is requested.
        setRotation(degree);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The holder reaches the player only here, which runs after creation and on every size or
        // format change. A player set later gets nothing until the next change.
        if (player != null) {
            player.o(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    public void release() {
    }
}
