/*
 * Keeps one shared copy of the current contents definition for notifications; contentsConfig stays
 * null until reload fetches it from ContentsManager, and each reload fetches it again.
 */
package jp.co.gallarix.hybridapp.appbase.notification;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.ContentsConfig;
import jp.co.gallarix.hybridapp.appbase.ContentsManager;

/**
 * 通知モジュール。Singletonで実装される。<br>
 * 通知から開くページはコンテンツの定義に従うため、コンテンツの読み込みごとに定義を取り直す。
 */
public final class BaseNotification {

	private static final BaseNotification INSTANCE = new BaseNotification();

	/** 現在のコンテンツの定義。 */
	public ContentsConfig contentsConfig;

	public static BaseNotification getInstance() {
		return INSTANCE;
	}

	public final void reload(Context context) {
		contentsConfig = ContentsManager.getInstance().getConfig(context);
	}
}
