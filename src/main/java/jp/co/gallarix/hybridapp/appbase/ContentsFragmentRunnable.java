/*
 * Wraps a fragment action so it can be posted to run later; only LOAD_PENDING_URL is handled, and
 * only while the fragment's WebView is ready.
 */
package jp.co.gallarix.hybridapp.appbase;

/**
 * 表示中の{@link ContentsFragment}にUIスレッドで処理を行わせるRunnable。
 */
public final class ContentsFragmentRunnable implements Runnable {

	/** {@link ContentsFragment#pendingUrl}を読み込む。 */
	public static final int LOAD_PENDING_URL = 0;

	public final ContentsFragment fragment;
	public final int action;

	public ContentsFragmentRunnable(ContentsFragment fragment, int action) {
		this.fragment = fragment;
		this.action = action;
	}

	@Override
	public final void run() {
		if (action == LOAD_PENDING_URL && fragment.webViewReady) {
			// pendingUrl is read when the task runs, not when it is built, so the latest
			// assignment is what loads; null loads the index page.
			fragment.loadUrl(fragment.pendingUrl);
		}
	}
}
