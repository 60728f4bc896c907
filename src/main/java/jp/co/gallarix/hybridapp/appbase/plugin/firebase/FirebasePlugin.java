package jp.co.gallarix.hybridapp.appbase.plugin.firebase;

import android.app.Application;

import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;

/**
 * "firebase" の名前で登録されるプラグイン。
 */
public final class FirebasePlugin implements IPluginBase {

	@Override
	public final void onApplicationCreate(Application application) {
	}

	@Override
	public final void onApplicationTerminate(Application application) {
	}
}
