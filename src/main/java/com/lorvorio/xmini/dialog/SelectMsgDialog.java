/*
 * Two-button choice dialog that reports confirm and cancel taps to separate listener callbacks and
 * closes itself after either one. Unlike the other confirm dialogs here, both buttons dismiss, and
 * cancel also notifies the listener. setMsg can be called before show without failing.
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

public class SelectMsgDialog extends Dialog implements View.OnClickListener
{

    private TextView mTvName;

    private TextView mTvSure;

    private TextView mTvCancle;

    private OnEventClickListener mOnEventClickListener;

    public SelectMsgDialog(Context context)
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
        setContentView(R.layout.select_msg_dialog);
        // Touching outside closes the dialog without calling onCancleClick.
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

    public void setMsg(String msg)
    {
        // Before onCreate the views have not been found yet, so a message set then is silently
        // lost rather than applied later; call it after show().
        if (mTvName != null)
        {
            mTvName.setText(msg);
        }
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
            case R.id.tv_sure:
                if (mOnEventClickListener != null)
                    mOnEventClickListener.onSureClick(view);
                // dismiss runs whether or not a listener is set, so the dialog closes after either
                // button tap.
                dismiss();

                break;
            case R.id.tv_cancle:
                if (mOnEventClickListener != null)
                    mOnEventClickListener.onCancleClick(view);

                dismiss();
                break;
        }
    }

    public interface OnEventClickListener
    {

        public void onSureClick(View view);

        public void onCancleClick(View view);
    }

}
