/*
 * Checks the model's server list and login against the test gateway reached through AppHost,
 * waiting on each RxJava result with blockingFirst.
 */
package com.lorvizo.trackingm.core.mvp.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorvizo.trackingm.core.mvp.model.data.Server;
import com.lorvizo.trackingm.core.mvp.model.data.Session;
import com.selrivio.traklink.AppHost;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelImplTest extends AppHost {

    @Test
    public void getServersListsTheGatewaysServers() {
        List<Server> servers = new ModelImpl().getServers().blockingFirst();

        // Three servers are expected. The first is checked by name and address and the second by
        // type.
        assertEquals(3, servers.size());
        assertEquals("Lorvizo Hosting", servers.get(0).getName());
        assertEquals("127.0.0.1", servers.get(0).getDns());
        assertEquals("wialon_hosting", servers.get(1).getType());
    }

    @Test
    public void loginWithTheRightPasswordGivesASessionWithItsAccessBits() {
        Session session = new ModelImpl().login("127.0.0.1", "lorvizo_hosting", "viewer", "viewer").blockingFirst();

        // Exactly these two access bits, OR-ed, must be set. Any further bit would fail the
        // equality.
        assertEquals(Session.ACCESS_OBJECTS_LIST | Session.ACCESS_MAP, session.getAccess());
        assertEquals("viewer", session.getLogin());
        // The returned session id must be one the gateway holds open.
        assertTrue(gateway.sessions().contains(session.getSid()));
    }

    @Test
    public void loginWithAWrongPasswordFailsWithTheGatewaysText() {
        try {
            new ModelImpl().login("127.0.0.1", "lorvizo_hosting", "viewer", "wrong").blockingFirst();
            fail("logged in with a wrong password");
        } catch (RuntimeException e) {
            // The gateway's own error text must arrive as the message of the exception that
            // blockingFirst throws.
            assertEquals("Invalid user name or password", e.getMessage());
        }
    }
}
