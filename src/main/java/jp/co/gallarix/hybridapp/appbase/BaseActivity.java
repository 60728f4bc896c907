/*
 * Hosts the hybrid app's web contents. On a fresh start it reads the launching Intent to choose a
 * launch mode and a first URL, and it shows a ContentsFragment for that URL once the bundled
 * contents are extracted. Fragment display goes through PauseHandler, which holds requests made
 * while the activity is paused and replays them in onResume. onStart registers for connectivity
 * callbacks and, unless the security provider was already updated in this process, asks the Google
 * Play services plugin to update it, extracting contents after either result. Key-ups are
 * forwarded to the page as named events unless a URL back-key rule asks for default handling, and
 * applySystemBars rebuilds the bar layout per URL from the contents configuration.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.os.BundleCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;
import jp.co.gallarix.hybridapp.appbase.api.ApiClassSpec;
import jp.co.gallarix.hybridapp.appbase.api.ApiManager;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;
import jp.co.gallarix.hybridapp.appbase.plugin.google_play_services.IGooglePlayServicesPlugin;
import jp.co.gallarix.hybridapp.appbase.plugin.google_play_services.SecurityProviderUpdateListener;
import jp.co.gallarix.hybridapp.appbase.plugin.network_connectivity.INetworkConnectivityPlugin;
import jp.co.gallarix.hybridapp.appbase.plugin.network_connectivity.NetworkConnectivityListener;

/**
 * アプリのベースクラス
 */
public class BaseActivity extends AppCompatActivity
		implements SecurityProviderUpdateListener, NetworkConnectivityListener {

    /** 起動モード */
	public enum LaunchMode {
		/**
		 * These ints are what onSaveInstanceState stores under "view_mode" and what onCreate maps
		 * back to a constant; any value outside 0 to 3 makes onCreate throw, so renumbering breaks
		 * restoring saved state.
		 */
		NORMAL(0),
		INTERNAL(1),
		LAUNCHER_API(2),
		NOTIFICATION(3);

		public final int value;

		LaunchMode(int value) {
			this.value = value;
		}
	}

	/**
	 * Static, so it outlives any one activity instance; once onSecurityProviderUpdated sets it,
	 * every later onStart in the process skips the Google Play services update and extracts
	 * contents directly. Nothing in this class sets it back to false.
	 */
	public static boolean providerUpdated = false;

	/**
	 * Set by PauseHandler.showFragment as soon as a new fragment is committed, or recovered by tag
	 * in onCreate after recreation; null until the first page is shown, so callers check it before
	 * use.
	 */
	public ContentsFragment contentsFragment;
	/**
	 * Added as a global layout listener on the content view in onCreate and removed in onDestroy.
	 */
	public final ActivityLayoutListener layoutListener;
    /**
     * Built in onCreate from the window and its decor view; applySystemBars calls it without a
     * null check, so that method must not run before onCreate.
     */
    public WindowInsetsControllerCompat systemBarsController;

	/**
	 * 起動モード
	 */
	public LaunchMode launchMode = LaunchMode.NORMAL;

	/**
	 * 初回起動時ロードページ
	 */
	public String initialUrl = null;

	/**
	 * Launcher起動時のWebView設定情報
	 */
	public ContentsWebViewOption webViewOption = null;

    public final MutableLiveData fragmentState;

    /**
     * Receives false when the security-provider update fails and true when it succeeds; setValue
     * is used, so those callbacks must arrive on the main thread.
     */
    public final MutableLiveData<Boolean> connectivityState;

	/**
	 * Main-looper handler that defers fragment display while the activity is paused; onPause sets
	 * paused, onResume clears it and re-sends the stored copies in arrival order.
	 */
	public class PauseHandler extends Handler {
		/**
		 * メッセージ待ち行列
		 */
		public final Vector<Message> pendingMessages = new Vector<>();

		/**
		 * 一時停止中か
		 */
		public boolean paused = false;

		public PauseHandler(Looper looper) {
			super(looper);
		}

		/*
		* Handler
		* ------------------------------------------------------------------------------------- */

		@Override
		public final void handleMessage(Message msg) {
			if (paused) {
				Message messageToStore = new Message();
				// A copy is stored because the Looper recycles the dispatched message once
				// handleMessage returns, which would leave a cleared, reused object in the queue.
				messageToStore.copyFrom(msg);
				pendingMessages.add(messageToStore);
			} else {
				showFragment(msg);
			}
		}

		/**
		 * Only what == 100 does anything; other codes fall through the switch unhandled. loadUrl
		 * calls this directly when not paused, otherwise it is reached through handleMessage.
		 */
		public final void showFragment(Message msg) {
			switch (msg.what) {
				case 100: {
					// obj may be null, for example loadUrl(initialUrl) when the Intent gave no
					// URL; the fragment then gets no load-URL argument, only the WebView options
					// if any.
					String loadUrl = (String) msg.obj;
					BaseActivity activity = BaseActivity.this;
					// Read when the message is shown, not when it was queued, so a later
					// handleIntent that changes webViewOption also affects a message still waiting
					// in the queue.
					ContentsWebViewOption webViewOption = activity.webViewOption;

					ContentsFragment contentsFragment = new ContentsFragment();
					// 引数の設定
					Bundle args = new Bundle();
					if (loadUrl != null) {
						args.putString("BUNDLE_KEY_LOAD_URL", loadUrl);
					}
					if (webViewOption != null) {
						args.putParcelable("BUNDLE_KEY_WEBVIEW_OPTION", webViewOption);
					}
					contentsFragment.setArguments(args);

					// フラグメント作成
					FragmentManager fm = activity.getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fm.beginTransaction();
					fragmentTransaction.setReorderingAllowed(true);
					String fragmentId = ContentsFragment.class.getName();

					// アタッチ済か確認して適切な方法を使用して画面を切り替える
					if (activity.contentsFragment == null) {
						fragmentTransaction.add(android.R.id.content, contentsFragment, fragmentId);
					} else {
						fragmentTransaction.replace(android.R.id.content, contentsFragment, fragmentId);
					}

					// commit is asynchronous; contentsFragment points at the new fragment before
					// its view exists, which is why other methods check webViewReady or getView
					// for null.
					fragmentTransaction.commit();
					activity.contentsFragment = contentsFragment;

					break;
				}
			}
		}
	}
	public PauseHandler pauseHandler;

	/*
	* Activity
	* ----------------------------------------------------------------------------------------- */

    public BaseActivity() {
	    this.fragmentState = new MutableLiveData();

		this.launchMode = LaunchMode.NORMAL;
		this.initialUrl = null;
		this.webViewOption = null;

		layoutListener = new ActivityLayoutListener(this);
		connectivityState = new MutableLiveData<>();
    }

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created before handleIntent and loadUrl, which both go through it; paused starts false,
		// so the first loadUrl shows the fragment synchronously.
		pauseHandler = new PauseHandler(getMainLooper());

		// The Intent is read only on a fresh start; after recreation initialUrl and webViewOption
		// stay null and the launch mode comes from the saved bundle.
		if (savedInstanceState == null) {
			handleIntent(getIntent(), true);
		}
		// 保存されている起動モードを復元する
		int modeValue = launchMode.value;
		if (savedInstanceState != null) {
			modeValue = savedInstanceState.getInt("view_mode", modeValue);
		}
		LaunchMode mode;
		switch (modeValue) {
			case 0:
				mode = LaunchMode.NORMAL;
				break;
			case 1:
				mode = LaunchMode.INTERNAL;
				break;
			case 2:
				mode = LaunchMode.LAUNCHER_API;
				break;
			case 3:
				mode = LaunchMode.NOTIFICATION;
				break;
			default:
				throw new IllegalArgumentException("Unknown view mode.");
		}
		launchMode = mode;

		// レイアウト変更状態を監視する
		View contentView = findViewById(android.R.id.content);
		// The alive check matters because adding a listener to a dead ViewTreeObserver throws
		// IllegalStateException.
		if (contentView != null) {
			ViewTreeObserver observer = contentView.getViewTreeObserver();
			if (observer != null && observer.isAlive()) {
				observer.addOnGlobalLayoutListener(layoutListener);
			}
		}

		Window window = getWindow();
		View decorView = window.getDecorView();
		systemBarsController = new WindowInsetsControllerCompat(window, decorView);

		// Android 15(API 35)以上で使う
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			WindowCompat.setDecorFitsSystemWindows(window, false);
		}
		// OS11(API 30)以上で使う
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			WindowCompat.setDecorFitsSystemWindows(window, false);
		}
		// OS10以下で使う
		else {
			int uiOption = decorView.getSystemUiVisibility();
			uiOption |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			decorView.setSystemUiVisibility(uiOption);
		}

		// The first page loads here only if contents are already extracted; otherwise
		// extractContents, called from onStart, loads initialUrl from its completion callback.
		if (savedInstanceState == null) {
			ContentsManager manager = ContentsManager.InstanceHolder.INSTANCE;
			// Contentsの解凍状態を確認
			if (manager.isContentsReady(this)) {
				loadUrl(initialUrl);
			}
		}
		else {
			// After recreation the fragment manager has restored the fragment itself, so it is
			// looked up by the tag showFragment used rather than created again.
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(ContentsFragment.class.getName());
			if (fragment instanceof ContentsFragment) {
				contentsFragment = (ContentsFragment) fragment;
			}
		}

		// APIの初期化
		ApiManager.getInstance();
		for (ApiClassSpec spec : ApiManager.specs.values()) {
			// 個別の処理なし
		}
	}

	/*
	* Activity
	* ----------------------------------------------------------------------------------------- */

	@Override
	public final void onRestoreInstanceState(Bundle savedInstanceState) {
		// 既定の復元処理は行わない
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only the launch mode is saved; initialUrl and webViewOption are not kept across
		// recreation.
		outState.putInt("view_mode", launchMode.value);
	}

	@Override
	public final void onStart() {
		super.onStart();

		// Registered here and removed in onStop, so connectivity callbacks arrive only while the
		// activity is started.
		IPluginBase networkConnectivity = PluginManager.getInstance().getPlugin("network_connectivity");
		if (networkConnectivity instanceof INetworkConnectivityPlugin) {
			((INetworkConnectivityPlugin) networkConnectivity).addListener(BaseActivity.this);
		}

		// With the plugin present the update runs asynchronously and extraction happens in
		// onSecurityProviderUpdated or onSecurityProviderUpdateFailed; without it, extraction runs
		// now. extractContents returns at once when contents are ready, so repeating it on each
		// start does no work.
		if (providerUpdated) {
			extractContents();
		} else {
			IPluginBase gmsPlugin = PluginManager.getInstance().getPlugin("google_play_services");
			if (gmsPlugin instanceof IGooglePlayServicesPlugin) {
				((IGooglePlayServicesPlugin) gmsPlugin).updateSecurityProvider(this, this);
			} else {
				extractContents();
			}
		}
	}

	@Override
	public final void onStop() {
		super.onStop();
		IPluginBase networkConnectivity = PluginManager.getInstance().getPlugin("network_connectivity");
		if (networkConnectivity instanceof INetworkConnectivityPlugin) {
			((INetworkConnectivityPlugin) networkConnectivity).removeListener(BaseActivity.this);
		}
	}

	/**
	 * SecurityProviderUpdateListener 実装
	 */
	@Override
	public final void onSecurityProviderUpdateFailed() {
		// A failed update still extracts contents; only the value posted to connectivityState
		// differs from the success path.
		connectivityState.setValue(false);
		extractContents();
	}

	@Override
	public final void onSecurityProviderUpdated() {
		// Set before extracting so later starts in this process skip the update.
		providerUpdated = true;
		connectivityState.setValue(true);
		extractContents();
	}

	@Override
	public final void onResume() {
		super.onResume();

		// 一時停止中に溜まったメッセージを送信する
		pauseHandler.paused = false;
		while (!pauseHandler.pendingMessages.isEmpty()) {
			Message msg = pauseHandler.pendingMessages.elementAt(0);
			pauseHandler.pendingMessages.removeElementAt(0);

			// sendMessage posts to the queue, so the fragments are shown after onResume returns,
			// not inside it.
			pauseHandler.sendMessage(msg);
		}

		// API の実行
		ApiManager.getInstance();
		for (ApiClassSpec spec : ApiManager.specs.values()) {
			// 個別の処理なし
		}

		// 画面遷移で各設定が変わるため設定の更新が必要
		String url = (contentsFragment != null && contentsFragment.webViewReady) ? contentsFragment.webView.getUrl() : null;
		applySystemBars(url);
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// レイアウト変更状態の監視の終了
		View contentView = findViewById(android.R.id.content);
		if (contentView != null) {
			ViewTreeObserver observer = contentView.getViewTreeObserver();
			if (observer != null && observer.isAlive()) {
				observer.removeOnGlobalLayoutListener(layoutListener);
			}
		}
	}

	@Override
	public final void onPause() {
		super.onPause();
		// From here loadUrl delays its message and handleMessage stores incoming display requests
		// until onResume.
		pauseHandler.paused = true;

		// API の実行
		ApiManager.getInstance();
		for (ApiClassSpec spec : ApiManager.specs.values()) {
			// 個別の処理なし
		}
	}

	@Override
	public final void onTrimMemory(int level) {
		super.onTrimMemory(level);
		if (contentsFragment != null && contentsFragment.apiBridge != null) {
			// 現在は処理なし
		}
	}

	@Override
	public final void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Not an initial launch, so the parsed URL goes to the visible fragment instead of into
		// initialUrl.
		handleIntent(intent, false);
	}

	@Override
	public final boolean onKeyUp(int keyCode, KeyEvent event) {
		// Without a fragment every key goes straight to the default handling at the end.
		if (contentsFragment != null) {
			// URLごとのバックキー設定で既定の動作を使うか
			boolean useDefault = false;
			// コンテンツがある＆現在表示されている＆バックキーのイベント
			if (KeyEvent.ACTION_UP == event.getAction() &&
					KeyEvent.KEYCODE_BACK == event.getKeyCode() &&
					contentsFragment.webViewReady) {
                ContentsManager contentsManager = ContentsManager.InstanceHolder.INSTANCE;
				// Only a back key-up on a ready page consults the rules; the first pattern that
				// finds a match anywhere in the stripped URL decides, so rule order matters. For
				// example, rules [A→true, B→false] on a URL matching both give default handling.
				String pageUrl = contentsManager.stripLocalhostUrl(contentsFragment.webView.getUrl());
				ContentsConfig contentsConfig = contentsManager.config;
				if (contentsConfig != null && pageUrl != null) {
					for (ContentsConfig.BackKeyRule rule : contentsConfig.backKeyRules) {
						Pattern pattern = rule.pattern;
						if (pattern != null && pattern.matcher(pageUrl).find()) {
							useDefault = rule.useDefault;
							break;
						}
					}
				}
			}

			// Unless default handling was chosen, the key is reported to the page by event name
			// and then consumed by returning true; this also consumes keys outside the switch and
			// keys arriving when no bridge exists.
			if (!useDefault) {
				ApiBridge bridge = contentsFragment.apiBridge;
				if (bridge != null) {
					switch (keyCode) {
						case KeyEvent.KEYCODE_BACK:
							bridge.fireEvent("backbutton",null);
							break;
						case KeyEvent.KEYCODE_MENU:
							bridge.fireEvent("menubutton",null);
							break;
						case KeyEvent.KEYCODE_VOLUME_UP:
							bridge.fireEvent("volumeupbutton",null);
							break;
						case KeyEvent.KEYCODE_VOLUME_DOWN:
							bridge.fireEvent("volumedownbutton",null);
							break;
						case KeyEvent.KEYCODE_SEARCH:
							bridge.fireEvent("searchbutton",null);
							break;
					}
				}
			}

			if (!useDefault) {
				return true;
			}
		}

		// Reached when there is no fragment or when a matching rule asked for default handling.
		return super.onKeyUp(keyCode, event);
	}

	/*
	* 内部関数
	* ----------------------------------------------------------------------------------------- */

	/**
	 * バンドルしてあるコンテンツを展開する
	 */
	public final void extractContents() {
		ContentsManager contentsManager = ContentsManager.InstanceHolder.INSTANCE;
		// When contents are not ready, the bundled archive is copied into a temp file in the cache
		// directory and handed to ContentsManager.beginUpdate; the callback then marks the state
		// READY and loads initialUrl on success.
		if (!contentsManager.isContentsReady(this)) {
			// 展開完了時のコールバック
			ContentsUpdateCallback callback = new ContentsUpdateCallback() {
				@Override
				public void onFinish(boolean status, File updateFile, File dataFile) {
					// The state becomes READY even when status is false; the page is loaded only
					// on success.
					contentsManager.setState(ContentsManager.ContentsState.READY);
					if (status) {
						loadUrl(initialUrl);
					}
				}
			};

			File tmpFile = null;
			try {
				tmpFile = File.createTempFile("contents", ".tmp", getCacheDir());
				FileUtilities.copyBundledContents(this, tmpFile);
				File updateFile = null;
				if (tmpFile.exists()) {
					updateFile = tmpFile;
				}
				contentsManager.pendingVersion = 6;
				// true means the update started and the callback will run later; the temp file is
				// then handed to the manager through tempFile instead of being deleted here.
				if (updateFile != null && contentsManager.beginUpdate(this, updateFile, callback)) {
					contentsManager.tempFile = tmpFile;
					return;
				}
				// Rejected or missing update: the temp file is removed and the state records the
				// extraction error, with no callback and so no page load.
				tmpFile.delete();
				contentsManager.setState(ContentsManager.ContentsState.EXTRACT_ERROR);
			} catch (IOException e) {
				// 展開の準備に失敗
				if (tmpFile != null) {
					tmpFile.delete();
				}
				contentsManager.setState(ContentsManager.ContentsState.EXTRACT_ERROR);
				return;
			}
		}
	}

	/**
	 * 指定されたURLをロードする
	 *
	 * @param url ロードするURL
	 */
	public final void loadUrl(String url) {
		// Wraps the URL in a what=100 message. When paused it is posted 100 ms later, and
		// handleMessage either stores it, if still paused then, or shows it; when not paused the
		// fragment transaction runs synchronously on the calling thread.
		Message msg = pauseHandler.obtainMessage(100, url);
		if (pauseHandler.paused) {
			pauseHandler.sendMessageDelayed(msg, 100);
		} else {
			pauseHandler.showFragment(msg);
		}
	}

	/**
	 * Intentを処理
	 *
	 * @param intent Intent
	 */
	public final void handleIntent(Intent intent, boolean isInitialize) {
		if (intent == null) {
			return;
		}
		intent.hasCategory(Notification.INTENT_CATEGORY_NOTIFICATION_PREFERENCES);

		String action = intent.getAction();
		Set<String> categories = intent.getCategories();
		Uri uri = intent.getData();
		String url = uri != null ? uri.toString() : null;
		Bundle bundle = intent.getExtras();

		// 通知クリック時のURLの取得
		String nativeClickUrl = null;
		if (bundle != null) {
			// The click URL may arrive as a String extra or as a Uri parcelable under the same
			// key; the String form is tried first.
			nativeClickUrl = bundle.getString("native_notification_click_url");
			if (nativeClickUrl == null) {
				Uri nativeClickUri = BundleCompat.getParcelable(bundle, "native_notification_click_url", Uri.class);
				if (nativeClickUri != null) {
					nativeClickUrl = nativeClickUri.toString();
				}
			}
		}

		// Cleared on every Intent, so only a launcher-action Intent that carries "webview_options"
		// leaves options set.
		webViewOption = null;
		// Intentのアクションを見て遷移先URLを決定
		if ("action.VIEW_INTERNAL".equals(action)) {
			// For the internal and launcher actions the URL stays the Intent's data URI, or null
			// without one.
			launchMode = LaunchMode.INTERNAL;
		} else if ("action.VIEW_LAUNCHER".equals(action)) {
			launchMode = LaunchMode.LAUNCHER_API;
			if (bundle != null && bundle.containsKey("webview_options")) {
				webViewOption = BundleCompat.getParcelable(bundle, "webview_options", ContentsWebViewOption.class);
			}
		} else if ("NATIVE_NOTIFICATION_CLICK_ACTION".equals(action)) {
			// プッシュ通知の通知バー起動
			url = nativeClickUrl;
		} else {
			// 指定のページ読み込み設定
			url = null;
			// A browsable VIEW Intent uses its data URL only when the scheme equals
			// BuildConfig.packageNames[0]; otherwise the notification click URL is used. For
			// example, an https data URL yields the click URL, or null if there is none.
			if (Intent.ACTION_VIEW.equals(action) && (categories != null && categories.contains(Intent.CATEGORY_BROWSABLE))) {
				// Custom URL Scheme の確認
				if (intent.getDataString() != null && Objects.equals(Uri.parse(intent.getDataString()).getScheme(), BuildConfig.packageNames[0])) {
					url = intent.getDataString();
				}

				if (url == null) {
					url = nativeClickUrl;
				}
			}
			// ランチャーから起動
			else if (Intent.ACTION_MAIN.equals(action) && (categories != null && categories.contains(Intent.CATEGORY_LAUNCHER))) {
				// A launcher start uses the click URL if the extras carry one; any other action
				// leaves url null.
				url = nativeClickUrl;
			}
		}

		// 読み込み URL を記録
		if (isInitialize) {
			initialUrl = url;
		}
		// 表示中のContentsFragmentへURLを渡す
		else if (contentsFragment != null && contentsFragment.webViewReady) {
			// Applied only once the page is ready; a URL arriving earlier is not passed on here,
			// though launchMode and webViewOption have already changed.
			contentsFragment.pendingUrl = url;

			Activity activity = contentsFragment.getActivity();
			if (activity != null) {
				activity.runOnUiThread(new ContentsFragmentRunnable(contentsFragment, ContentsFragmentRunnable.LOAD_PENDING_URL));
			}
		}
	}

	/**
	 * アップデート処理
	 *
	 * @param updatefile アップデートファイル
	 */
	public final void updateContents(File updatefile, int nextViewVersion, final String url, final ContentsUpdateCallback callback) {
		// Records the target version and starts the update; on success the given URL is loaded
		// first, then the caller's callback, if any, gets the result for both outcomes.
		final ContentsManager contentsManager = ContentsManager.InstanceHolder.INSTANCE;
		ContentsUpdateCallback updateCallback = new ContentsUpdateCallback() {
			@Override
			public void onFinish(boolean status, File updatefile, File datafile) {
				if (status) {
					loadUrl(url);
				}
				if (callback != null) {
					callback.onFinish(status, updatefile, datafile);
				}
			}
		};

		contentsManager.pendingVersion = nextViewVersion;
		contentsManager.beginUpdate(this, updatefile, updateCallback);
	}

	/**
	 * アプリケーション単位のステータスバーナビゲーションバーのスタイル適用
	 */
	public final void applySystemBars(String url) {
		ContentsManager contentsManager = ContentsManager.InstanceHolder.INSTANCE;
        // Both rule lookups use the URL with its localhost part stripped, so one rule applies
        // whether or not the page is served locally.
        url = contentsManager.stripLocalhostUrl(url);

		// アプリ特有設定値の取得
		ContentsConfig.StatusBarRule statusOption = contentsManager.getStatusBarRule(url);
		ContentsConfig.NavigationBarRule navigationOption = contentsManager.getNavigationBarRule(url);

		Window window = getWindow();

		// 非表示にするバーと表示するバーの種別
		int hideTypes;
		int showTypes;

		// ステータスバー
		boolean statusHidden = statusOption.hidden;
		if (!statusHidden) {
			// Below API 35 the window bar is made transparent so the colored placeholder view
			// beneath it shows through; from API 35 the color setter is not called.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
				window.setStatusBarColor(Color.TRANSPARENT);
			}
			hideTypes = 0;
			showTypes = WindowInsetsCompat.Type.statusBars();
		} else {
			showTypes = 0;
			hideTypes = WindowInsetsCompat.Type.statusBars();
		}

		// ナビゲーションバー
		boolean navigationHidden = navigationOption.hidden;
		if (!navigationHidden) {
			showTypes |= WindowInsetsCompat.Type.navigationBars();
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
				window.setNavigationBarColor(Color.TRANSPARENT);
			}
		} else {
			hideTypes |= WindowInsetsCompat.Type.navigationBars();
		}

		// 更新対象のフラグメントがあれば
		if (contentsFragment != null) {
			int statusColor = statusOption.color;
			boolean statusOverlay = statusOption.overlay;
			int navigationColor = navigationOption.color;
			boolean navigationOverlay = navigationOption.overlay;

			ConstraintLayout layout = (ConstraintLayout) contentsFragment.getView();
			// The layout is adjusted only once insets are known, and the fragment's root view is
			// cast to ConstraintLayout, so it must be one.
			if (layout != null && contentsFragment.systemBarInsets != null) {
				ConstraintSet layoutParameter = new ConstraintSet();
				layoutParameter.clone(layout);

				// Contentsのステータスバー設定
				if (contentsFragment.statusBarView != null) {
					// The placeholder takes the top inset as its height when shown and 0 when
					// hidden.
					layoutParameter.constrainHeight(contentsFragment.statusBarView.getId(), statusHidden ? 0 : contentsFragment.systemBarInsets.top);

					int webViewTargetId;
					int headerTargetId;
					int headerSide;
					int webViewSide;
					// Hidden status bar: the header is pinned to the parent top with the web view
					// below it, or the web view takes the parent top. Visible: the placeholder is
					// pinned to the top, and overlay attaches header and web view to its top so
					// they draw under the bar, otherwise to its bottom.
					if (statusHidden) {
						if (contentsFragment.headerView != null) {
							webViewTargetId = contentsFragment.headerView.getId();
							headerSide = ConstraintSet.TOP;
							headerTargetId = ConstraintSet.PARENT_ID;
							webViewSide = ConstraintSet.BOTTOM;
						} else {
							headerSide = ConstraintSet.UNSET;
							headerTargetId = ConstraintSet.UNSET;
							webViewTargetId = ConstraintSet.PARENT_ID;
							webViewSide = ConstraintSet.TOP;
						}
					} else {
						layoutParameter.connect(contentsFragment.statusBarView.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
						headerSide = statusOverlay ? ConstraintSet.TOP : ConstraintSet.BOTTOM;
						webViewSide = statusOverlay ? ConstraintSet.TOP : ConstraintSet.BOTTOM;
						if (contentsFragment.headerView != null) {
							headerTargetId = contentsFragment.statusBarView.getId();
							webViewTargetId = contentsFragment.headerView.getId();
						} else {
							webViewTargetId = contentsFragment.statusBarView.getId();
							headerTargetId = ConstraintSet.UNSET;
						}
					}
					if (contentsFragment.headerView != null) {
						layoutParameter.connect(contentsFragment.headerView.getId(), ConstraintSet.TOP, headerTargetId, headerSide);
					}
					layoutParameter.connect(contentsFragment.webView.getId(), ConstraintSet.TOP, webViewTargetId, webViewSide);

					contentsFragment.statusBarView.setBackgroundColor(statusColor);
				}

				// Contentsのナビゲーションバー設定
				if (contentsFragment.navigationBarView != null) {
					// Mirrors the status bar: the bottom inset when shown, 0 when hidden.
					layoutParameter.constrainHeight(contentsFragment.navigationBarView.getId(), navigationHidden ? 0 : contentsFragment.systemBarInsets.bottom);

					int bottomTargetId;
					int bottomSide;
					int footerTargetId = ConstraintSet.UNSET;
					int footerSide;
					// Hidden navigation bar: the footer is pinned to the parent bottom and content
					// ends at the footer's top, or at the parent bottom. Visible: the placeholder
					// is pinned to the bottom and overlay lets content reach its bottom edge
					// instead of stopping at its top.
					if (navigationHidden) {
						if (contentsFragment.footerView != null) {
							bottomTargetId = contentsFragment.footerView.getId();
							bottomSide = ConstraintSet.TOP;
							footerTargetId = ConstraintSet.PARENT_ID;
							footerSide = ConstraintSet.BOTTOM;
						} else {
							footerTargetId = ConstraintSet.UNSET;
							footerSide = ConstraintSet.UNSET;
							bottomSide = ConstraintSet.BOTTOM;
							bottomTargetId = ConstraintSet.PARENT_ID;
						}
					} else {
						layoutParameter.connect(contentsFragment.navigationBarView.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
						bottomSide = navigationOverlay ? ConstraintSet.BOTTOM : ConstraintSet.TOP;
						footerSide = navigationOverlay ? ConstraintSet.BOTTOM : ConstraintSet.TOP;
						if (contentsFragment.footerView != null) {
							bottomTargetId = contentsFragment.footerView.getId();
							footerTargetId = contentsFragment.navigationBarView.getId();
						} else {
							bottomTargetId = contentsFragment.navigationBarView.getId();
						}
					}

					if (contentsFragment.footerView != null) {
						layoutParameter.connect(contentsFragment.footerView.getId(), ConstraintSet.BOTTOM, footerTargetId, footerSide);
					}

					// With an accessory view the web view ends above it and the accessory view
					// takes the bottom anchor computed above.
					if (contentsFragment.accessoryView != null) {
						layoutParameter.connect(contentsFragment.webView.getId(), ConstraintSet.BOTTOM, contentsFragment.accessoryView.getId(), ConstraintSet.TOP);
						layoutParameter.connect(contentsFragment.accessoryView.getId(), ConstraintSet.BOTTOM, bottomTargetId, bottomSide);
					} else {
						layoutParameter.connect(contentsFragment.webView.getId(), ConstraintSet.BOTTOM, bottomTargetId, bottomSide);
					}

					contentsFragment.navigationBarView.setBackgroundColor(navigationColor);
				}
				// Applied once after both bars are set so the layout updates in a single pass.
				layoutParameter.applyTo(layout);
			}
		}

		// システムバーの表示設定
		{
			// The two masks never share a type, so calling hide before show cannot undo either.
			systemBarsController.hide(hideTypes);
			systemBarsController.show(showTypes);

			// スタイルを反映する
			systemBarsController.setAppearanceLightStatusBars(ContentsConfig.StatusBarStyle.LIGHT == statusOption.style);
			systemBarsController.setAppearanceLightNavigationBars(ContentsConfig.NavigationBarStyle.LIGHT == navigationOption.style);

			// バーの表示挙動
			int behavior = !statusHidden && !navigationHidden
					? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
							? WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
							: WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_TOUCH)
					: WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE;
			systemBarsController.setSystemBarsBehavior(behavior);
		}
	}
}
