package jp.co.gallarix.hybridapp.appbase.plugin.notification;

import android.app.Application;

import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;

/**
 * "notification" の名前で登録されるプラグイン。
 */
public final class NotificationPluginImpl implements IPluginBase {

	@Override
	public final void onApplicationCreate(Application application) {
	}

	@Override
	public final void onApplicationTerminate(Application application) {
	}
}
