package jp.co.gallarix.hybridapp.appbase.api.globalization;

/**
 * "globalization" の名前で登録されるAPI。
 */
public final class Globalization {
}
