/*
 * Stand-in for the shrunk support library's FragmentManager: hands on to android.app.FragmentManager.
 */
package android.support.v4.a;

import android.app.FragmentManager;

public class m {
    final FragmentManager manager;

    m(FragmentManager manager) {
        this.manager = manager;
    }

    /** beginTransaction. */
    public r a() {
        return new r(manager.beginTransaction());
    }
}
