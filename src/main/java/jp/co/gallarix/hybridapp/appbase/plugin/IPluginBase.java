/*
 * Lifecycle contract for plugins: an implementation receives application create and terminate
 * calls and may override onTrimMemory, which otherwise does nothing.
 */
package jp.co.gallarix.hybridapp.appbase.plugin;

import android.app.Application;

/**
 * {@link PluginManager}が生成するプラグインの基底インターフェース。
 */
public interface IPluginBase {

	void onApplicationCreate(Application application);

	void onApplicationTerminate(Application application);

	/** メモリの解放を求められた時に呼ばれる。解放するものが無いプラグインは何もしない。 */
	default void onTrimMemory(int level) {
	}
}
