package jp.co.ralrodex.app.marino;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's side of running the app in Robolectric, as a device does it: the manifest's content
 * providers, a launch through an intent, the main looper, and HTTP requests to the app's server.
 */
final class AppHost {

	private AppHost() {
	}

	/** Creates the content providers that the manifest declares. */
	static void setupProviders() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ProviderInfo[] providers = context.getPackageManager()
				.getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers;
		for (ProviderInfo provider : providers) {
			Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
		}
	}

	/** Creates, starts and resumes the activity that the intent names. */
	static ActivityController<AppActivity> launch(Intent intent) {
		intent.setClassName(RuntimeEnvironment.getApplication(), AppActivity.class.getName());
		return Robolectric.buildActivity(AppActivity.class, intent).setup();
	}

	/** Runs the main looper until the condition holds. */
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	/** @return the status code and the body of an HTTP GET, as "code body". */
	static String get(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setInstanceFollowRedirects(false);
		int code = connection.getResponseCode();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (code < 400) {
			try (InputStream in = connection.getInputStream()) {
				in.transferTo(body);
			}
		}
		return code + " " + body;
	}
}
