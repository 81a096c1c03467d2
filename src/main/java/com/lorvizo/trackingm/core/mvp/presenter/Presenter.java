/*
 * Lifecycle shared by these presenters: create a session, restore a session, and stop.
 */
package com.lorvizo.trackingm.core.mvp.presenter;

public interface Presenter {

    void onCreateSession();

    void onRestoreSession();

    void onStop();
}
