/*
 * Stand-in for the shrunk support library's Fragment/DialogFragment (android.support.v4.a.h), which no
 * registry serves. It hands on to the framework's android.app fragments: added into a container it is a
 * plain page fragment, shown with a(manager, tag) it is a dialog.
 */
package android.support.v4.a;

import android.app.DialogFragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class h extends DialogFragment {

    /** onCreateView. */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /** onCreate. */
    public void a(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /** onDestroy. */
    public void h() {
        super.onDestroy();
    }

    /** onHiddenChanged. */
    public void c(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        a(savedInstanceState);
    }

    @Override
    public final void onDestroy() {
        h();
    }

    @Override
    public final void onHiddenChanged(boolean hidden) {
        c(hidden);
    }

    public Context k() {
        return getActivity();
    }

    public Resources l() {
        return getResources();
    }

    public m m() {
        return new m(getFragmentManager());
    }

    public m n() {
        return new m(getChildFragmentManager());
    }

    public boolean p() {
        return isAdded();
    }

    public View q() {
        return getView();
    }

    /** setCancelable. */
    public void b(boolean cancelable) {
        setCancelable(cancelable);
    }

    /** show as a dialog. */
    public void a(m manager, String tag) {
        show(manager.manager, tag);
    }

    /** dismiss. */
    public void b() {
        dismiss();
    }
}
