package jp.co.gallarix.hybridapp.appbase.api.localnotification;

/**
 * "localnotification" の名前で登録されるAPI。
 */
public final class LocalNotification {
}
