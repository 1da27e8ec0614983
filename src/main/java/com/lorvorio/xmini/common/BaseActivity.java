package com.lorvorio.xmini.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.widget.Toolbar;

import com.lorvorio.xmini.R;

/**
 * Base of every screen. onCreate sets the layout, then runs initToolbar, initPresenter, initView,
 * initData and initEvent in that order, so a subclass's own onCreate finds all of them done.
 */
public abstract class BaseActivity<P extends BasePresenter> extends FragmentActivity {

    protected P mPresenter;

    protected Toolbar mToolbar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayout());
        initToolbar();
        initPresenter();
        initView();
        initData();
        initEvent();
    }

    protected abstract int getLayout();

    protected abstract void initPresenter();

    protected abstract void initView();

    protected abstract void initData();

    protected abstract void initEvent();

    /**
     * Uses the layout's R.id.toolbar as the action bar. A layout without one leaves mToolbar null.
     */
    protected void initToolbar() {
        mToolbar = findViewById(R.id.toolbar);
        if (mToolbar != null) {
            setActionBar(mToolbar);
        }
    }

    public void gotoActivity(Class<?> clazz) {
        startActivity(new Intent(this, clazz));
    }
}
