package com.zalratec.bookreadpdf.bookreadslideview;

/**
 * Work a page view runs in the background: doCancel when it is cancelled, doCleanup once it is over.
 */
public interface CancellableTaskDefinition<Params, Result> {
	public Result doInBackground(Params... params);

	public void doCancel();

	public void doCleanup();
}
