/*
 * Sends events from native code into the loaded page by running a small script in the WebView.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.webkit.WebView;

import org.json.JSONObject;

/**
 * ネイティブからWebViewのページへイベントを伝えるブリッジ。
 */
public final class ApiBridge {

	public final WebView webView;

	public ApiBridge(WebView webView) {
		this.webView = webView;
	}

	/**
	 * ページのdocumentへ指定した名前のDOMイベントを発行する。
	 *
	 * @param detail イベントのdetail。nullの場合はnull。
	 */
	public final void fireEvent(String name, JSONObject detail) {
		// The name is quoted as a JavaScript string and detail is inserted as JSON text; a null
		// detail becomes the literal null through string concatenation. evaluateJavascript must be
		// called on the WebView's UI thread.
		webView.evaluateJavascript("document.dispatchEvent(new CustomEvent(" + JSONObject.quote(name)
				+ ", {detail: " + detail + "}));", null);
	}
}
