/*
 * Registers the notification channel for local notifications when the application is created.
 */
package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import jp.co.gallarix.hybridapp.appbase.R;
import jp.co.gallarix.hybridapp.appbase.api.ApiClassSpec;

/**
 * ローカル通知APIの初期化。ローカル通知の通知チャンネルを作成する。
 */
public final class LocalNotificationInitializer implements ApiClassSpec.OnApplicationCreate {

	public static final String CHANNEL_ID = "local_notification";

	@Override
	public final void onCreate(Application application) {
		// Notification channels exist only from Android 8.0 (API 26); older versions skip this
		// step.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = application.getSystemService(NotificationManager.class);
			// Creating a channel with an id that already exists adds no second channel, and the
			// system only updates its name, so this can run on every launch.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					application.getString(R.string.local_notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
		}
	}
}
