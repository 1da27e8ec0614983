/*
 * Borderless message dialog with one button. Its text and button label come from the constructor
 * or from setMsg, and a button tap notifies an optional listener and then always closes the
 * dialog. Constructor values are stored and applied in initData during onCreate, whereas setMsg
 * writes straight to the views and so needs the dialog to have been shown. Outside taps do not
 * close it.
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

public class MsgShowDialog extends Dialog
{

    private String msg;

    private TextView mTvMsg;

    private Button mBtnCloset;

    private String EventMsg;

    private OnEventClickListener mOnEventClickListener;

    public MsgShowDialog(Context context)
    {
        super(context);
    }

    public MsgShowDialog(Context context, String msg)
    {
        super(context);
        this.msg = msg;
    }

    public MsgShowDialog(Context context, String msg, String eventMsg)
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
        setContentView(R.layout.dialog_msg_show);
        setCanceledOnTouchOutside(false);
        initView();
        initData();
        initEvent();
    }

    private void initView()
    {
        mTvMsg = findViewById(R.id.tv_msg);
        mBtnCloset = findViewById(R.id.btn_close);
    }

    private void initData()
    {
        // Empty or null values keep the layout's own text; for example, a null eventMsg leaves the
        // default button label in place.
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
                // The listener runs before dismiss, so it still sees the dialog showing.
                if (mOnEventClickListener != null)
                    mOnEventClickListener.onEventClick(view);
                dismiss();
            }
        });

    }

    /**
     * Valid only after the first show(), when initView has found mTvMsg; an empty argument is
     * ignored.
     */
    public void setMsg(String msg)
    {
        if (!TextUtils.isEmpty(msg))
        {
            mTvMsg.setText(msg);
        }
    }

    public void setMsg(String msg, String eventMsg)
    {
        if (!TextUtils.isEmpty(msg))
        {
            mTvMsg.setText(msg);
        }
        if (!TextUtils.isEmpty(eventMsg))
            mBtnCloset.setText(eventMsg);
    }

    /**
     * Can be set any time before the button is tapped, since the click handler reads the field on
     * each tap.
     */
    public void setOnEventClickListenner(OnEventClickListener onEventClickListenner)
    {
        this.mOnEventClickListener = onEventClickListenner;
    }

    public interface OnEventClickListener
    {
        public void onEventClick(View v);
    }
}
