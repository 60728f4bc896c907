package jp.co.gallarix.hybridapp.appbase.api.launcher;

/**
 * "launcher" の名前で登録されるAPI。
 */
public final class Launcher {
}
