/*
 * Declares the action that loads groups into the view.
 */
package com.lorvizo.trackingm.core.mvp.presenter;

public interface GroupsPresenter extends Presenter{
    void onGetGroups();
}
