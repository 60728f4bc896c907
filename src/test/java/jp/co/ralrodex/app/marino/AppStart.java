package jp.co.ralrodex.app.marino;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.gallarix.hybridapp.appbase.BaseActivity;
import jp.co.gallarix.hybridapp.appbase.ContentsManager;

/**
 * Starts the app in Robolectric as a device's launcher would, or through a link given as
 * -Dlink=..., and prints what it shows. Run with: mvn -q test -Dtest=AppStart [-Dlink=URL]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		String link = System.getProperty("link", "");
		Intent intent = link.isEmpty()
				? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				: new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
		AppHost.setupProviders();
		BaseActivity activity = AppHost.launch(intent).get();
		AppHost.idleUntil(() -> activity.contentsFragment != null && activity.contentsFragment.webView != null
				&& shadowOf(activity.contentsFragment.webView).getLastLoadedUrl() != null);

		ContentsManager manager = ContentsManager.getInstance();
		String url = shadowOf(activity.contentsFragment.webView).getLastLoadedUrl();
		String body = AppHost.get(url);
		System.out.println("contents state: " + manager.state);
		System.out.println("server base URL: " + manager.getServerBaseUrl());
		System.out.println("WebView loads: " + url);
		System.out.println("GET: " + body.substring(0, body.indexOf('\n')));
	}
}
