package jp.co.gallarix.hybridapp.appbase;

import java.io.File;

/**
 * コンテンツの展開結果を受け取るコールバック。
 */
public interface ContentsUpdateCallback {

	/**
	 * @param status 展開に成功した場合true。
	 * @param updateFile 展開したzipファイル。
	 * @param dataFile 展開先のディレクトリ。
	 */
	void onFinish(boolean status, File updateFile, File dataFile);
}
