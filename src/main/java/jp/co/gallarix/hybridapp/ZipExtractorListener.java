package jp.co.gallarix.hybridapp;

import java.io.File;

/**
 * {@link ZipExtractor}の展開状況をメインスレッドで受け取るリスナー。
 */
public interface ZipExtractorListener {

	void onExtractStarted();

	/**
	 * ZipExtractor always sends percent as 100 per file. totalPercent runs from 0 to 100 for the
	 * whole zip.
	 */
	void onExtractProgress(File extractedFile, File extractDirectory, int percent, int totalPercent);

	/**
	 * @param extractResult 0: 完了, 1: 中止, それ以外: 失敗
	 */
	void onExtractFinished(int extractResult);
}
