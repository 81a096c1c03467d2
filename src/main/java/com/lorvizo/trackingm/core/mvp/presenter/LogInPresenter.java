/*
 * Declares the server loading, login button and session check actions for a login view.
 */
package com.lorvizo.trackingm.core.mvp.presenter;

public interface LogInPresenter extends Presenter {
    void onLoadServers();
    void onLogInButtonClick();
    void onCheckSession();
}
