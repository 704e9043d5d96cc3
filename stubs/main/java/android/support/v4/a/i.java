/*
 * Stand-in for the shrunk support library's FragmentActivity (android.support.v4.a.i): an
 * android.app.Activity whose f() hands on to the framework's fragment manager.
 */
package android.support.v4.a;

import android.app.Activity;

public class i extends Activity {

    /** getSupportFragmentManager. */
    public m f() {
        return new m(getFragmentManager());
    }
}
