/*
 * Keeps a process-wide registry of API specs by name and a weak reference to the application, and
 * clears the image API's cached entries when memory is low.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.app.Application;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import jp.co.gallarix.hybridapp.appbase.api.image.Image;

/**
 * APIを管理するクラス。Singletonで実装される。
 */
public final class ApiManager {

	/** 名前をキーとするAPIクラス仕様。同じ名前の登録は置き換えられる。 */
	public static final HashMap<String, ApiClassSpec> specs = new HashMap<>();

	private static final ApiManager INSTANCE = new ApiManager();

	public WeakReference<Application> application;

	public static ApiManager getInstance() {
		return INSTANCE;
	}

	/**
	 * APIがメモリに保持しているものを解放する。
	 */
	public final void trimMemory() {
		// entries is a synchronized list, so clear takes its lock and can run from any thread.
		Image.entries.clear();
	}
}
