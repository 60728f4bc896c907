/*
 * Adds no members, so all its behavior comes from BaseActivity.
 */
package jp.co.ralrodex.app.marino;

import jp.co.gallarix.hybridapp.appbase.BaseActivity;

public final class AppActivity extends BaseActivity {
}
