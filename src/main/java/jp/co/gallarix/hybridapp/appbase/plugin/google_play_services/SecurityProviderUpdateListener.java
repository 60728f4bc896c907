package jp.co.gallarix.hybridapp.appbase.plugin.google_play_services;

/**
 * セキュリティプロバイダの更新結果を受け取るリスナー。
 */
public interface SecurityProviderUpdateListener {

	void onSecurityProviderUpdated();

	void onSecurityProviderUpdateFailed();
}
