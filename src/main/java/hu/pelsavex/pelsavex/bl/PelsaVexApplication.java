/*
 * Stores the application context in a static field during onCreate so getContext can serve code
 * without a Context; before onCreate runs, getContext returns null.
 */
package hu.pelsavex.pelsavex.bl;

import android.app.Application;
import android.content.Context;

public class PelsaVexApplication extends Application {

    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
    }

    public static Context getContext() {
        return mContext;
    }
}
