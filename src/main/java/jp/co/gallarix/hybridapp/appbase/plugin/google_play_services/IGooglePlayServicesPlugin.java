package jp.co.gallarix.hybridapp.appbase.plugin.google_play_services;

import android.app.Activity;

import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;

/**
 * Google Play開発者サービスのプラグイン。
 */
public interface IGooglePlayServicesPlugin extends IPluginBase {

	/**
	 * セキュリティプロバイダを更新し、結果をリスナーへ通知する。
	 */
	void updateSecurityProvider(Activity activity, SecurityProviderUpdateListener listener);
}
