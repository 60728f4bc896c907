package jp.co.ralrodex.app.marino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import jp.co.gallarix.hybridapp.appbase.ContentsConfig;
import jp.co.gallarix.hybridapp.appbase.ContentsFragment;
import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.ContentsManagerListener;
import jp.co.gallarix.hybridapp.appbase.ContentsManager.LocalDirectoryRoot;

public class ContentsTest extends AppHost {

	@Test
	public void firstLaunchExtractsTheBundledContentsAndRemovesOlderOnes() throws Exception {
		File contents = new File(app.getNoBackupFilesDir(), "contents");
		File olderVersion = new File(contents, "5");
		File olderDigest = new File(contents, "6/0123");
		new File(olderVersion, "0123").mkdirs();
		olderDigest.mkdirs();

		AppActivity activity = open(mainIntent()).get();

		assertTrue(new File(ContentsManager.getVersionDir(6, app, DIGEST), "www/index.html").isFile());
		SharedPreferences preferences = app.getSharedPreferences("contents_manager", Context.MODE_PRIVATE);
		assertEquals(DIGEST, preferences.getString("current_contents_digest", null));
		assertEquals(6, preferences.getInt("current_contents_version", -1));
		assertFalse(olderVersion.exists());
		assertFalse(olderDigest.exists());
		assertEquals(ContentsManager.ContentsState.READY, manager.state);
		assertSame(activity.contentsFragment,
				activity.getSupportFragmentManager().findFragmentByTag(ContentsFragment.class.getName()));
	}

	@Test
	public void contentsScreenLoadsTheIndexPageFromTheLocalServer() throws Exception {
		String url = loadedUrl(open(mainIntent()).get());

		assertEquals(manager.getServerBaseUrl() + "index.html", url);
		assertTrue(get(url).startsWith("200 <!DOCTYPE html>"));
	}

	@Test
	public void serverFollowsRedirectRulesServesExtraPathsAndKeepsToItsRoots() throws Exception {
		File shared = new File(app.getFilesDir(), "shared");
		shared.mkdirs();
		Files.writeString(new File(shared, "note.txt").toPath(), "shared note");
		open(mainIntent());
		String base = manager.getServerBaseUrl();

		assertEquals("302 /index.html", get(base + "home"));
		assertEquals("200 shared note", get(base + shared.getAbsolutePath().substring(1) + "/note.txt"));
		assertEquals("404 ", get(base + "missing.html"));
		assertEquals("404 ", get(base + "../contents.config.json"));
	}

	@Test
	public void backgroundSuspendsTheServerAndForegroundBringsThePageToItsNewPort() throws Exception {
		ActivityController<AppActivity> controller = open(mainIntent());
		String url = loadedUrl(controller.get());
		int port = manager.port;

		controller.pause().stop();
		idleFor(1000);
		assertTrue(manager.server.isSuspended());
		assertThrows(IOException.class, () -> get(url));

		// The old port is taken while the app is away, so the server resumes on another one.
		try (ServerSocket taken = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
			controller.restart();
			idleFor(100);
		}
		assertNotEquals(port, manager.port);
		assertEquals(manager.getServerUrl("/index.html"), loadedUrl(controller.get()));
		assertTrue(get(loadedUrl(controller.get())).startsWith("200"));

		// With no server left, foreground starts one on a fresh port and tells the listeners.
		List<String> told = new ArrayList<>();
		ContentsManagerListener listener = () -> told.add(manager.getServerBaseUrl());
		WeakReference<ContentsManagerListener> listenerRef = new WeakReference<>(listener);
		manager.listeners.add(listenerRef);
		manager.stopServer();
		controller.pause().stop().restart();
		idleFor(100);
		manager.listeners.remove(listenerRef);
		assertEquals(Arrays.asList(manager.getServerBaseUrl()), told);
		assertNotNull(manager.getServerBaseUrl());

		app.onTerminate();
		assertNull(manager.server);
	}

	@Test
	public void updateReplacesTheContentsAndABrokenZipKeepsThem() throws Exception {
		AppActivity activity = open(mainIntent()).get();
		List<Object> finished = new ArrayList<>();
		File update = zip("<p>next</p>");

		activity.updateContents(update, 7, "/next.html", (status, file, dir) -> finished.addAll(List.of(status, file, dir)));
		idleUntil(() -> !finished.isEmpty() && loadedUrl(activity).endsWith("/next.html"));
		File versionDir = ContentsManager.getVersionDir(7, app, manager.currentDigest);
		assertEquals(List.of(true, update, versionDir), finished);
		assertEquals(7, app.getSharedPreferences("contents_manager", Context.MODE_PRIVATE).getInt("current_contents_version", -1));
		assertFalse(new File(app.getNoBackupFilesDir(), "contents/6").exists());
		assertEquals("200 <p>next</p>", get(loadedUrl(activity)));

		finished.clear();
		File broken = zip("<p>broken</p>");
		byte[] bytes = Files.readAllBytes(broken.toPath());
		bytes[52] ^= 0x5a; // inside the first entry's compressed data
		Files.write(broken.toPath(), bytes);
		activity.updateContents(broken, 8, "/next.html", (status, file, dir) -> finished.add(status));
		idleUntil(() -> !finished.isEmpty());
		assertEquals(List.of(false), finished);
		assertEquals(7, manager.currentVersion);
		assertTrue(new File(versionDir, "www/next.html").isFile());
		assertFalse(new File(app.getNoBackupFilesDir(), "contents/8").exists());
	}

	@Test
	public void urlsAndFilesMapBetweenTheServerAndTheRoots() throws Exception {
		open(mainIntent());
		String base = manager.getServerBaseUrl();
		File contentsDir = ContentsManager.getVersionDir(6, app, DIGEST);
		File index = new File(contentsDir, "www/index.html");

		assertEquals("/page2.html?a=1", manager.stripLocalhostUrl(base + "page2.html?a=1"));
		assertEquals("https://example.com/a", manager.stripLocalhostUrl("https://example.com/a"));
		assertEquals(base + "page2.html", manager.getServerUrl("/page2.html"));
		assertEquals(index, manager.toLocalFile(app, "file:///contents/www/index.html", null));
		assertEquals(new File("contents/www/index.html"), manager.toRelativeFile(app, index));
		assertEquals(new File(app.getFilesDir(), "a/b.txt"), manager.toLocalFile(app, "a/b.txt", LocalDirectoryRoot.FILES));
		assertNull(manager.toLocalFile(app, "file:///files/../../secret", null));
		assertNull(manager.toLocalFile(app, "../secret", LocalDirectoryRoot.CACHE));
		assertNull(manager.toRelativeFile(app, new File("/elsewhere/secret")));
	}

	@Test
	public void barRulesTakeTheFirstValidMatchElseTheDefaultColour() throws Exception {
		manager.config = new ContentsConfig(app, new JSONObject("{statusBarRules: ["
				+ "{pattern: '(', color: '#FFFF0000'}, {pattern: 'page', color: '#FF00FF00'}, {pattern: 'page2', color: '#FF0000FF'}],"
				+ "navigationBarRules: [{pattern: 'page2', hidden: true}], backKeyRules: [{pattern: '[', useDefault: true}]}"));

		assertEquals(0xFF00FF00, manager.getStatusBarRule("/page2.html").color);
		assertEquals(manager.defaultBarColor, manager.getStatusBarRule("/index.html").color);
		assertTrue(manager.getNavigationBarRule("/page2.html").hidden);
		assertEquals(manager.defaultBarColor, manager.getNavigationBarRule(null).color);
		assertNull(manager.config.backKeyRules.get(0).pattern);
		ContentsConfig empty = new ContentsConfig(app, new JSONObject());
		assertEquals("/index.html", empty.indexPath);
		assertEquals("", empty.documentRoot);
	}

	private File zip(String page) throws IOException {
		File file = File.createTempFile("update", ".zip", app.getCacheDir());
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			out.putNextEntry(new ZipEntry("contents.config.json"));
			out.write("{\"documentRoot\": \"www\", \"indexPath\": \"/next.html\"}".getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("www/next.html"));
			out.write(page.getBytes(StandardCharsets.UTF_8));
		}
		return file;
	}
}
