package jp.co.gallarix.hybridapp.appbase;

public final class BuildConfig {

    public static final String[] packageNames = new String[] {
        "jp.co.example.app.sample"
    };
}
