/*
 * Base for screens: onCreate sets the layout from getLayoutId() and then calls init(), so
 * subclasses find their views in init. It also supplies intent helpers and an AutoSize setting
 * that scales layouts to a 360 dp design width.
 */
package com.jalrezo.llq.osc.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import me.jessyan.autosize.internal.CustomAdapt;

/** A screen whose layout is getLayoutId(), set up by init(). */
public abstract class BaseActivity extends AppCompatActivity implements CustomAdapt {
    public Context mContext;

    public abstract int getLayoutId();

    public abstract void init();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // The content view is set before init() so that findViewById calls in init() return the
        // layout's views.
        setContentView(getLayoutId());
        init();
    }

    public void jumpActivity(Class<?> cls) {
        jumpActivity(cls, null);
    }

    public void jumpActivity(Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(mContext, cls);
        // A null bundle just starts the screen without extras.
        if (bundle != null) intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public boolean isBaseOnWidth() {
        return true;
    }

    @Override
    public float getSizeInDp() {
        // With isBaseOnWidth true, AutoSize scales the screen width to 360 dp, so layout sizes are
        // written for a 360 dp-wide screen.
        return 360;
    }
}
