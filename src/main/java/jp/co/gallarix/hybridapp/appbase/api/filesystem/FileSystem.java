package jp.co.gallarix.hybridapp.appbase.api.filesystem;

/**
 * "filesystem" の名前で登録されるAPI。
 */
public final class FileSystem {
}
