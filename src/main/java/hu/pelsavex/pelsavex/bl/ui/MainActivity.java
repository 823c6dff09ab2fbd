/*
 * On creation, shows the page from PrefManager's getWebShopUrl as the screen's whole content, in
 * BaseActivity's web view.
 */
package hu.pelsavex.pelsavex.bl.ui;

import android.os.Bundle;

import hu.pelsavex.pelsavex.bl.bl.PrefManager;

public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showWebPage(PrefManager.getInstance().getWebShopUrl());
    }
}
