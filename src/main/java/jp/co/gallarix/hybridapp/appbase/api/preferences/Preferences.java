package jp.co.gallarix.hybridapp.appbase.api.preferences;

/**
 * "preferences" の名前で登録されるAPI。
 */
public final class Preferences {
}
