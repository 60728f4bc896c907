package jp.co.gallarix.hybridapp.appbase.api.firebase_messaging;

/**
 * "firebasemessaging" の名前で登録されるAPI。
 */
public final class FirebaseMessaging {
}
