package jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging;

import android.app.Application;

import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;

/**
 * "firebase_messaging" の名前で登録されるプラグイン。
 */
public final class FirebaseMessagingPlugin implements IPluginBase {

	@Override
	public final void onApplicationCreate(Application application) {
	}

	@Override
	public final void onApplicationTerminate(Application application) {
	}
}
