package jp.co.gallarix.hybridapp.appbase.api.event;

/**
 * "event" の名前で登録されるAPI。
 */
public final class Event {
}
