/*
 * Stand-in for the shrunk support library's FragmentTransaction: hands on to android.app.FragmentTransaction.
 */
package android.support.v4.a;

import android.app.FragmentTransaction;

public class r {
    private final FragmentTransaction transaction;

    r(FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    /** add(containerId, fragment). */
    public r a(int containerId, h fragment) {
        transaction.add(containerId, fragment);
        return this;
    }

    /** hide. */
    public r b(h fragment) {
        transaction.hide(fragment);
        return this;
    }

    /** show. */
    public r c(h fragment) {
        transaction.show(fragment);
        return this;
    }

    /** commit. */
    public int b() {
        return transaction.commit();
    }
}
