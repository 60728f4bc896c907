/*
 * Selects directories for deletion by keeping exactly one name: mode 0 compares against a given
 * string, and any other mode against the manager's current digest, read again on each call.
 */
package jp.co.gallarix.hybridapp.appbase;

import java.io.File;
import java.io.FileFilter;

/**
 * 削除対象のコンテンツディレクトリを選ぶフィルタ。<br>
 * モード0: 指定したバージョン名以外のバージョンディレクトリ。<br>
 * モード1: 指定した{@link ContentsManager}の現在のダイジェスト以外のダイジェストディレクトリ。
 */
public final class ContentsDirectoryFilter implements FileFilter {

	public final int mode;
	public final Object target;

	public ContentsDirectoryFilter(int mode, Object target) {
		this.mode = mode;
		this.target = target;
	}

	@Override
	public final boolean accept(File file) {
		// target must have the type the mode expects, or the cast throws ClassCastException; plain
		// files are never selected.
		String keep = (mode == 0) ? (String) target : ((ContentsManager) target).currentDigest;
		return file.isDirectory() && !file.getName().equals(keep);
	}
}
