/*
 * Unpacks a zip archive into a directory on a background thread and reports the start, each
 * finished file and the final result to a listener on the main thread. validate must succeed first
 * so that file is set, then extract starts the work. cancel may be called from any thread; the
 * flag is checked while file data is copied and once more at the end. Every listener call goes
 * through the main-thread Handler and is skipped when no listener is set or the weakly held one
 * has been collected.
 */
package jp.co.gallarix.hybridapp;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * zipファイルを別スレッドで展開するクラス。<br>
 * 展開状況は{@link #listener}へメインスレッドで通知される。
 */
public final class ZipExtractor {

	public static final int RESULT_COMPLETED = 0;
	public static final int RESULT_CANCELLED = 1;
	public static final int RESULT_FAILED = 2;

	/** 展開状況を通知するリスナーの弱参照。 */
	public WeakReference<ZipExtractorListener> listener;

	/** {@link #validate(File)}で検証されたzipファイル。 */
	public File file;

	public volatile boolean cancelled = false;

	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * @return 読み込めるzipファイルの場合true。そのファイルを展開対象として保持する。
	 */
	public final boolean validate(File zipFile) {
		// Opening with ZipFile reads the archive's directory, so a missing or non-zip file fails
		// here and file keeps its previous value.
		try (ZipFile zip = new ZipFile(zipFile)) {
			file = zipFile;
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 検証済みのファイルを指定ディレクトリへ展開する。
	 */
	public final void extract(final File dir) {
		new Thread(() -> {
			post(ZipExtractorListener::onExtractStarted);
			final int result = extractEntries(dir);
			post(l -> l.onExtractFinished(result));
		}, "ZipExtractor").start();
	}

	public final void cancel() {
		cancelled = true;
	}

	private int extractEntries(File dir) {
		// The floor of 1 avoids a division by zero when the file is empty or missing.
		long length = Math.max(1, file.length());
		byte[] buffer = new byte[8192];
		try (FileInputStream fileIn = new FileInputStream(file);
				ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(fileIn))) {
			ZipEntry entry;
			while ((entry = zipIn.getNextEntry()) != null) {
				final File out = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				// 読み終えたエントリはCRCが検証される
				try (OutputStream os = new FileOutputStream(out)) {
					int size;
					while ((size = zipIn.read(buffer)) > 0) {
						// Returns at once; try-with-resources closes the partly written file but
						// does not remove it.
						if (cancelled) {
							return RESULT_CANCELLED;
						}
						os.write(buffer, 0, size);
					}
				}
				// Overall progress is how far the compressed file has been read, e.g. 300 KB of a
				// 1200 KB zip gives 25, capped at 100; the per-file percent is always 100 because
				// it is sent only after the whole entry is written.
				final int totalPercent = (int) Math.min(100, fileIn.getChannel().position() * 100 / length);
				post(l -> l.onExtractProgress(out, dir, 100, totalPercent));
			}
		} catch (IOException e) {
			return RESULT_FAILED;
		}
		// A cancel that arrives after the last entry is still reported as cancelled.
		return cancelled ? RESULT_CANCELLED : RESULT_COMPLETED;
	}

	private void post(final Consumer<ZipExtractorListener> call) {
		handler.post(() -> {
			ZipExtractorListener l = listener != null ? listener.get() : null;
			if (l != null) {
				call.accept(l);
			}
		});
	}
}
