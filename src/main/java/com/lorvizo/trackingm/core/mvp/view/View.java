/*
 * Base contract that every screen interface here extends: it supplies server DNS, server type and
 * credentials, and receives session creation, session restore, invalid-session and error
 * callbacks.
 */
package com.lorvizo.trackingm.core.mvp.view;

import com.lorvizo.trackingm.core.mvp.model.data.Session;

public interface View {

    void showCreateSession(Session session);

    void showRestoreSession(Session session);

    String getServerDns();

    String getServerType();

    String getLogin();

    String getPassword();

    void showInvalidSession();

    void showError(String message);
}
