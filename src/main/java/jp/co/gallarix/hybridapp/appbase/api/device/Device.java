package jp.co.gallarix.hybridapp.appbase.api.device;

/**
 * "device" の名前で登録されるAPI。
 */
public final class Device {
}
