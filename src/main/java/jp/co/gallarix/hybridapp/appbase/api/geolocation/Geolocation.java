package jp.co.gallarix.hybridapp.appbase.api.geolocation;

/**
 * "geolocation" の名前で登録されるAPI。
 */
public final class Geolocation {
}
