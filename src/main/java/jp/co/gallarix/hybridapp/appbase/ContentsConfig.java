/*
 * Builds the page rules from a parsed JSON object: redirect rules, extra served directories
 * resolved under the app files directory, status and navigation bar looks keyed by path pattern,
 * and back-key rules with precompiled patterns. Missing arrays and non-object items are skipped,
 * so an empty object yields the defaults and empty rule lists. Bar colors without their own value
 * take defaultBarColor from the shared ContentsManager instance.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;
import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * コンテンツ定義情報。コンテンツの contents.config.json から読み込まれる。<br>
 * 規則はファイルに書かれた順に保持され、先に一致したものが用いられる。
 */
public final class ContentsConfig {

	public enum StatusBarStyle {
		DEFAULT,
		LIGHT
	}

	public enum NavigationBarStyle {
		DEFAULT,
		LIGHT
	}

	/** パスが pattern に一致するリクエストを destination へ転送する規則。 */
	public static final class UrlRedirectRule {
		public String pattern;
		public String destination;
	}

	public static final class StatusBarRule {
		public int color;
		public boolean hidden = false;
		public boolean overlay = false;
		public StatusBarStyle style = StatusBarStyle.DEFAULT;

		public StatusBarRule(int defaultColor) {
			color = defaultColor;
		}
	}

	public static final class NavigationBarRule {
		public int color;
		public boolean hidden = false;
		public boolean overlay = false;
		public NavigationBarStyle style = NavigationBarStyle.DEFAULT;

		public NavigationBarRule(int defaultColor) {
			color = defaultColor;
		}
	}

	/** パスが pattern に一致するページでバックキーの既定動作を使うかどうか。 */
	public static final class BackKeyRule {
		/** 不正な正規表現の場合はnull。 */
		public Pattern pattern;
		public boolean useDefault;
	}

	/** サーバ上のインデックスページのパス。 */
	public final String indexPath;
	/** コンテンツディレクトリ内のドキュメントルート。 */
	public final String documentRoot;
	public final ArrayList<UrlRedirectRule> urlRedirectRules = new ArrayList<>();
	/** サーバが絶対パスで配信する追加ディレクトリ (filesディレクトリからの相対指定)。 */
	public final ArrayList<String> extraPaths = new ArrayList<>();
	public final LinkedHashMap<String, StatusBarRule> statusBarRules = new LinkedHashMap<>();
	public final LinkedHashMap<String, NavigationBarRule> navigationBarRules = new LinkedHashMap<>();
	public final ArrayList<BackKeyRule> backKeyRules = new ArrayList<>();

	public ContentsConfig(Context context, JSONObject json) {
		// The defaults apply only when a key is absent: "/index.html" for the index and an empty
		// document root.
		indexPath = json.optString("indexPath", "/index.html");
		documentRoot = json.optString("documentRoot", "");

		for (JSONObject item : items(json, "urlRedirectRules")) {
			UrlRedirectRule rule = new UrlRedirectRule();
			// optString gives an empty string for a missing key, so a rule is kept even when
			// incomplete.
			rule.pattern = item.optString("pattern");
			rule.destination = item.optString("destination");
			urlRedirectRules.add(rule);
		}

		JSONArray paths = json.optJSONArray("extraPaths");
		for (int i = 0; paths != null && i < paths.length(); i++) {
			// Each entry is resolved against the app files directory and made absolute; e.g. "web"
			// becomes filesDir/web, and "/x" also stays under filesDir as filesDir/x.
			extraPaths.add(new File(context.getFilesDir(), paths.optString(i)).getAbsolutePath());
		}

		int defaultColor = ContentsManager.InstanceHolder.INSTANCE.defaultBarColor;
		for (JSONObject item : items(json, "statusBarRules")) {
			StatusBarRule rule = new StatusBarRule(color(item, defaultColor));
			// Both flags default to false when absent.
			rule.hidden = item.optBoolean("hidden");
			rule.overlay = item.optBoolean("overlay");
			// Any style other than exactly "light", including "LIGHT", maps to DEFAULT.
			rule.style = "light".equals(item.optString("style")) ? StatusBarStyle.LIGHT : StatusBarStyle.DEFAULT;
			// In a LinkedHashMap keyed by pattern, file order is kept, and a repeated pattern
			// replaces the earlier rule while keeping that rule's original position.
			statusBarRules.put(item.optString("pattern"), rule);
		}
		for (JSONObject item : items(json, "navigationBarRules")) {
			NavigationBarRule rule = new NavigationBarRule(color(item, defaultColor));
			rule.hidden = item.optBoolean("hidden");
			rule.overlay = item.optBoolean("overlay");
			rule.style = "light".equals(item.optString("style")) ? NavigationBarStyle.LIGHT : NavigationBarStyle.DEFAULT;
			navigationBarRules.put(item.optString("pattern"), rule);
		}

		for (JSONObject item : items(json, "backKeyRules")) {
			BackKeyRule rule = new BackKeyRule();
			try {
				// Patterns are compiled once here; an invalid one keeps the rule with a null
				// pattern instead of failing the whole config.
				rule.pattern = Pattern.compile(item.optString("pattern"));
			} catch (PatternSyntaxException e) {
				rule.pattern = null;
			}
			rule.useDefault = item.optBoolean("useDefault");
			backKeyRules.add(rule);
		}
	}

	private static int color(JSONObject item, int defaultColor) {
		String color = item.optString("color", null);
		// parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
		// IllegalArgumentException otherwise, which is not caught here.
		return color != null ? Color.parseColor(color) : defaultColor;
	}

	/**
	 * A missing key or a value that is not an array yields an empty list, and elements that are
	 * not objects are dropped.
	 */
	private static ArrayList<JSONObject> items(JSONObject json, String key) {
		ArrayList<JSONObject> items = new ArrayList<>();
		JSONArray array = json.optJSONArray(key);
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item != null) {
				items.add(item);
			}
		}
		return items;
	}
}
