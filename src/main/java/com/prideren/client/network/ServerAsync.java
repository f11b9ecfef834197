/*
 * Base AsyncTask that shows a non-cancelable progress dialog while a subclass's doInBackground
 * runs.
 */
package com.prideren.client.network;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

public abstract class ServerAsync extends AsyncTask<String, Integer, Integer> {
	private Dialog dialog;
	private Context context;
	private String prompt;
	
	public ServerAsync(Context context, String prompt)
	{
		this.context = context;
		this.prompt = prompt;
	}
	
	/**
	 * A null prompt means no dialog is shown; subclasses that override this or onPostExecute must
	 * call super, or the dialog will not be shown and dismissed.
	 */
	@Override
	protected void onPreExecute() {
		if(prompt != null)
		{
			dialog = ProgressDialog.show(context, "", prompt, true,false);
			dialog.show();
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		if(prompt != null && dialog != null && dialog.isShowing() )
		{
			dialog.dismiss();
		}
	}
	
}
