// Test stand-in for a preview surface that already exists, as once the window shows: the holder
// hands out a valid Surface. Its callbacks get surfaceCreated only when a test calls it.
package com.jalrezo.llq.osc.ui;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowLiveSurface extends ShadowSurfaceView {
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        // Created once per holder, so every getSurface call returns the same Surface.
        private final Surface surface = new Surface(new SurfaceTexture(0));

        @Override
        public Surface getSurface() {
            return surface;
        }
    };

    /**
     * Callbacks the activity registers through getHolder are therefore the ones a test reads back
     * from getFakeSurfaceHolder.
     */
    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }
}
