package com.lorvizo.trackingm.push.core.mvp.presenter;

/**
 * Presenter contract for adding and removing this device's push token on the server.
 */
public interface PushManagerPresenter extends PushPresenter {
    void onAddPushToken();

    void onRemovePushToken();
}
