package jp.co.gallarix.hybridapp.appbase.api.console;

/**
 * "console" の名前で登録されるAPI。
 */
public final class Console {
}
