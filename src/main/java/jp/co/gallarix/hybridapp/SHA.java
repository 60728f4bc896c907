/*
 * Computes the SHA-256 of a file by streaming it through a MessageDigest in 8 KB blocks and
 * returning the 32-byte result, or null when the file cannot be opened or read.
 */
package jp.co.gallarix.hybridapp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * ファイルのSHA-256を求めるクラス。
 */
public final class SHA {

	/**
	 * @return ファイルのSHA-256。読み込めない場合はnull。
	 */
	public final byte[] digest(File file) {
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] buffer = new byte[8192];
			int size;
			// read returns -1 at end of file, which ends the loop.
			while ((size = in.read(buffer)) > 0) {
				digest.update(buffer, 0, size);
			}
			return digest.digest();
		} catch (IOException | NoSuchAlgorithmException e) {
			return null;
		}
	}
}
