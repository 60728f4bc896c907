/*
 * Reacts to layout passes of an activity and, only when the content view's height differs from the
 * last height seen, asks the activity to reapply its system bar settings for the current page.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Activityのコンテンツ領域の大きさの変化 (ソフトキーボードの表示など) を監視し、
 * 表示中のページのシステムバー設定を適用し直す。
 */
public final class ActivityLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

	public final BaseActivity activity;

	/** 前回のコンテンツ領域の高さ。 */
	public int height = -1;

	public ActivityLayoutListener(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onGlobalLayout() {
		View contentView = activity.findViewById(android.R.id.content);
		// Starting from -1 makes the first layout with a real height count as a change.
		if (contentView == null || contentView.getHeight() == height) {
			return;
		}
		height = contentView.getHeight();
		ContentsFragment fragment = activity.contentsFragment;
		// null is passed when there is no fragment or its WebView is not set up yet.
		activity.applySystemBars(fragment != null && fragment.webViewReady ? fragment.webView.getUrl() : null);
	}
}
