package jp.co.gallarix.hybridapp.appbase.plugin.network_connectivity;

import android.app.Application;

import java.util.ArrayList;

/**
 * "network_connectivity" の名前で登録されるプラグイン。
 */
public final class NetworkConnectivityPluginImpl implements INetworkConnectivityPlugin {

	/** 登録されたリスナー。 */
	public final ArrayList<NetworkConnectivityListener> listeners = new ArrayList<>();

	@Override
	public final void onApplicationCreate(Application application) {
	}

	@Override
	public final void onApplicationTerminate(Application application) {
	}

	@Override
	public final void addListener(NetworkConnectivityListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	@Override
	public final void removeListener(NetworkConnectivityListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
}
