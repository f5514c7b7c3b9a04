/*
 * Shows an input dialog built from R.layout.dlg_prompt, with a message, a text field and OK/Cancel
 * buttons. The constructor prepares an AlertDialog.Builder and wires the buttons, which store the
 * entered text or null in mValue and dismiss the dialog held in mAlertDialog. show() displays it
 * without waiting, while showWaitOnDismiss() displays it and spins a nested Looper loop on the
 * calling thread until dismissal, then returns mValue. mAlertDialog is assigned by whichever show
 * method ran last, and the button handlers dismiss that dialog.
 */
package com.garrivan.scriptit.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garrivan.scriptit.R;

public class Prompt
{
    private Context mContext = null;
    private AlertDialog.Builder mDialog = null;
    private AlertDialog mAlertDialog = null;
    private TextView mTvItem = null;
    private EditText mEtItem = null;
    /**
     * Result slot: text from OK, null from Cancel; a back press or outside tap leaves it
     * unchanged, which is null on first use.
     */
    private String mValue = null;

    public Prompt(Context context, String title, String message, String defaultReply)
    {
        mContext = context;
        // Inflated without a parent, since the dialog supplies the container through setView.
        View view = LayoutInflater.from(mContext).inflate(R.layout.dlg_prompt, null);
        mTvItem = (TextView) view.findViewById(R.id.tvItem);
        mTvItem.setText(message);

        mEtItem = (EditText) view.findViewById(R.id.etInput);
        // Only a non-empty default is filled in, with the cursor after its last character; for
        // "abc" the selection is placed at 3.
        if (defaultReply.length() > 0)
        {
            mEtItem.setText(defaultReply);
            mEtItem.setSelection(defaultReply.length());
        }

        // Button - OK
        final Button bNext = (Button) view.findViewById(R.id.bt_ok);
        bNext.setOnClickListener
                (
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // The text is captured before dismiss so that the dismiss listener
                                // in showWaitOnDismiss sees the final value.
                                mValue = mEtItem.getText().toString();
                                mAlertDialog.dismiss();
                            }
                        }
                );

        // Button - Cancel
        final Button bCancel = (Button) view.findViewById(R.id.bt_cancel);
        bCancel.setOnClickListener
                (
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // Clears any value left by an earlier OK, so a cancelled prompt
                                // reports null.
                                mValue = null;
                                mAlertDialog.dismiss();
                            }
                        }
                );

        mDialog = new AlertDialog.Builder(context);
        mDialog.setTitle(title).setIcon(R.drawable.help).setView(view);
    }

    /*********************************************************************************
     * Display the prompt and return at once. The entered value is not returned,
     * only the dialog.
     ********************************************************************************/
    public final AlertDialog show()
    {
        // Each call creates and shows a new dialog from the same builder and replaces
        // mAlertDialog.
        mAlertDialog = mDialog.show();
        // Resize the dialog to make room for the soft keyboard
        mAlertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mAlertDialog.setCanceledOnTouchOutside(true);

        return mAlertDialog;
    }

    /*********************************************************************************
     * Display the prompt and block in a nested message loop until it is dismissed.
     * The dismiss listener posts a message whose handler throws, which ends the loop.
     * Returns the entered value, or null if cancelled.
     ********************************************************************************/
    final public  String showWaitOnDismiss()
    {
        // The no-argument Handler binds to the calling thread's Looper, so this method must run on
        // a thread that has one, such as the UI thread, for the message and the nested loop to
        // meet.
        Handler handler = new Handler()
        {
            @Override
            public void handleMessage(Message mesg)
            {
                throw new RuntimeException();
            }
        };

        mAlertDialog = mDialog.show();
        // Resize the dialog to make room for the soft keyboard
        mAlertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mAlertDialog.setCanceledOnTouchOutside(true);

        mAlertDialog.setOnDismissListener
        (
                new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        // The message is queued, not handled here, so the throw happens on a later
                        // pass of the loop, after onDismiss has returned.
                        handler.sendMessage(handler.obtainMessage());
                    }
                }
        );

        try
        {
            // While blocked here the thread keeps dispatching queued messages and input, so the
            // dialog's buttons and the rest of the UI still respond.
            Looper.loop();
        }
        catch(RuntimeException e)
        {
        }

        return mValue;
    }
}
