/*
 * Shows a borderless terms dialog with optional custom text and button label, plus a line showing
 * the installed app's version name, read from the package manager. Constructor values are applied
 * in onCreate, whereas setMsg writes to the views directly and therefore needs the dialog shown
 * first. The accept button only dismisses, and outside taps cannot close the dialog.
 */
package com.lorvorio.xmini.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lorvorio.xmini.R;

public class TermsDialog extends Dialog
{

    private String msg;

    private TextView mTvMsg;

    private TextView mTvVersion;

    private Button mBtnAccept;

    private String EventMsg;

    private OnEventClickListener mOnEventClickListener;

    public TermsDialog(Context context)
    {
        super(context);
    }

    public TermsDialog(Context context, String msg)
    {
        super(context);
        this.msg = msg;
    }

    public TermsDialog(Context context, String msg, String eventMsg)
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
        setContentView(R.layout.dialog_terms);
        // With outside taps disabled, the dialog is left through the accept button or the back
        // key.
        setCanceledOnTouchOutside(false);
        initView();
        initData();
        initEvent();
    }

    private void initView()
    {
        mTvMsg = findViewById(R.id.tv_msg);
        mTvVersion = findViewById(R.id.tv_version);
        mBtnAccept = findViewById(R.id.btn_accept);
    }

    private void initData()
    {
        if (!TextUtils.isEmpty(msg))
        {
            mTvMsg.setText(msg);
        }

        if (!TextUtils.isEmpty(EventMsg))
            mBtnAccept.setText(EventMsg);

        // Set once at creation: the label is the fixed prefix followed by whatever getVersion
        // returns.
        mTvVersion.setText("App Version: " + getVersion());
    }

    private void initEvent()
    {
        mBtnAccept.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dismiss();
            }
        });
    }

    private String getVersion()
    {
        // Fallback used only if the lookup of the app's own package throws. If the package
        // declares no version name, versionName is null and the label reads "App Version: null".
        String versionName = "1.00.00";
        try
        {
            PackageInfo packageInfo =
                    getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            versionName = packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Empty arguments leave the current text unchanged, and calling this before the first show()
     * hits null views.
     */
    public void setMsg(String msg, String eventMsg)
    {
        if (!TextUtils.isEmpty(msg))
        {
            mTvMsg.setText(msg);
        }
        if (!TextUtils.isEmpty(eventMsg))
            mBtnAccept.setText(eventMsg);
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
