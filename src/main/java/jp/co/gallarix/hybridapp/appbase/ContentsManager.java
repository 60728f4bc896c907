/*
 * Manages locally served web contents as a process-wide singleton. beginUpdate validates and
 * hashes a zip and extracts it into a directory named by version and digest. onExtractFinished
 * then records the result in shared preferences, restarts a running server and prunes other
 * extracted directories. Lifecycle callbacks suspend the server in the background, and resume or
 * restart it in the foreground, telling listeners when the port changes. Helpers convert between
 * localhost URLs, file URLs and the cache, external cache, files and current contents directories,
 * and pick bar color rules from the loaded config by regex.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import jp.co.gallarix.hybridapp.LocalContentsServer;
import jp.co.gallarix.hybridapp.SHA;
import jp.co.gallarix.hybridapp.ZipExtractor;
import jp.co.gallarix.hybridapp.ZipExtractorListener;
import jp.co.gallarix.hybridapp.appbase.notification.BaseNotification;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * コンテンツ管理および配信を行うクラス。<br>
 * Singletonで実装される。<br>
 * コンテンツの配信を行う{@link LocalContentsServer}および{@link ContentsConfig}を保持する。
 */
public final class ContentsManager
	implements
		ZipExtractorListener,
		ApplicationLifecycleListener
{
	/**
	 * コンテンツ管理モジュールの状態を表す列挙体。
	 */
	public enum ContentsState
	{
		/**
		 * 未初期化状態。
		 */
		INIT,
		/**
		 * 配信するコンテンツの展開中。
		 */
		EXTRACTING,
		/**
		 * 配信するコンテンツの展開に失敗した状態。
		 */
		EXTRACT_ERROR,
		/**
		 * コンテンツの配信ができる状態。
		 */
		READY
	}

	/**
	 * HTML内の相対的なディレクトリ指定のルート。
	 */
	public enum LocalDirectoryRoot
	{
		/**
		 * アプリケーションのキャッシュディレクトリ。
		 */
		CACHE,
		/**
		 * アプリケーションの外部キャッシュディレクトリ。
		 */
		EXTERNAL_CACHE,
		/**
		 * アプリケーションのファイルディレクトリ。
		 */
		FILES,
		/**
		 * ローカルコンテンツサーバが参照するコンテンツディレクトリ
		 */
		CONTENTS
	}

	/**
	 * コンテンツ更新に関するプリファレンスファイル名
	 */
	private static final String CONTENTS_PREFERENCES = "contents_manager";
	/**
	 * ダイジェストが記録されたプリファレンスキー
	 */
	private static final String CURRENT_CONTENTS_DIGEST = "current_contents_digest";
	/**
	 * バージョンが記録されたプリファレンスキー
	 */
	private static final String CURRENT_CONTENTS_VERSION = "current_contents_version";
	/**
	 * コンテンツ更新ディレクトリのエンコード方法
	 */
	private static final String VERSION_FORMAT = "%d" + File.separator + "%s";
	/**
	 * このバージョン以下のコンテンツは、バージョンが一致しダイジェストが
	 * {@link #fallbackDigest}と一致する場合のみ利用可能とみなす。
	 */
	private static final int UNVERSIONED_CONTENTS_VERSION_THRESHOLD = 6;

	/**
	 * SHA-256のバイトデータを文字列化する方法。
	 */
	private static final String DIGEST_FORMAT = "%02x";

	/**
	 * サーバの操作を同期するためのロックオブジェクト。
	 */
	public final Object lock = new Object();


	/**
	 * ContentsManagerの唯一のインスタンスを保持する、Initialization on demand holder<br>
	 * クラス初期化をロードすると、インスタンスが生成される。
	 */
	public static final class InstanceHolder
	{
		/**
		 * ContentsManagerの唯一のインスタンス。
		 */
		public static final ContentsManager INSTANCE = new ContentsManager();
	}


	/**
	 * ContentsManagerの唯一のインスタンスを取得する。
	 *
	 * @return ContentsManagerの唯一のインスタンス。
	 */
	public static ContentsManager getInstance()
	{
		// The holder class is initialized on the first call, and JVM class initialization
		// guarantees that exactly one instance is created, even under concurrent first calls.
		return InstanceHolder.INSTANCE;
	}

	/** サーバの変更を通知する、ContentsManagerListenerの弱参照のリスト。 */
	public final ArrayList<WeakReference<ContentsManagerListener>> listeners = new ArrayList<>();
	/** 配信するローカルコンテンツサーバ。 */
	public LocalContentsServer server;

	/**
	 * 展開中のコンテンツのバージョン。
	 */
	public int pendingVersion = -1;

	/**
	 * 現在参照されているバージョン。展開済みの既存アセットのバージョンを表します。
	 */
	public int currentVersion = -1;

	/** 展開中のファイルのSHA256の文字列表現。 */
	public String pendingDigest;
	/** 現在展開されているファイルのSHA256の文字列表現。 */
	public String currentDigest;

	/**
	 * バージョン{@link #UNVERSIONED_CONTENTS_VERSION_THRESHOLD}のコンテンツとして
	 * 利用可能とみなすダイジェストの文字列表現。
	 */
	public String fallbackDigest;

	/** 現在のコンテンツ定義情報。コンテンツの変更時に再読み込みされる。 */
	public ContentsConfig config = null;

	/** 展開終了時に削除される一時ファイル。 */
	public File tempFile;
	/** 展開先のディレクトリ。 */
	public File extractDir;

	/**
	 * 一致するルールが無い場合に用いられるデフォルトのバーカラー。
	 */
	public int defaultBarColor;

	/** サーバの一時停止を実行するハンドラ。 */
	public Handler handler;

	/** 展開を行うZipExtractor。 */
	public ZipExtractor zipExtractor;

	/** サーバを一時停止する処理。 */
	public final Runnable stopServerRunnable = new Runnable()
	{
		// Posted by onBackground through handler; onForeground and the server start and stop
		// methods remove it, so it only runs if none of them follows first.
		@Override
		public final void run()
		{
			// Taking lock keeps the suspend from interleaving with startServerOnPort replacing or
			// nulling server on another thread.
			synchronized (lock)
			{
				if (server != null)
				{
					server.suspend();
				}
			}
		}
	};

	/** 上位コードから設定されるコールバック */
	public ContentsUpdateCallback updateCallback;

	/**
	 * Changed only through setState; beginUpdate sets EXTRACTING, and onExtractFinished sets
	 * READY, INIT or EXTRACT_ERROR from the extraction result.
	 */
	public ContentsState state = ContentsState.INIT;
	/**
	 * Last port known to this manager, 0 when no server is known; stripLocalhostUrl compares URLs
	 * against it and onForeground compares new ports with it.
	 */
	public int port = 0;


	/**
	 * コンテンツのバージョンとダイジェストから展開先のディレクトリを求める。
	 *
	 * @param version 指定するコンテンツのバージョン。
	 * @param context コンテキスト。
	 * @param digest コンテンツファイルのSHA256の文字列表現。
	 * @return バージョンディレクトリ。
	 */
	public static File getVersionDir(int version, Context context, String digest)
	{
		// The version and digest become nested directories, e.g. version 7 with digest "ab12"
		// gives contents/7/ab12 under the no-backup files directory, which is why cleanup can list
		// per-version folders and then per-digest folders.
		return new File(new File(context.getNoBackupFilesDir(), "contents"),
				String.format(Locale.ENGLISH, VERSION_FORMAT, version, digest));
	}


	/**
	 * 新しいコンテンツの展開を開始するメソッド。<br>
	 * 展開先は{@link #pendingVersion}とファイルのダイジェストから決定される。
	 *
	 * @param activity 展開を要求したActivity。
	 * @param contentsFile コンテンツのzipファイル。
	 * @param callback 更新ステータスを通知するコールバック。
	 * @return 展開を開始した場合true、それ以外の場合false。
	 */
	public final boolean beginUpdate(BaseActivity activity, File contentsFile,
		ContentsUpdateCallback callback)
	{
		//
		// zipファイルの検証
		//
		zipExtractor = new ZipExtractor();

		// An invalid zip returns before any field or the state is touched, so a running update or
		// the current contents stay as they were.
		if (zipExtractor.validate(contentsFile) == false)
		{
			return false;
		}

		//
		// digestの生成
		//
		SHA sha256 = new SHA();
		byte[] digest = sha256.digest(contentsFile);

		// A failed hash also leaves all fields unchanged.
		if (digest == null)
		{
			return false;
		}

		// Two hex characters per byte; the format prints bytes as unsigned, so byte -1 becomes
		// "ff" and byte 10 becomes "0a".
		StringBuilder builder = new StringBuilder(digest.length * 2);
		for (byte b : digest)
		{
			builder.append(String.format(DIGEST_FORMAT, b));
		}

		pendingDigest = builder.toString();
		updateCallback = callback;

		// pendingVersion must already be set by the caller; if it is still -1 the contents are
		// extracted under a "-1" directory and later stored as version -1, which every check for
		// usable contents treats as absent.
		extractDir = getVersionDir(pendingVersion, activity, pendingDigest);

		// The context, callback and extract directory are stored before extract starts so that
		// onExtractFinished can use them however soon it runs.
		contextRef = new WeakReference<>(activity);

		// A weak reference keeps the extractor from holding the singleton; the singleton holds the
		// extractor until onExtractFinished clears it.
		zipExtractor.listener = new WeakReference<>(this);
		zipExtractor.extract(extractDir);
		setState(ContentsState.EXTRACTING);

		return true;
	}


	@Override
	public final void onExtractProgress(File extractedFile, File extractDirectory, int percent,
		int totalPercent)
	{
	}


	/**
	 * 展開中の処理を中止し、サーバの一時停止を予約する。
	 */
	@Override
	public final void onBackground()
	{
		// Removing first keeps a single pending stop; handler must be assigned before any
		// lifecycle callback arrives.
		handler.removeCallbacks(stopServerRunnable);

		if (zipExtractor != null)
		{
			// Cancels an extraction in progress; zipExtractor is non-null only between beginUpdate
			// and onExtractFinished.
			zipExtractor.cancel();
		}

		// A zero delay still defers the suspend to the handler's queue, so an onForeground that
		// arrives before the message runs can remove it.
		handler.postDelayed(stopServerRunnable, 0L);
	}


	@Override
	public final void onExtractStarted()
	{
	}


	/**
	 * 展開を要求したコンテキストへの弱参照。
	 */
	public WeakReference<Context> contextRef;


	@Override
	public final void onExtractFinished(int extractResult)
	{
		// Without a live context, preferences and directories are left alone, but the temporary
		// file, pending fields and state are still reset below.
		if (contextRef != null)
		{
			Context context = contextRef.get();

			if (context != null)
			{
				// The digest and version are persisted and promoted to current only when the
				// extraction completed. After a failure, the previous current contents keep being served.
				if (extractResult == ZipExtractor.RESULT_COMPLETED)
				{
					SharedPreferences preferences = context.getSharedPreferences(CONTENTS_PREFERENCES,
						Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();

					editor.putString(CURRENT_CONTENTS_DIGEST, pendingDigest);
					editor.putInt(CURRENT_CONTENTS_VERSION, pendingVersion);
					editor.apply();

					currentDigest = pendingDigest;
					currentVersion = pendingVersion;

					// A running server is restarted on the same port so that it serves the new
					// contents.
					synchronized (lock)
					{
						if (server != null)
						{
							// Reuses the running server's port so that pages already pointing at
							// that localhost URL keep working after the switch.
							startServerOnPort(context, server.getPort());
						}
					}

					if (updateCallback != null)
					{
						// zipExtractor is still set here because it is cleared only after the
						// cleanup below.
						updateCallback.onFinish(true, zipExtractor.file, extractDir);
					}
				}
				else
				{
					if (updateCallback != null)
					{
						updateCallback.onFinish(false, zipExtractor.file, extractDir);
					}
				}

				// After a failure currentVersion is unchanged, so the cleanup works relative to
				// the contents still in use.
				File contentsDirectory = new File(context.getNoBackupFilesDir(), "contents");
				// Each top-level entry the filter accepts is deleted recursively; the loop stops
				// at the first delete that fails and leaves the rest.
				File[] versionFiles = contentsDirectory.listFiles(
					new ContentsDirectoryFilter(0, String.valueOf(currentVersion)));

				if (versionFiles != null)
				{
					for (File file : versionFiles)
					{
						if (file != null)
						{
							if (!FileUtilities.deleteRecursively(file, true))
							{
								break;
							}
						}
					}
				}

				File versionDirectory = new File(contentsDirectory, String.valueOf(currentVersion));
				// Second pass inside the current version directory, with the filter given this
				// manager; deletion stops at the first failure as above.
				File[] digestFiles = versionDirectory.listFiles(new ContentsDirectoryFilter(1, this));

				if (digestFiles != null)
				{
					for (File file : digestFiles)
					{
						if (file != null)
						{
							if (!FileUtilities.deleteRecursively(file, true))
							{
								break;
							}
						}
					}
				}
			}

			contextRef = null;
		}

		if (tempFile != null)
		{
			// Deleted whether or not extraction succeeded.
			tempFile.delete();
			tempFile = null;
		}

		// Resetting the pending fields lets the next beginUpdate start clean; pendingVersion
		// returns to -1, meaning no update in progress.
		pendingDigest = null;
		pendingVersion = -1;
		extractDir = null;
		zipExtractor = null;
		updateCallback = null;

		// A completed extraction leads to READY. A cancelled one returns the state to INIT. Any
		// other result is treated as an extraction error.
		switch (extractResult)
		{
			case ZipExtractor.RESULT_COMPLETED:
				setState(ContentsState.READY);
				break;
			case ZipExtractor.RESULT_CANCELLED:
				setState(ContentsState.INIT);
				break;
			default:
				setState(ContentsState.EXTRACT_ERROR);
				break;
		}
	}


	/**
	 * コンテンツ管理のステータスを変更するメソッド。<br>
	 * すべてのステータス変更はこのメソッドを通すものとする。
	 *
	 * @param changeState 変更後のステータス値。
	 */
	public final void setState(ContentsState changeState)
	{
		// Setting the state it already has does nothing.
		if (state == changeState)
		{
			return;
		}

		state = changeState;
	}


	/**
	 * ローカルコンテンツサーバを指すURLから、スキームとホスト、ポートを取り除く。
	 *
	 * @param url 対象のURL。
	 * @return ローカルコンテンツサーバのURLの場合はホストを含まないURI、それ以外は引数のまま。
	 */
	public final String stripLocalhostUrl(String url)
	{
		if (url != null)
		{
			Uri uri = Uri.parse(url);
			if ((port == uri.getPort())
				&& "http".equalsIgnoreCase(uri.getScheme())
				&& "localhost".equalsIgnoreCase(uri.getHost()))
			{
				String result = uri.buildUpon().scheme(null).authority(null).build().toString();

				return (result);
			}
		}

		return (url);
	}



	/**
	 * アプリケーションの状態変化時に、サーバを再開または起動する。<br>
	 * ポートが変わった場合はリスナーへ通知する。
	 */
	@Override
	public final void onForeground(BaseApplication applicationContext)
	{
			// Cancels a stop still queued by onBackground so the server is not suspended right
			// after returning to the foreground.
			handler.removeCallbacks(stopServerRunnable);

			final int oldPort;

			synchronized (lock)
			{
				if (server != null)
				{
					if (server.isSuspended())
					{
						// The value returned by resume is used as the server's current port.
						oldPort = server.resume();
					}
					else if (server.isRunning())
					{
						oldPort = server.getPort();
					}
					else
					{
						oldPort = 0;
					}
				}
				else
				{
					oldPort = 0;
				}
			}

			// Example: port is 8080 and a suspended server resumes on 8081, so listeners are
			// notified and port becomes 8081; had it resumed on 8080, no listener would be called.
			final int lastPort = port;
			final int newPort;

			if (oldPort != 0)
			{
				newPort = oldPort;
			}
			else
			{
				// Reached when there is no server or it is neither suspended nor running;
				// startServer may return 0 when no contents exist or -1 on failure, and that value
				// is compared and stored as is.
				newPort = startServer(applicationContext);
				// startServer stores the new port at once. The field gets its old value back so
				// that the comparison and the listeners below see the port known before this call.
				port = lastPort;
			}

			if (newPort != port)
			{
				// Other code that adds or removes listeners must synchronize on the same list for
				// this iteration to stay consistent.
				synchronized (listeners)
				{
					for (WeakReference<ContentsManagerListener> weakRef : listeners)
					{
						ContentsManagerListener listener = weakRef.get();

						if (listener != null)
						{
							// ポートの変更を通知
							listener.onServerPortChanged();
						}
					}
				}
			}

			port = newPort;
		}


	/**
	 * ローカルコンテンツサーバのルートURLを取得する。
	 *
	 * @return ルートURL。サーバが無いかポートが無効な場合はnull。
	 */
	public final String getServerBaseUrl()
	{
		int port;

		synchronized (lock)
		{
			if (server == null)
			{
				return null;
			}

			port = server.getPort();

			if (port <= 0)
			{
				return null;
			}
		}

		try
		{
			URL url = new URL("http", "localhost", port, "/");
			return url.toString();
		}
		catch (MalformedURLException ex)
		{
		}

		return null;
	}

	/**
	* ホストを含むコンテンツ配信サーバのURIを生成する。
	*
	* @param path 配信サーバ上のパス。nullの場合は設定ファイルのパスを用いる。
	* @return 生成したURL。サーバや設定が無い場合はnull。
	* <p>
	* 例：http://localhost:1234/index.html
	*/
	public final String getServerUrl(String path)
	{
		int port;
		synchronized (lock)
		{
			if (server == null)
			{
				return null;
			}
			port = server.getPort();

			if (port <= 0)
			{
				return null;
			}
		}
		if (config == null)
		{
			return null;
		}
		try
		{
			return new URL("http", "localhost", port, path == null ? config.indexPath : path).toString();
		}
		catch (MalformedURLException e)
		{
		}
		return null;
	}


	/**
	 * ファイルをルートディレクトリ名とその下の相対パスの表現に変換する。
	 *
	 * @return 変換後のファイル。どのルートにも含まれない場合はnull。
	 */
	public final File toRelativeFile(Context context, File inputFile)
	{
		File cacheDir = context.getCacheDir();
		File externalCacheDir = context.getExternalCacheDir();
		File filesDir = context.getFilesDir();
		File contentsDir = null;

		// Contents are only a candidate root when both a digest and a version are recorded.
		if ((currentDigest != null) && (-1 != currentVersion))
			contentsDir = getVersionDir(currentVersion, context, currentDigest);

		final String path = inputFile.getAbsolutePath();
		final String relativePath;
		final String rootDirectoryKey;

		// Roots are tried in this order and the first prefix match wins, so a path is never
		// reported under two roots.
		if (path.startsWith(cacheDir.getAbsolutePath()))
		{
			relativePath = path.substring(cacheDir.getAbsolutePath().length());
			rootDirectoryKey = "cache";
		}
		else if ((externalCacheDir != null) && path.startsWith(externalCacheDir.getAbsolutePath()))
		{
			relativePath = path.substring(externalCacheDir.getAbsolutePath().length());
			rootDirectoryKey = "external-cache";
		}
		else if (path.startsWith(filesDir.getAbsolutePath()))
		{
			relativePath = path.substring(filesDir.getAbsolutePath().length());
			rootDirectoryKey = "files";
		}
		else if ((contentsDir != null) && path.startsWith(contentsDir.getAbsolutePath()))
		{
			relativePath = path.substring(contentsDir.getAbsolutePath().length());
			rootDirectoryKey = "contents";
		}
		else
		{
			return null;
		}

		return new File(rootDirectoryKey, relativePath);
    }

	/**
	 * URLを実際のファイルに変換する。<br>
	 * fileスキームの場合はパスの先頭要素をルートディレクトリ名として扱い、
	 * スキームが無い場合は指定されたルートからの相対パスとして扱う。
	 *
	 * @return 変換後のファイル。変換できない場合はnull。
	 */
	public final File toLocalFile(Context context, String url, LocalDirectoryRoot explicitParentId)
	{
		File cacheDir = context.getCacheDir();
		File externalCacheDir = context.getExternalCacheDir();
		File filesDir = context.getFilesDir();
		File contentsDir = null;

		if ((currentDigest != null) && (-1 != currentVersion))
			contentsDir = getVersionDir(currentVersion, context, currentDigest);

		Uri uri = Uri.parse(url);

		final File parentDir;
		final String relativePath;

		final String scheme = uri.getScheme();

		if ("file".equals(scheme))
		{
			// スキームがfileの場合
			String path = uri.getPath();

			if (path == null)
			{
				return null;
			}

			String[] s = path.split("\\/");

			if (2 <= s.length)
			{
				switch (s[1])
				{
					case "cache":
						{
							parentDir = cacheDir;
						}
						break;
					case "external-cache":
						{
							if (externalCacheDir == null)
							{
								return null;
							}

							parentDir = externalCacheDir;
						}
						break;
					case "files":
						{
							parentDir = filesDir;
						}
						break;
					case "contents":
						{
							// contentsDir is null when no contents are recorded; the null check
							// after the branch turns that into a null result.
							parentDir = contentsDir;
						}
						break;
					default:
						{
							return null;
						}
				}

				StringBuilder builder = new StringBuilder();

				for (int p = 2; p < s.length; p++)
				{
					builder.append(File.separator);
					builder.append(s[p]);
				}

				relativePath = builder.toString();
			}
			else
			{
				return null;
			}
		}
		else if (scheme == null && explicitParentId != null)
		{
			switch (explicitParentId)
			{
				case CACHE:
				{
					parentDir = cacheDir;
					break;
				}
				case CONTENTS:
				{
					parentDir = contentsDir;
					break;
				}
				case EXTERNAL_CACHE:
				{
					parentDir = externalCacheDir;
					break;
				}
				case FILES:
				{
					parentDir = filesDir;
					break;
				}
				default:
					return null;
			}

			// Without a scheme the whole URL string is taken as a path relative to the chosen
			// root, e.g. "img/a.png" under FILES.
			relativePath = url;
		}
		else
			return null;

		if (parentDir == null)
		{
			return null;
		}

		File localFile = new File(parentDir, relativePath);

		if (!isWithinDirectory(parentDir, localFile))
		{
			return null;
		}

		return localFile;
	}

	/**
	 * ファイルが指定のディレクトリ以下に位置するかどうかを確認する。
	 *
	 * @param baseDir ルートディレクトリ。
	 * @param file 確認するファイル。
	 * @return ディレクトリ以下に位置する場合はtrue、それ以外はfalse。
	 */
	private static boolean isWithinDirectory(File baseDir, File file)
	{
		try
		{
			String basePath = baseDir.getCanonicalPath();
			String filePath = file.getCanonicalPath();

			// Appending the separator stops a sibling such as "/data/base2/x" from passing as
			// inside "/data/base".
			return filePath.equals(basePath)
				|| filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * コンテンツがReady状態かどうかを確認する。<br>
	 * 展開先がディレクトリでない場合は削除する。
	 *
	 * @param context コンテキスト。
	 * @return 展開済みのコンテンツが利用可能な場合はtrue、それ以外はfalse。
	 */
	public final boolean isContentsReady(Context context)
	{
		boolean contentsReady = false;

		if ((currentDigest != null) && (-1 != currentVersion))
		{
		// The directory is derived from the recorded version and digest, so a deleted or replaced
		// folder is detected here.
		File contentsRootDir = getVersionDir(currentVersion, context, currentDigest);

			if (contentsRootDir.exists())
			{
				if (contentsRootDir.isDirectory())
				{
					contentsReady = true;
				}
				else
				{
					// ディレクトリでないものは削除する
					FileUtilities.delete(contentsRootDir, false);
				}
			}
		}

		// Versions below the threshold are never ready; version 6 is ready only when the digest
		// equals fallbackDigest; versions above 6 need only the directory. E.g. version 6 with a
		// matching digest passes, version 5 fails.
		if ((contentsReady) && (currentVersion <= UNVERSIONED_CONTENTS_VERSION_THRESHOLD) &&
			(UNVERSIONED_CONTENTS_VERSION_THRESHOLD != currentVersion || !fallbackDigest
			.equals(currentDigest)))
		{
			contentsReady = false;
		}

		return contentsReady;
	}

	/**
	 * コンテンツ定義情報を取得する。<br>
	 * 未読み込みでコンテンツが利用可能な場合は読み込む。
	 */
	public final ContentsConfig getConfig(Context context)
	{
		// Loads only once; after a contents switch, loadConfig is called again by
		// startServerOnPort.
		if ((config == null) && isContentsReady(context))
		{
			loadConfig(context);
		}

		return config;
	}

	/**
	 * スキーム、ホスト、ポートを含まない指定パスのNavigationBar設定情報を取得する。<br><br>
	 * 上から順番にパスが一致するかを見ていき、最初に見つかったものを利用する。<br><br>
	 * {@code nullableStrippedUrl}は{@link #stripLocalhostUrl(String)}で簡略化されたパスとなる。
	 *
	 * @param nullableStrippedUrl パスを表すstring。nullの場合はデフォルトの設定となる。
	 * @return 合致する設定のNavigationBarRule。無ければデフォルトのバーカラーの設定。
	 */
	public final ContentsConfig.NavigationBarRule getNavigationBarRule(String nullableStrippedUrl)
	{
		ContentsConfig.NavigationBarRule result = null;

		if (config != null)
		{
			if (nullableStrippedUrl != null)
			{
				// Entries are tried in the map's iteration order; find accepts a match anywhere in
				// the URL, so "^/shop" matches "/shop/item" and "item" matches it too.
				for (Map.Entry<String, ContentsConfig.NavigationBarRule> entry : config.navigationBarRules.entrySet())
				{
					try
					{
						if (Pattern.compile(entry.getKey())
							.matcher(nullableStrippedUrl).find())
						{
							result = entry.getValue();
							break;
						}
					}
					catch (PatternSyntaxException e)
					{
						// 不正なパターンは無視する
					}
				}
			}

		}

		if (result == null)
		{
			// A new default rule is built on each call that finds no match, including when there
			// is no config or no URL.
			result = new ContentsConfig.NavigationBarRule(defaultBarColor);
		}

		return result;
	}


	/**
	 * スキーム、ホスト、ポートを含まない指定パスのStatusBar設定情報を取得する。<br><br>
	 * 上から順番にパスが一致するかを見ていき、最初に見つかったものを利用する。<br><br>
	 * {@code nullableStrippedUrl}は{@link #stripLocalhostUrl(String)}で簡略化されたパスとなる。
	 *
	 * @param nullableStrippedUrl パスを表すstring。nullの場合はデフォルトの設定となる。
	 * @return 合致する設定のStatusBarRule。無ければデフォルトのバーカラーの設定。
	 */
	public final ContentsConfig.StatusBarRule getStatusBarRule(String nullableStrippedUrl)
	{
		ContentsConfig.StatusBarRule result = null;
		if (config != null)
		{
			if (nullableStrippedUrl != null)
			{
				// Same first-match regex search as getNavigationBarRule, applied to the status bar
				// rules.
				for (Map.Entry<String, ContentsConfig.StatusBarRule> entry : config.statusBarRules.entrySet())
				{
					try
					{
						if (Pattern.compile(entry.getKey())
							.matcher(nullableStrippedUrl).find())
						{
							result = entry.getValue();
							break;
						}
					}
					catch (PatternSyntaxException e)
					{
						// 不正なパターンは無視する
					}
				}
			}
		}
		if (result == null)
		{
			result = new ContentsConfig.StatusBarRule(defaultBarColor);
		}
		return result;
	}


	/**
	 * 展開済みコンテンツの設定ファイルを読み込むメソッド。<br>
	 * 読み込めない場合は空の設定となる。
	 */
	public final void loadConfig(Context context)
	{
		File contentsMainDir = null;

		if ((currentDigest != null) && (-1 != currentVersion))
			contentsMainDir = getVersionDir(currentVersion, context, currentDigest);

		File storedConfig = null;

		if (contentsMainDir != null)
		{
			storedConfig = new File(contentsMainDir, "contents.config.json");
		}

		JSONObject rootJsonObject = null;

		if (storedConfig != null)
		{
			if (storedConfig.isFile())
			{
				FileReader fileReader = null;
				StringBuilder jsonStringBuilder = new StringBuilder();

				try
				{
					fileReader = new FileReader(storedConfig);
					char[] buffer = new char[4096];
					int csize;

					// Reads in 4096-char chunks while the reader reports data available; the
					// chunks are concatenated and parsed once at the end.
					while (fileReader.ready())
					{
						csize = fileReader.read(buffer);

						if (csize > 0)
						{
							jsonStringBuilder.append(buffer, 0, csize);
						}
					}

					rootJsonObject = new JSONObject(jsonStringBuilder.toString());
				}
				catch (IOException ioex)
				{
				}
				catch (JSONException jex)
				{
				}
				finally
				{
					if (fileReader != null)
					{
						try
						{
							fileReader.close();
						}
						catch (IOException ioex)
						{
						}
					}
				}
			}
		}

		// A missing, unreadable or malformed file gives an empty JSON object, so config is always
		// replaced by a non-null value here.
		if (rootJsonObject == null)
		{
			rootJsonObject = new JSONObject();
		}

		config = new ContentsConfig(context, rootJsonObject);
		// Notification settings are reloaded whenever the config is reloaded.
		BaseNotification.getInstance().reload(context);
	}


	/**
	 * ローカルコンテンツ配信サーバを開始するメソッド。<br>
	 * 一時停止中であれば再開し、実行中であればそのポートを用いる。
	 * それ以外の場合は新しくサーバを起動する。
	 *
	 * @param context コンテキスト。
	 * @return サーバのポート番号。
	 */
	public final int startServer(Context context)
	{
		synchronized (lock)
		{
			if (server != null)
			{
				if (server.isSuspended())
				{
					// A resumed or running server is reused without reloading the config; only
					// startServerOnPort reloads it.
					port = server.resume();
					return port;
				}
				else if (server.isRunning())
				{
					port = server.getPort();
					return port;
				}
			}
			return startServerOnPort(context, 0);
		}
	}


	/**
	 * 指定のポートでサーバを開始する。<br>
	 * 既存のサーバが同じポートであればそれを利用し、それ以外の場合はサーバを再起動する。
	 *
	 * @param context コンテキスト。
	 * @param portReserved 利用するポート番号。
	 * @return サーバのポート番号。
	 */
	public final int restartServer(Context context, int portReserved)
	{
		synchronized (lock)
		{
			if (server != null)
			{
				int oldPort = server.getPort();

				if (server.isSuspended())
				{
					// The existing server is kept only when it is on the requested port; any other
					// case, including a stopped server, goes through a full restart on
					// portReserved.
					if (portReserved == oldPort)
					{
						port = portReserved;
						return server.resume();
					}
				}
				else if (server.isRunning())
				{
					if (portReserved == oldPort)
					{
						port = portReserved;
						return portReserved;
					}
				}
			}

			return startServerOnPort(context, portReserved);
		}
	}


	/**
	 * 既存のサーバを停止し、設定ファイルを読み込んでから指定のポートでサーバを起動する。
	 *
	 * @return 起動したポート番号。起動に失敗した場合は-1、コンテンツが無い場合は0。
	 */
	public final int startServerOnPort(Context context, int portFixed)
	{
		// This method does not take the lock itself. startServer and restartServer call it while
		// holding the lock, and onForeground reaches it through startServer.
		handler.removeCallbacks(stopServerRunnable);

		// Any existing server is stopped and dropped first, so after a failure below, server stays
		// null and port stays 0.
		if (server != null)
		{
			if (server.isRunning())
			{
				server.stop();
			}

			server = null;
		}

		port = 0;

		File contentsMainDir = null;

		if ((currentDigest != null) && (-1 != currentVersion))
			contentsMainDir = getVersionDir(currentVersion, context, currentDigest);

		if (contentsMainDir != null)
		{
			// The config is reloaded so that the document root, redirect rules and extra paths
			// come from the current contents.
			loadConfig(context);

			if (config != null)
			{
				File index = new File(contentsMainDir, config.documentRoot).getAbsoluteFile();

				try
				{
					LocalContentsServer.Builder builder = new LocalContentsServer.Builder();

					// A missing or non-directory document root is routed to the catch and reported
					// as -1, the same as any build or start failure.
					if (!index.exists() || !index.isDirectory())
					{
						throw new FileNotFoundException();
					}

					builder.rootPath = index.getCanonicalPath();
					builder.timeout = 65535;
					builder.maxConnections = 65535;

					for (ContentsConfig.UrlRedirectRule rule : config.urlRedirectRules)
					{
						builder.redirectRules.add(new String[]{ rule.pattern, rule.destination });
					}

					builder.extraPaths.addAll(config.extraPaths);

					server = builder.build();

					// The port returned by start is stored as the current port; startServer passes
					// 0 here and onExtractFinished passes the old server's port.
					port = server.start(portFixed);

					return port;
				}
				catch (Exception e)
				{
					return -1;
				}
			}
		}

		return 0;
	}


	/**
	 * ローカルコンテンツ配信サーバを停止する。
	 */
	public final synchronized void stopServer()
	{
		// Takes both this object's monitor and lock; any stop still queued from onBackground is
		// dropped, since the server is discarded here anyway.
		handler.removeCallbacks(stopServerRunnable);

		synchronized (lock)
		{
			if (server != null)
			{
				if (server.isRunning())
				{
					server.stop();
				}

				server = null;
				port = 0;
			}
		}
	}


}
