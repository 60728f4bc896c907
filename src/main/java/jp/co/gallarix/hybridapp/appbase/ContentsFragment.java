/*
 * Hosts a WebView that shows pages from the local contents server and keeps the system bars in
 * step with the page. onCreateView wires the views, applies WebView options from the arguments,
 * creates a bridge for native events and an insets listener, registers with ContentsManager for
 * port changes, and then loads the initial URL. onDestroyView unregisters. Page loads, inset
 * changes and port changes all end in the activity's applySystemBars or in loadUrl, which maps
 * app-scheme and relative URLs onto the server.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.graphics.Insets;
import androidx.core.os.BundleCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

/**
 * ローカルコンテンツサーバのページをWebViewで表示するフラグメント。
 */
public final class ContentsFragment extends Fragment implements ContentsManagerListener {

	public View statusBarView;
	public WebView webView;
	public View navigationBarView;

	/** レイアウトに無い任意のビュー。 */
	public View headerView;
	public View footerView;
	public View accessoryView;

	/** WebViewの設定が済んでいるか。 */
	public boolean webViewReady = false;
	public ApiBridge apiBridge;
	/** システムバーの領域。 */
	public Insets systemBarInsets;
	/** 表示中に渡されたIntentのURL。 */
	public String pendingUrl;

	/**
	 * A single weak reference is kept for the fragment's life, so the same object is added to the
	 * manager's listeners and later removed.
	 */
	private final WeakReference<ContentsManagerListener> listenerRef = new WeakReference<>(this);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.contents_fragment, container, false);
		statusBarView = view.findViewById(R.id.status_bar);
		webView = view.findViewById(R.id.web_view);
		navigationBarView = view.findViewById(R.id.navigation_bar);

		Bundle args = requireArguments();
		// JavaScript is on for every page; zoom controls change only when an option was passed.
		webView.getSettings().setJavaScriptEnabled(true);
		ContentsWebViewOption option = BundleCompat.getParcelable(args, "BUNDLE_KEY_WEBVIEW_OPTION", ContentsWebViewOption.class);
		if (option != null) {
			webView.getSettings().setBuiltInZoomControls(option.zoomEnabled);
		}
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				applySystemBars(url);
			}
		});
		apiBridge = new ApiBridge(webView);
		// Set only after the client and bridge exist, so code that checks this flag can use
		// webView.
		webViewReady = true;

		ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
			systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			applySystemBars(webView.getUrl());
			return insets;
		});

		ContentsManager manager = ContentsManager.InstanceHolder.INSTANCE;
		// The collection itself is the lock here, matching the removal in onDestroyView.
		synchronized (manager.listeners) {
			manager.listeners.add(listenerRef);
		}

		loadUrl(args.getString("BUNDLE_KEY_LOAD_URL"));
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ContentsManager manager = ContentsManager.InstanceHolder.INSTANCE;
		synchronized (manager.listeners) {
			manager.listeners.remove(listenerRef);
		}
		// Cleared after unregistering so that late calls such as onServerPortChanged do nothing.
		webViewReady = false;
	}

	/**
	 * ローカルコンテンツサーバを開始してURLを読み込む。<br>
	 * nullの場合はインデックスページ、アプリのスキームやローカルのパスはサーバ上のそのパス、
	 * それ以外はそのまま読み込む。
	 */
	public final void loadUrl(String url) {
		ContentsManager manager = ContentsManager.InstanceHolder.INSTANCE;
		// The server is started before any server URL is built.
		manager.startServer(requireContext());
		Uri uri = (url != null) ? Uri.parse(url) : null;
		if (uri == null) {
			url = manager.getServerUrl(null);
		} else if (uri.getScheme() == null || BuildConfig.packageNames[0].equals(uri.getScheme())) {
			url = manager.getServerUrl("/" + uri.getEncodedSchemeSpecificPart().replaceFirst("^/+", ""));
		}
		// Other schemes such as https load unchanged, and nothing loads if getServerUrl returns
		// null.
		if (url != null) {
			webView.loadUrl(url);
		}
	}

	@Override
	public final void onServerPortChanged() {
		// 新しいポートで同じページを開き直す
		if (webViewReady) {
			loadUrl(ContentsManager.InstanceHolder.INSTANCE.stripLocalhostUrl(webView.getUrl()));
		}
	}

	private void applySystemBars(String url) {
		// Only a BaseActivity host is updated; a detached fragment has a null activity and is
		// ignored.
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).applySystemBars(url);
		}
	}
}
