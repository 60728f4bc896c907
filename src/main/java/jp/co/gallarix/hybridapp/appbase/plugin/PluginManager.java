package jp.co.gallarix.hybridapp.appbase.plugin;

import android.app.Application;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * プラグインを管理するクラス。Singletonで実装される。
 */
public final class PluginManager {

	/** 名前をキーとするプラグインクラス仕様。同じ名前の登録は置き換えられる。 */
	public static final HashMap<String, PluginClassSpec> specs = new HashMap<>();

	private static final PluginManager INSTANCE = new PluginManager();

	public WeakReference<Application> application;

	/** 生成されたプラグイン。 */
	public final HashMap<String, IPluginBase> plugins = new HashMap<>();

	public static PluginManager getInstance() {
		return INSTANCE;
	}

	/**
	 * @return 指定した名前のプラグイン。無い場合はnull。
	 */
	public final IPluginBase getPlugin(String name) {
		synchronized (plugins) {
			return plugins.get(name);
		}
	}
}
