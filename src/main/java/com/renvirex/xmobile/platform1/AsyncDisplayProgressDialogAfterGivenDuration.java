/*
 * Shows a ProgressBar once a given delay in milliseconds has passed, then blocks until cancelled;
 * cancelling with interruption ends the sleep, and onCancelled hides the bar.
 */
package com.renvirex.xmobile.platform1;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

public class AsyncDisplayProgressDialogAfterGivenDuration extends AsyncTask<Integer, Void, Void> {
	private ProgressBar progressBar;

	public AsyncDisplayProgressDialogAfterGivenDuration(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	protected Void doInBackground(Integer... milliseconds) {
		try {
			Thread.sleep(milliseconds[0]);
			// The post call makes the visibility change on the UI thread.
			progressBar.post(() -> progressBar.setVisibility(View.VISIBLE));
			Thread.sleep(Long.MAX_VALUE);
		} catch (InterruptedException e) {
		}
		return null;
	}

	protected void onCancelled() {
		progressBar.setVisibility(View.GONE);
	}
}
