/*
 * Loads key-value settings from a properties file in the app assets into one shared Properties
 * object; initialize must run with a Context first, otherwise properties stays empty.
 */
package jp.co.gallarix.hybridapp;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * アプリにバンドルされたプロパティ (assets/bundled.properties) を保持するクラス。<br>
 * Singletonで実装される。ファイルが無い場合は空のままとなる。
 */
public final class BundledProperties {

	private static final BundledProperties INSTANCE = new BundledProperties();

	/** 読み込んだプロパティ。 */
	public final Properties properties = new Properties();

	public static BundledProperties getInstance() {
		return INSTANCE;
	}

	public final void initialize(Context context) {
		try (InputStream in = context.getAssets().open("bundled.properties")) {
			// Repeated calls load into the same object, with later values replacing earlier ones
			// for the same key.
			properties.load(in);
		} catch (IOException e) {
			// バンドルされていない
		}
	}
}
