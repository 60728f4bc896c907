package jp.co.gallarix.hybridapp.appbase.plugin.vibrator;

import android.app.Application;

import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;

/**
 * "vibrator" の名前で登録されるプラグイン。
 */
public final class VibratorPluginImpl implements IPluginBase {

	@Override
	public final void onApplicationCreate(Application application) {
	}

	@Override
	public final void onApplicationTerminate(Application application) {
	}
}
