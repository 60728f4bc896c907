package jp.co.gallarix.hybridapp.appbase;

/**
 * アプリケーションのフォアグラウンド/バックグラウンド遷移を受け取るリスナー。
 */
public interface ApplicationLifecycleListener {

	/** 最初のActivityが開始された。 */
	void onForeground(BaseApplication application);

	/** 最後のActivityが停止された。 */
	void onBackground();
}
