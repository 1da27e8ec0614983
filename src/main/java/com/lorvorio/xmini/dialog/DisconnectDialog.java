/*
 * Borderless confirm dialog that shows a device name and passes a confirm tap to a listener, while
 * a cancel tap just closes it. Views are looked up in onCreate, so setDeviceName only works after
 * the dialog has been shown. The listener can be set at any time because the click handler reads
 * it on each tap.
 */
package com.lorvorio.xmini.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lorvorio.xmini.R;

public class DisconnectDialog extends Dialog implements View.OnClickListener
{
    private TextView mTvName;

    private TextView mTvSure;

    private TextView mTvCancle;

    private OnEventClickListener mOnEventClickListener;

    public DisconnectDialog(Context context)
    {
        super(context);
    }

    public void setOnEventClickListener(OnEventClickListener onEventClickListener)
    {
        this.mOnEventClickListener = onEventClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new BitmapDrawable());
        setContentView(R.layout.disconnect_dialog);
        // Unlike the connect and message dialogs, a tap outside closes this one, and that path
        // does not reach the listener.
        setCanceledOnTouchOutside(true);
        initView();
        initData();
        initEvent();
    }

    private void initView()
    {
        mTvName = findViewById(R.id.tv_name);
        mTvSure = findViewById(R.id.tv_sure);
        mTvCancle = findViewById(R.id.tv_cancle);
    }

    private void initData()
    {

    }

    /**
     * show() must have run first, because mTvName stays null until onCreate looks it up.
     */
    public void setDeviceName(String name)
    {
        mTvName.setText(name);
    }

    private void initEvent()
    {
        mTvSure.setOnClickListener(this);
        mTvCancle.setOnClickListener(this);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            // Confirm does not dismiss the dialog itself, so the listener decides whether it
            // closes; with no listener set, the tap does nothing.
            case R.id.tv_sure:
                if (mOnEventClickListener != null)
                    mOnEventClickListener.onEventClick(view);
                break;
            case R.id.tv_cancle:
                dismiss();
                break;
        }
    }

    public interface OnEventClickListener
    {

        public void onEventClick(View view);
    }
}
