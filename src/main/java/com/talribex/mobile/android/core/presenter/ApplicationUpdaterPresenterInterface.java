/*
 * Contract for the update presenter: attaching a view, starting an update, replaying state, and
 * resetting it.
 */
package com.talribex.mobile.android.core.presenter;

public interface ApplicationUpdaterPresenterInterface {

    void reset();

    void attach(ApplicationUpdaterViewInterface view);

    void detach();

    void checkUiState();

    void startUpdate(String globalName);

}
