/*
 * Static helpers for contents files: copying the bundled zip out of the assets and deleting files
 * or whole directory trees.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * コンテンツのファイル操作。
 */
public final class FileUtilities {

	/** アプリにバンドルされたコンテンツのzip (assets内)。 */
	public static final String BUNDLED_CONTENTS = "contents.zip";

	private FileUtilities() {
	}

	/**
	 * バンドルされたコンテンツのzipを指定ファイルへコピーする。
	 */
	public static void copyBundledContents(Context context, File file) throws IOException {
		// The target is created or truncated; an error in open, read or write propagates after
		// both streams are closed and may leave a partial copy.
		try (InputStream in = context.getAssets().open(BUNDLED_CONTENTS);
				OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int size;
			while ((size = in.read(buffer)) > 0) {
				out.write(buffer, 0, size);
			}
		}
	}

	/**
	 * ディレクトリの中身を再帰的に削除する。
	 *
	 * @param deleteSelf 指定したファイル自身も削除する場合true。
	 * @return すべて削除できた場合true。
	 */
	public static boolean deleteRecursively(File file, boolean deleteSelf) {
		boolean deleted = true;
		// listFiles gives null for a plain file or an unreadable directory, so recursion stops at
		// files.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				// &= keeps going after a failure so that as much as possible is removed, while the
				// result stays false.
				deleted &= deleteRecursively(child, true);
			}
		}
		// Short-circuiting skips deleting a directory whose children failed; with deleteSelf false
		// only the children's results count and the directory itself is kept.
		return deleted && (!deleteSelf || file.delete());
	}

	/**
	 * @param recursive ディレクトリの中身も削除する場合true。
	 * @return 削除できた場合true。
	 */
	public static boolean delete(File file, boolean recursive) {
		return recursive ? deleteRecursively(file, true) : file.delete();
	}
}
