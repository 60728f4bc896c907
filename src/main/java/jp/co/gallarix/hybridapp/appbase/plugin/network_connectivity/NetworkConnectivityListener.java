package jp.co.gallarix.hybridapp.appbase.plugin.network_connectivity;

/**
 * ネットワーク接続状態のプラグインに登録されるリスナー。
 */
public interface NetworkConnectivityListener {
}
