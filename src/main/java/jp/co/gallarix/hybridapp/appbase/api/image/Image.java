package jp.co.gallarix.hybridapp.appbase.api.image;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.gallarix.hybridapp.appbase.api.ApiManager;

/**
 * "image" の名前で登録されるAPI。
 */
public final class Image {

	/** メモリに保持している画像のエントリ。{@link ApiManager#trimMemory()}で解放される。 */
	public static final List<Object> entries = Collections.synchronizedList(new ArrayList<>());
}
