package jp.co.gallarix.hybridapp.appbase.api.platform;

/**
 * "platform" の名前で登録されるAPI。
 */
public final class Platform {
}
