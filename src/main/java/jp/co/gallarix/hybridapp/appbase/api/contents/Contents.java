package jp.co.gallarix.hybridapp.appbase.api.contents;

/**
 * "contents" の名前で登録されるAPI。
 */
public final class Contents {
}
