/*
 * Shared lifecycle contract: onStop lets each presenter release the work it has running.
 */
package com.lorvizo.trackingm.push.core.mvp.presenter;

public interface PushPresenter {
    void onStop();
}
