package jp.co.ralrodex.app.marino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import jp.co.gallarix.hybridapp.appbase.ApplicationLifecycleListener;
import jp.co.gallarix.hybridapp.appbase.BaseApplication;
import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.api.ApiManager;
import jp.co.gallarix.hybridapp.appbase.api.image.Image;
import jp.co.gallarix.hybridapp.appbase.api.localnotification.LocalNotificationInitializer;
import jp.co.gallarix.hybridapp.appbase.api.localstorage.LocalStorage;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;

public class AppApplicationTest extends AppHost {

	@Test
	public void startCreatesPluginsAndRunsApiHooksUntilTerminate() {
		PluginManager plugins = PluginManager.getInstance();
		assertEquals(Set.of("notification", "firebase", "vibrator", "network_connectivity", "google_play_services",
				"firebase_messaging"), plugins.plugins.keySet());
		assertEquals(18, ApiManager.specs.size());
		assertTrue(ApiManager.specs.keySet().containsAll(Set.of("localstorage", "firebasemessaging", "geolocation", "image")));
		SQLiteDatabase storage = LocalStorage.database;
		assertTrue(storage.isOpen());
		assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(LocalNotificationInitializer.CHANNEL_ID));
		assertEquals(0xFF263238, manager.defaultBarColor);

		app.onTerminate();
		assertFalse(storage.isOpen());
		assertTrue(plugins.plugins.isEmpty());
	}

	@Test
	public void startRestoresStoredContentsAndAdmitsVersionSixOnlyWithTheFallbackDigest() {
		for (Object[] stored : new Object[][] {{6, "0123"}, {6, DIGEST}, {7, "0123"}}) {
			int version = (Integer) stored[0];
			String digest = (String) stored[1];
			app.getSharedPreferences("contents_manager", Context.MODE_PRIVATE).edit()
					.putString("current_contents_digest", digest).putInt("current_contents_version", version).commit();
			new File(ContentsManager.getVersionDir(version, app, digest), "www").mkdirs();
			manager.setState(ContentsManager.ContentsState.INIT);
			app.onTerminate();
			app.onCreate();

			assertEquals(digest, manager.currentDigest);
			assertEquals(version, manager.currentVersion);
			boolean ready = version == 7 || digest.equals(DIGEST);
			assertEquals(ready ? ContentsManager.ContentsState.READY : ContentsManager.ContentsState.INIT, manager.state);
		}
	}

	@Test
	public void lifecycleListenersHearEachReturnToTheForegroundOnce() {
		List<String> calls = new ArrayList<>();
		app.addLifecycleListener(new ApplicationLifecycleListener() {
			@Override
			public void onForeground(BaseApplication application) {
				calls.add("foreground");
			}

			@Override
			public void onBackground() {
				calls.add("background");
			}
		});
		ActivityController<AppActivity> first = launch(mainIntent());
		ActivityController<AppActivity> second = launch(new Intent("action.VIEW_INTERNAL"));
		first.pause().stop();
		idleFor(1000);
		assertEquals(List.of("foreground"), calls);

		second.pause().stop();
		idleFor(1000);
		assertEquals(List.of("foreground", "background"), calls);

		second.restart().resume();
		assertEquals(List.of("foreground", "background", "foreground"), calls);
	}

	@Test
	public void trimMemoryReleasesWhatTheApisHold() {
		Image.entries.add(new Object());
		app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
		assertTrue(Image.entries.isEmpty());
	}
}
