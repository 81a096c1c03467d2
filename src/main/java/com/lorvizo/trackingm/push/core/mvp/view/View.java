/*
 * Base view contract, through which every view can show an error message.
 */
package com.lorvizo.trackingm.push.core.mvp.view;

public interface View {
    void showError(String error);
}
