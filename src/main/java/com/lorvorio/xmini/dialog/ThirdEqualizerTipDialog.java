/*
 * Borderless tip dialog with a message and one close button, either of which can be overridden
 * from the constructor or from setMsg. Constructor values are kept in fields and copied into the
 * views during onCreate, so they work before show(). setMsg writes to the views directly and needs
 * the dialog already created. The button only dismisses, and outside taps are ignored.
 */
package com.lorvorio.xmini.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lorvorio.xmini.R;

public class ThirdEqualizerTipDialog extends Dialog
{

    private String msg;

    private TextView mTvMsg;

    private Button mBtnCloset;

    private String EventMsg;

    private OnEventClickListener mOnEventClickListener;

    public ThirdEqualizerTipDialog(Context context)
    {
        super(context);
    }

    public ThirdEqualizerTipDialog(Context context, String msg)
    {
        super(context);
        this.msg = msg;
    }

    public ThirdEqualizerTipDialog(Context context, String msg, String eventMsg)
    {
        super(context);
        this.msg = msg;
        this.EventMsg = eventMsg;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new BitmapDrawable());
        setContentView(R.layout.dialog_third_equalizeer_tip);
        setCanceledOnTouchOutside(false);
        initView();
        initData();
        initEvent();
    }

    private void initView()
    {
        // These lookups run after setContentView, which must come first or findViewById returns
        // null.
        mTvMsg = findViewById(R.id.tv_msg);
        mBtnCloset = findViewById(R.id.btn_close);
    }

    private void initData()
    {
        // An empty or null message keeps the layout's default text, and an empty button label is
        // handled the same way.
        if (!TextUtils.isEmpty(msg))
        {
            mTvMsg.setText(msg);
        }

        if (!TextUtils.isEmpty(EventMsg))
            mBtnCloset.setText(EventMsg);
    }

    private void initEvent()
    {
        mBtnCloset.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dismiss();
            }
        });

    }

    /**
     * Each argument is applied independently: for example, setMsg("", "OK") keeps the current
     * message and relabels the button to OK. Call this only after show().
     */
    public void setMsg(String msg, String eventMsg)
    {
        if (!TextUtils.isEmpty(msg))
        {
            mTvMsg.setText(msg);
        }
        if (!TextUtils.isEmpty(eventMsg))
            mBtnCloset.setText(eventMsg);
    }

    public void setOnEventClickListenner(OnEventClickListener onEventClickListenner)
    {
        this.mOnEventClickListener = onEventClickListenner;
    }

    public interface OnEventClickListener
    {
        public void onEventClick(View v);
    }
}
