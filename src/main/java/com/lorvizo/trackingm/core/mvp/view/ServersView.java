/*
 * Server list screen contract: it receives servers to show and is told when to open and close a
 * progress dialog.
 */
package com.lorvizo.trackingm.core.mvp.view;

import com.lorvizo.trackingm.core.mvp.model.data.Server;

import java.util.List;

public interface ServersView extends View {

    @Override
    String getServerDns();

    @Override
    String getServerType();

    void showData(List<Server> servers);

    void showProgressDialog();

    void hideProgressDialog();

}
