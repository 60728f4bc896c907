package jp.co.gallarix.hybridapp.appbase;

/**
 * {@link ContentsManager}のサーバの変更を受け取るリスナー。
 */
public interface ContentsManagerListener {

	/** ローカルコンテンツサーバのポートが変わった。 */
	void onServerPortChanged();
}
