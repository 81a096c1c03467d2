/*
 * Contract for a screen that receives a list of servers to display.
 */
package com.lorvizo.trackingm.core.mvp.view;

import com.lorvizo.trackingm.core.mvp.model.data.Server;

import java.util.List;

public interface LogoView extends View {

    void showServers(List<Server> servers);

}
