package jp.co.gallarix.hybridapp.appbase.plugin;

import android.app.Application;

/**
 * {@link PluginManager}が生成するプラグインの基底インターフェース。
 */
public interface IPluginBase {

	void onApplicationCreate(Application application);

	void onApplicationTerminate(Application application);
}
