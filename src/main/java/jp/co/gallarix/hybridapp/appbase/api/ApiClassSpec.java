/*
 * Describes an API registered under a name, with optional hooks for application create and
 * terminate; the builder collects these and build copies them into final fields.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.app.Application;

/**
 * 名前で登録されるAPIクラスの仕様。アプリケーションの生成・終了時の処理を持てる。
 */
public final class ApiClassSpec {

	/** アプリケーションの生成時の処理。 */
	public interface OnApplicationCreate {
		void onCreate(Application application);
	}

	/** アプリケーションの終了時の処理。 */
	public interface OnApplicationTerminate {
		void onTerminate();
	}

	public static final class Builder {
		public final String name;
		/**
		 * A hook left unset stays null in the built spec.
		 */
		public OnApplicationCreate onApplicationCreate;
		public OnApplicationTerminate onApplicationTerminate;

		public Builder(Class apiClass, String name) {
			this.name = name;
		}

		/**
		 * Each call makes a new spec from the builder's current values, so changing the builder
		 * later leaves specs already built as they were.
		 */
		public final ApiClassSpec build() {
			return new ApiClassSpec(this);
		}
	}

	public final String name;
	public final OnApplicationCreate onApplicationCreate;
	public final OnApplicationTerminate onApplicationTerminate;

	private ApiClassSpec(Builder builder) {
		name = builder.name;
		onApplicationCreate = builder.onApplicationCreate;
		onApplicationTerminate = builder.onApplicationTerminate;
	}
}
