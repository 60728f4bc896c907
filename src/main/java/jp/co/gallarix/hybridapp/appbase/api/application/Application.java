package jp.co.gallarix.hybridapp.appbase.api.application;

/**
 * "application" の名前で登録されるAPI。
 */
public final class Application {
}
