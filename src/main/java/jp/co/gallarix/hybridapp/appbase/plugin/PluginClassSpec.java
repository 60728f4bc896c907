/*
 * Pairs a registration name with a plugin class; the builder holds both and build copies them into
 * a new spec with final fields.
 */
package jp.co.gallarix.hybridapp.appbase.plugin;

/**
 * 名前で登録されるプラグインクラスの仕様。
 */
public final class PluginClassSpec {

	public static final class Builder {
		/**
		 * A raw Class is stored, so nothing here checks that it implements IPluginBase.
		 */
		public final Class pluginClass;
		public final String name;

		public Builder(Class pluginClass, String name) {
			this.pluginClass = pluginClass;
			this.name = name;
		}

		public final PluginClassSpec build() {
			return new PluginClassSpec(this);
		}
	}

	public final String name;
	/** 引数なしのpublicコンストラクタを持つ{@link IPluginBase}の実装クラス。 */
	public final Class pluginClass;

	private PluginClassSpec(Builder builder) {
		name = builder.name;
		pluginClass = builder.pluginClass;
	}
}
