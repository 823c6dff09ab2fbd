/*
 * On creation, shows the page from PrefManager's getTermsUrl as the screen's whole content, in
 * BaseActivity's web view.
 */
package hu.pelsavex.pelsavex.bl.ui;

import android.os.Bundle;

import hu.pelsavex.pelsavex.bl.bl.PrefManager;

public class TermsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showWebPage(PrefManager.getInstance().getTermsUrl());
    }
}
