package jp.co.gallarix.hybridapp.appbase.plugin.google_play_services;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.google.android.gms.security.ProviderInstaller;

/**
 * "google_play_services" の名前で登録されるプラグイン。
 */
public final class GooglePlayServicesPluginImpl implements IGooglePlayServicesPlugin {

	@Override
	public final void onApplicationCreate(Application application) {
	}

	@Override
	public final void onApplicationTerminate(Application application) {
	}

	@Override
	public final void updateSecurityProvider(Activity activity, final SecurityProviderUpdateListener listener) {
		ProviderInstaller.installIfNeededAsync(activity, new ProviderInstaller.ProviderInstallListener() {
			@Override
			public void onProviderInstalled() {
				listener.onSecurityProviderUpdated();
			}

			@Override
			public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
				listener.onSecurityProviderUpdateFailed();
			}
		});
	}
}
