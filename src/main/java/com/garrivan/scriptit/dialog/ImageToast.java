/*
 * Shows a long toast with a custom layout holding the given error text as soon as it is
 * constructed. The object keeps no state afterward.
 */
package com.garrivan.scriptit.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivan.scriptit.R;

public class ImageToast
{
	
	public ImageToast(Context context, String error)
	{
		View view = LayoutInflater.from(context).inflate(R.layout.toast_script_error, null);
		
		TextView textView = (TextView) view.findViewById(R.id.tv_title);
		textView.setText(error);

		Toast toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_LONG);

		toast.setView(view);
		toast.show();
	}	
}
