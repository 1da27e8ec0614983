/*
 * Builds an untitled information dialog from a layout and wires its single close control.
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

/**
 * Information shown on the first run, with its text in the layout. It closes only through its
 * OK button.
 */
public class FirstInfoDialog extends Dialog
{
    private TextView mTvSure;

    public FirstInfoDialog(Context context)
    {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The title feature must be dropped before setContentView, because the platform throws
        // once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // An empty BitmapDrawable draws nothing, so the window frame is transparent and only the
        // layout shows.
        getWindow().setBackgroundDrawable(new BitmapDrawable());
        setContentView(R.layout.dialog_first_info);
        setCanceledOnTouchOutside(false);
        // The layout must contain tv_sure, or the next call fails on a null view.
        mTvSure = findViewById(R.id.tv_sure);
        mTvSure.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dismiss();
            }
        });
    }
}
