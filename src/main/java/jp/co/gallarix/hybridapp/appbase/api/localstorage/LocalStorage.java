/*
 * Holds one shared SQLite database for the storage API, opened by initialize and closed by
 * terminate, both synchronized on the class.
 */
package jp.co.gallarix.hybridapp.appbase.api.localstorage;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * "localstorage" の名前で登録されるAPI。データはアプリのデータベースに保存される。
 */
public final class LocalStorage {

	/** ローカルストレージのデータベース。開いていない場合はnull。 */
	public static SQLiteDatabase database;

	public static synchronized void initialize(Application application) {
		// The database is opened, or created if missing, in app-private storage.
		database = application.openOrCreateDatabase("localstorage.db", Context.MODE_PRIVATE, null);
	}

	public static synchronized void terminate() {
		if (database != null) {
			database.close();
			// Clearing the field makes a second terminate do nothing and marks the database as
			// closed for other code.
			database = null;
		}
	}
}
