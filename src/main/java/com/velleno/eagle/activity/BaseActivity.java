/*
 * Base for activities that build their screen from onCreate in a fixed order: the abstract
 * setContentView(Bundle), then setUpView, then setUpListeners. Views therefore exist before
 * listeners are attached.
 */
package com.velleno.eagle.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public abstract class BaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(savedInstanceState);
        setUpView();
        setUpListeners();
    }

    public abstract void setContentView(Bundle savedInstanceState);

    public abstract void setUpView();

    public abstract void setUpListeners();
}
