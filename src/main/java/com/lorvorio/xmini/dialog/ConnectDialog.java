/*
 * Shows a borderless "connecting" dialog with a cancel button. If the dialog is still on screen
 * after 30 seconds, it is replaced by a message dialog saying the named device could not be
 * reached. The failure dialog is built in the constructor, so the timeout only has to show it.
 */
package com.lorvorio.xmini.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.lorvorio.xmini.R;

public class ConnectDialog extends Dialog
{
    private Context mContext;

    private MsgShowDialog mMsgShowDialog;

    public ConnectDialog(Context context, String deviceName)
    {
        super(context);
        // The failure text includes deviceName exactly as passed in, and the button label comes
        // from the close string resource.
        mMsgShowDialog =
                new MsgShowDialog(context, "Unable to connect to " + deviceName, context.getString(R.string.close));
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new BitmapDrawable());

        setContentView(R.layout.dialog_connect);
        Button btCancel = findViewById(R.id.bt_cancel);
        btCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dismiss();
            }
        });

        // Taps outside the dialog leave it open, so the cancel button, the back key or the timeout
        // must close it.
        setCanceledOnTouchOutside(false);

        // Still connecting after 30 seconds: show the failure message instead
        new Handler().postDelayed(new Runnable()
        {
            public void run()
            {
                if (ConnectDialog.this.isShowing())
                {
                    mMsgShowDialog.show();
                    ConnectDialog.this.dismiss();
                }
            }
        }, 30000);
    }
}
