/*
 * Login screen contract: it supplies a session id and receives the server list, a session object,
 * or a signal that the session is valid.
 */
package com.lorvizo.trackingm.core.mvp.view;

import com.lorvizo.trackingm.core.mvp.model.data.Server;
import com.lorvizo.trackingm.core.mvp.model.data.Session;

import java.util.List;

public interface LogInView extends View {

    String getSessionId();

    void showServers(List<Server> servers);

    void showSession(Session session);

    void showSessionValid();

}
