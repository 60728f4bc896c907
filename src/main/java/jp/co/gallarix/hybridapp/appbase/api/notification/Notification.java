package jp.co.gallarix.hybridapp.appbase.api.notification;

/**
 * "notification" の名前で登録されるAPI。
 */
public final class Notification {
}
