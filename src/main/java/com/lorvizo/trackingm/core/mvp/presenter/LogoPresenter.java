/*
 * Presenter contract for a screen that only loads the server list.
 */
package com.lorvizo.trackingm.core.mvp.presenter;

public interface LogoPresenter extends Presenter{
    void onLoadServers();
}
