package jp.co.gallarix.hybridapp.appbase.plugin.network_connectivity;

import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;

/**
 * ネットワーク接続状態のプラグイン。
 */
public interface INetworkConnectivityPlugin extends IPluginBase {

	void addListener(NetworkConnectivityListener listener);

	void removeListener(NetworkConnectivityListener listener);
}
