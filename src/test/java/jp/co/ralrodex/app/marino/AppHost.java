package jp.co.ralrodex.app.marino;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.startup.AppInitializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jp.co.gallarix.hybridapp.appbase.BaseActivity;
import jp.co.gallarix.hybridapp.appbase.ContentsManager;

/**
 * The host's side of running the app in Robolectric, as a device does it: the manifest's content
 * providers, launches through intents, the main looper, HTTP requests to the app's server, and the
 * end of the process after each run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {

	static final String DIGEST = "d3be2a9c7253126f645d174c1c8d3c512ecbaa840e270b3c08980951d80d033b";

	final AppApplication app = (AppApplication) RuntimeEnvironment.getApplication();
	final ContentsManager manager = ContentsManager.getInstance();
	private final ArrayList<ActivityController<AppActivity>> launched = new ArrayList<>();

	/** Creates the content providers that the manifest declares, as a new process does. */
	@Before
	public void setupProviders() throws Exception {
		// Robolectric keeps library statics between tests: androidx.startup forgets what it ran.
		Field initializer = AppInitializer.class.getDeclaredField("sInstance");
		initializer.setAccessible(true);
		initializer.set(null, null);
		ProviderInfo[] providers = app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
		for (ProviderInfo provider : providers) {
			Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
		}
	}

	/** Ends the run as the process would end: activities stopped and destroyed, the application terminated. */
	@After
	public void shutdown() throws Exception {
		idleUntil(() -> manager.state != ContentsManager.ContentsState.EXTRACTING);
		for (ActivityController<AppActivity> controller : launched) {
			Lifecycle.State state = controller.get().getLifecycle().getCurrentState();
			if (state.isAtLeast(Lifecycle.State.RESUMED)) {
				controller.pause();
			}
			if (state.isAtLeast(Lifecycle.State.STARTED)) {
				controller.stop();
			}
			if (state.isAtLeast(Lifecycle.State.CREATED)) {
				controller.destroy();
			}
		}
		idleFor(1000);
		app.onTerminate();
		manager.setState(ContentsManager.ContentsState.INIT);
	}

	static Intent mainIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	/** Creates, starts and resumes the activity that the intent names. */
	ActivityController<AppActivity> launch(Intent intent) {
		intent.setClassName(app, AppActivity.class.getName());
		ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class, intent);
		launched.add(controller);
		return controller.setup();
	}

	/** Launches the activity and runs the main looper until its WebView has loaded a page. */
	ActivityController<AppActivity> open(Intent intent) throws InterruptedException {
		ActivityController<AppActivity> controller = launch(intent);
		idleUntil(() -> loadedUrl(controller.get()) != null);
		return controller;
	}

	static String loadedUrl(BaseActivity activity) {
		return activity.contentsFragment == null || activity.contentsFragment.webView == null ? null
				: shadowOf(activity.contentsFragment.webView).getLastLoadedUrl();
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

	static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** @return the status code of an HTTP GET, then its Location header or its body. */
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
		String location = connection.getHeaderField("Location");
		return code + " " + (location != null ? location : body.toString());
	}
}
