package jp.co.ralrodex.app.marino;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;

import jp.co.gallarix.hybridapp.appbase.BaseActivity;

/**
 * Starts the app in Robolectric as a device's launcher would, or through a link given as
 * -Dlink=..., and prints what it shows. Run with: mvn -q test -Dtest=AppStart [-Dlink=URL]
 */
public class AppStart extends AppHost {

	@Test
	public void start() throws Exception {
		String link = System.getProperty("link", "");
		Intent intent = link.isEmpty() ? mainIntent()
				: new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
		BaseActivity activity = open(intent).get();

		String url = loadedUrl(activity);
		String response = get(url);
		System.out.println("contents state: " + manager.state);
		System.out.println("server base URL: " + manager.getServerBaseUrl());
		System.out.println("WebView loads: " + url);
		System.out.println("GET: " + response.substring(0, response.indexOf('\n')));
	}
}
