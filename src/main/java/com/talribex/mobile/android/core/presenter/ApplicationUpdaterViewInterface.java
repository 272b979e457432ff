/*
 * Callbacks through which the update presenter reports state, progress and errors, and asks the
 * view to finish.
 */
package com.talribex.mobile.android.core.presenter;

public interface ApplicationUpdaterViewInterface {
    void showError(String msg);

    void onState(int state);

    void finish();

    void progress(int progress);
}
