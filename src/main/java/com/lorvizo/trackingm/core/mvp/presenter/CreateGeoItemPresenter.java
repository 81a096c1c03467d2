/*
 * Declares the action that creates a geo item from the view's input.
 */
package com.lorvizo.trackingm.core.mvp.presenter;

public interface CreateGeoItemPresenter extends Presenter{
    void onCreateGeoItem();
}
