/*
 * Registers the app's API classes and plugin classes with the static spec tables of ApiManager and
 * PluginManager. The work happens in a static initializer, so the entries exist once the class is
 * initialized, before any AppApplication instance runs its inherited BaseApplication code. Each
 * entry is built from a class and a string name, then stored under that spec's name.
 */
package jp.co.ralrodex.app.marino;

import java.util.List;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;
import jp.co.gallarix.hybridapp.appbase.api.ApiClassSpec;
import jp.co.gallarix.hybridapp.appbase.api.ApiManager;
import jp.co.gallarix.hybridapp.appbase.api.firebase_messaging.FirebaseMessaging;
import jp.co.gallarix.hybridapp.appbase.api.geolocation.Geolocation;
import jp.co.gallarix.hybridapp.appbase.api.image.Image;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginClassSpec;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;
import jp.co.gallarix.hybridapp.appbase.plugin.firebase.FirebasePlugin;
import jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging.FirebaseMessagingPlugin;
import jp.co.gallarix.hybridapp.appbase.plugin.google_play_services.GooglePlayServicesPluginImpl;
import jp.co.gallarix.hybridapp.appbase.plugin.network_connectivity.NetworkConnectivityPluginImpl;
import jp.co.gallarix.hybridapp.appbase.plugin.notification.NotificationPluginImpl;
import jp.co.gallarix.hybridapp.appbase.plugin.vibrator.VibratorPluginImpl;

/**
 * Both tables are filled in the same fixed order each time this class is initialized, API specs
 * first and plugin specs second.
 */
public final class AppApplication extends BaseApplication {
	static {
		// API Class Specs
		ApiClassSpec firebaseMessagingSpec = new ApiClassSpec.Builder(FirebaseMessaging.class, "firebasemessaging").build();
		// The key is read back from the built spec's name field, not repeated as a literal, so the
		// key always matches the name the builder put into the spec.
		ApiManager.specs.put(firebaseMessagingSpec.name, firebaseMessagingSpec);
		ApiClassSpec geolocationSpec = new ApiClassSpec.Builder(Geolocation.class, "geolocation").build();
		ApiManager.specs.put(geolocationSpec.name, geolocationSpec);
		// Reading a static field forces Image's static initialization
		List imageEntries = Image.entries;
		// The Image spec is built only after Image's static initialization has run, which the read
		// above forces.
		ApiClassSpec imageSpec = new ApiClassSpec.Builder(Image.class, "image").build();
		ApiManager.specs.put(imageSpec.name, imageSpec);
		// Plugin Class Specs
		PluginClassSpec notificationSpec = new PluginClassSpec.Builder(NotificationPluginImpl.class, "notification").build();
		PluginManager.specs.put(notificationSpec.name, notificationSpec);
		PluginClassSpec firebaseSpec = new PluginClassSpec.Builder(FirebasePlugin.class, "firebase").build();
		PluginManager.specs.put(firebaseSpec.name, firebaseSpec);
		PluginClassSpec vibratorSpec = new PluginClassSpec.Builder(VibratorPluginImpl.class, "vibrator").build();
		PluginManager.specs.put(vibratorSpec.name, vibratorSpec);
		PluginClassSpec networkConnectivitySpec = new PluginClassSpec.Builder(NetworkConnectivityPluginImpl.class, "network_connectivity").build();
		PluginManager.specs.put(networkConnectivitySpec.name, networkConnectivitySpec);
		PluginClassSpec googlePlayServicesSpec = new PluginClassSpec.Builder(GooglePlayServicesPluginImpl.class, "google_play_services").build();
		PluginManager.specs.put(googlePlayServicesSpec.name, googlePlayServicesSpec);
		PluginClassSpec firebaseMessagingPluginSpec = new PluginClassSpec.Builder(FirebaseMessagingPlugin.class, "firebase_messaging").build();
		// Firebase messaging appears in both tables: FirebaseMessagingPlugin here under
		// "firebase_messaging", and FirebaseMessaging above under the different API name
		// "firebasemessaging".
		PluginManager.specs.put(firebaseMessagingPluginSpec.name, firebaseMessagingPluginSpec);
	}
}
