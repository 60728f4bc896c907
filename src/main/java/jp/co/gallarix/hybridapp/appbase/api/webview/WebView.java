package jp.co.gallarix.hybridapp.appbase.api.webview;

/**
 * "webview" の名前で登録されるAPI。
 */
public final class WebView {
}
