/*
 * Popup menu with four text entries that appears below an anchor view, shifted by fixed dp
 * offsets, and forwards whichever entry was tapped to a single listener. The constructor inflates
 * the layout and sizes the window to its content. It also makes the window focusable and closable
 * by outside touches, then wires every entry to the same click handler. The listener tells entries
 * apart by the view it receives.
 */
package com.lorvorio.xmini.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorvorio.xmini.R;
import com.lorvorio.xmini.XminiApplication;
import com.lorvorio.xmini.utils.ScreenUtils;

public class MenuPopup extends PopupWindow implements View.OnClickListener
{
    private TextView mTvScan;

    private TextView mTvTerms;

    private TextView mTvParty;

    private TextView mTvLogout;

    private OnPopListener mOnPopListener;

    public MenuPopup(Context context)
    {
        View view = LayoutInflater.from(context).inflate(R.layout.pop_menu, null);
        setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setContentView(view);
        setFocusable(true);
        setOutsideTouchable(true);
        // PopupWindow needs a background drawable for outside touches to dismiss it on older
        // platform versions, and a transparent one keeps that invisible.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        initView(view);
        initData();
        initEvent();
    }

    private void initView(View v)
    {
        mTvScan = v.findViewById(R.id.tv_scan);
        mTvTerms = v.findViewById(R.id.tv_terms);
        mTvParty = v.findViewById(R.id.tv_party);
        mTvLogout = v.findViewById(R.id.tv_logout);

    }

    private void initData()
    {

    }

    private void initEvent()
    {
        mTvScan.setOnClickListener(this);
        mTvTerms.setOnClickListener(this);
        mTvParty.setOnClickListener(this);
        mTvLogout.setOnClickListener(this);
    }

    public void display(View v)
    {
        // The offsets are in dp and converted to pixels for the current screen: -126 dp moves the
        // popup left of the anchor's left edge, and -22 dp pulls it up over the anchor.
        int x = ScreenUtils.dip2px(XminiApplication.getContext(), -126);

        int y = ScreenUtils.dip2px(XminiApplication.getContext(), -22);
        showAsDropDown(v, x, y);
    }

    public void setOnPopupListener(OnPopListener onPopupListener)
    {
        this.mOnPopListener = onPopupListener;
    }

    @Override
    public void onClick(View view)
    {
        // Closing is tied to having a listener, so with none set, taps leave the popup open.
        if (mOnPopListener != null)
        {
            mOnPopListener.onPopClick(view);
            dismiss();
        }
    }

    public interface OnPopListener
    {
        public void onPopClick(View view);
    }
}
