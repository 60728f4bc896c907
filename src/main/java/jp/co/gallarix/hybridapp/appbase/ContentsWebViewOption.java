/*
 * Carries WebView options between components as a Parcelable, writing zoomEnabled as a single int.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ランチャーAPIから開くビューのWebView設定。{@link ContentsFragment}が適用する。
 */
public final class ContentsWebViewOption implements Parcelable {

	/** 拡大縮小の操作を許可するか。 */
	public boolean zoomEnabled = false;

	public ContentsWebViewOption() {
	}

	private ContentsWebViewOption(Parcel in) {
		// Fields must be read in the same order writeToParcel writes them; a new field has to be
		// added to both at the same position.
		zoomEnabled = in.readInt() != 0;
	}

	@Override
	public final int describeContents() {
		return 0;
	}

	@Override
	public final void writeToParcel(Parcel dest, int flags) {
		// 1 stands for true and 0 for false, matching the != 0 check when reading.
		dest.writeInt(zoomEnabled ? 1 : 0);
	}

	public static final Creator<ContentsWebViewOption> CREATOR = new Creator<ContentsWebViewOption>() {
		@Override
		public ContentsWebViewOption createFromParcel(Parcel in) {
			return new ContentsWebViewOption(in);
		}

		@Override
		public ContentsWebViewOption[] newArray(int size) {
			return new ContentsWebViewOption[size];
		}
	};
}
