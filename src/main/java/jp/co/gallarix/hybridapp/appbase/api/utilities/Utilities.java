package jp.co.gallarix.hybridapp.appbase.api.utilities;

/**
 * "utilities" の名前で登録されるAPI。
 */
public final class Utilities {
}
