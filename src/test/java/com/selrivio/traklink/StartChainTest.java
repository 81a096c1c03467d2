/*
 * Robolectric tests that walk the app's start path against the gateway that AppHost runs. Each
 * test builds an activity through AppHost's helpers and drives it with clicks. It then checks
 * which activity was started next, the latest toast, the values stored in MainPrefs.INSTANCE, and
 * the gateway's sessions and push tokens. Where an answer arrives asynchronously, a test waits
 * with await before it asserts.
 */
package com.selrivio.traklink;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.GridView;
import android.widget.Spinner;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.lorvizo.trackingm.core.mvp.model.data.Server;
import com.selrivio.trackingm.engine.MainPrefs;
import com.selrivio.trackingm.engine.ui.activity.MainActivity;
import com.selrivio.trackingm.engine.ui.activity.ServerSettingsActivity;
import com.selrivio.trackingm.engine.ui.adapter.GridViewCustomAdapter;
import com.selrivio.tracklink.PushMessagingService;
import com.selrivio.tracklink.ui.activity.LoginActivity;
import com.selrivio.traklink.ui.activity.ServersActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The app as its users start it: launcher, server list, login, main menu, logout.
 */
@RunWith(RobolectricTestRunner.class)
public class StartChainTest extends AppHost {

    @Test
    public void theLauncherReachesTheServerListWithTheGatewaysServers() {
        Spinner spinner = serverList().findViewById(R.id.input_servers);

        // The count of 3 and the name at index 1 come from the server list in the gateway's data
        // file.
        assertEquals(3, spinner.getAdapter().getCount());
        assertEquals("Wialon Hosting", ((Server) spinner.getAdapter().getItem(1)).getName());
    }

    @Test
    public void nextBeforeTheServersArriveAsksToChooseOne() {
        // With each gateway answer delayed by 2 s, Next is pressed while the server list is still
        // loading.
        gateway.latencyMillis = 2000;
        ServersActivity servers = next(launch(), ServersActivity.class);
        servers.findViewById(R.id.button_next).performClick();

        assertEquals("Choose a server", ShadowToast.getTextOfLatestToast());
        // The toast is the only outcome of that click; no activity may have been started.
        assertNull(shadowOf(servers).getNextStartedActivity());
    }

    @Test
    public void nextWithAServerStoresItAndOpensLogin() {
        LoginActivity login = loginForm();

        // The stored DNS, type and tracker address are those of the chosen entry in the gateway's
        // server list.
        assertEquals("127.0.0.1", MainPrefs.INSTANCE.getServerDns());
        assertEquals("lorvizo_hosting", MainPrefs.INSTANCE.getServerType());
        assertEquals("127.0.0.1", MainPrefs.INSTANCE.getTrackerIp());
        assertEquals(20101, MainPrefs.INSTANCE.getTrackerPort());
        // a lorvizo_hosting server logs in with the login and password form
        assertTrue(login.findViewById(R.id.btn_login).isShown());
        // this login does not handle Settings, so it shows none
        assertFalse(login.findViewById(R.id.settings).isShown());
    }

    @Test
    public void theEngineLoginsSettingsOpensServerSettings() {
        // The full name picks the engine's own LoginActivity, not the tracklink LoginActivity
        // imported above with the same simple name.
        com.selrivio.trackingm.engine.ui.activity.LoginActivity login =
                start(Robolectric.buildActivity(com.selrivio.trackingm.engine.ui.activity.LoginActivity.class));

        login.findViewById(R.id.settings).performClick();

        // Unlike the tracklink login, this one shows Settings. The click must lead to
        // ServerSettingsActivity.
        assertTrue(login.findViewById(R.id.settings).isShown());
        next(login, ServerSettingsActivity.class);
    }

    @Test
    public void serverSettingsKeepTheCallersDnsAndOpenWithoutAServerNamed() {
        // The extras play the part of a caller that names a server and passes its own DNS.
        ServerSettingsActivity settings = start(Robolectric.buildActivity(ServerSettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ServerSettingsActivity.class)
                        .putExtra("serverName", "Wialon Hosting").putExtra("serverDns", "tracking.example")));
        Spinner servers = settings.findViewById(R.id.sp_server);
        // The spinner's adapter is set only once the server list has arrived. The extra second of
        // looper time then lets the selection for the named server take effect.
        await(() -> servers.getAdapter() != null);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Index 1 is where the launcher's list also has "Wialon Hosting".
        assertEquals(1, servers.getSelectedItemPosition());
        // The DNS from the caller is kept rather than replaced by the chosen server's.
        assertEquals("tracking.example", ((EditText) settings.findViewById(R.id.input_dns)).getText().toString());

        ServerSettingsActivity unnamed = start(Robolectric.buildActivity(ServerSettingsActivity.class));
        await(() -> ((Spinner) unnamed.findViewById(R.id.sp_server)).getAdapter() != null);
        // Without the extras, the activity still loads its list and stays open.
        assertFalse(unnamed.isFinishing());
    }

    @Test
    public void loggingInOpensTheMenuWithTheGridOfTheSessionsAccess() {
        MainActivity menu = menuOf("viewer", "viewer");

        GridView grid = menu.findViewById(R.id.gv_menu);
        // The viewer's access gives two tiles, the object list and the map, in that order.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(R.drawable.ic_object_list, ((GridViewCustomAdapter.GridMenu) grid.getAdapter().getItem(0)).imageResId);
        assertEquals(R.drawable.ic_map, ((GridViewCustomAdapter.GridMenu) grid.getAdapter().getItem(1)).imageResId);
        // The session ID saved in the preferences is one the gateway is holding.
        assertTrue(gateway.sessions().contains(MainPrefs.INSTANCE.getSessionId()));
        assertEquals("viewer", MainPrefs.INSTANCE.getLogin());
    }

    @Test
    public void otherServerTypesLogInWithTheOAuthPagesToken() {
        // Index 1 picks a server that is not lorvizo_hosting, so the login opens an OAuth web page
        // instead of the form.
        ServersActivity servers = serverList();
        ((Spinner) servers.findViewById(R.id.input_servers)).setSelection(1);
        servers.findViewById(R.id.button_next).performClick();
        LoginActivity login = next(servers, LoginActivity.class);

        // the OAuth page redirects with the token of the user who signed in there (demo)
        WebView page = login.findViewById(R.id.webview);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://127.0.0.1/login_simple.html"));
        // Calling the client's shouldOverrideUrlLoading directly imitates the page's redirect
        // after sign-in. The redirect carries access_token, user_name and svc_error in its query.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://127.0.0.1/login_simple.html?access_token="
                + "d3e0d3e0d3e0d3e0d3e0d3e0d3e0d3e0d3e0d3e0d3e0d3e0d3e0d3e0d3e0d3e0d3e0d3e0&user_name=demo&svc_error=0");
        MainActivity menu = next(login, MainActivity.class);

        assertEquals("wialon_hosting", MainPrefs.INSTANCE.getServerType());
        // This user's access gives 10 tiles, against 2 for the viewer.
        assertEquals(10, ((GridView) menu.findViewById(R.id.gv_menu)).getAdapter().getCount());
    }

    @Test
    public void feedbackOpensTheEmailChooser() {
        MainActivity menu = menuOf("demo", "demo");

        GridView grid = menu.findViewById(R.id.gv_menu);
        // Feedback is the last tile. The click passes a null view, so the grid's listener gets
        // only the position and ID.
        int feedback = grid.getAdapter().getCount() - 1;
        grid.performItemClick(null, feedback, grid.getAdapter().getItemId(feedback));

        Intent chooser = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual email intent in EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        assertEquals("support@tracking.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void aWrongPasswordShowsTheGatewaysErrorAndNoMenu() {
        LoginActivity login = loginForm();
        submit(login, "viewer", "wrong");

        // The login answer comes back asynchronously, so the test polls until the toast shows the
        // gateway's data_error text for a failed login.
        await(() -> "Invalid user name or password".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void savedCredentialsLogInByThemselvesAndTheMenuRegistersThePushToken() {
        // The push token is handed to the service before any login, so it must be sent later, once
        // the menu opens.
        Robolectric.buildService(PushMessagingService.class).create().get().onNewToken("token-of-this-phone");

        loggedInMenu();

        // pushTokens maps each token to the login that registered it.
        await(() -> "viewer".equals(gateway.pushTokens.get("token-of-this-phone")));
    }

    @Test
    public void logoutEndsTheSessionRemovesThePushTokenAndClosesTheMenu() {
        Robolectric.buildService(PushMessagingService.class).create().get().onNewToken("token-to-remove");
        MainActivity menu = loggedInMenu();
        await(() -> gateway.pushTokens.containsKey("token-to-remove"));
        // The sid is read before logout, because logout clears the stored preferences.
        String sid = MainPrefs.INSTANCE.getSessionId();

        Toolbar toolbar = menu.findViewById(R.id.toolbar);
        // Every ImageButton in the toolbar is clicked, since that is how the logout button is
        // reached here.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();

        // The menu finishes only after the gateway has answered the logout, hence the wait.
        await(menu::isFinishing);
        assertFalse(gateway.sessions().contains(sid));
        assertFalse(gateway.pushTokens.containsKey("token-to-remove"));
        // The stored login is reset to an empty string, not to null.
        assertEquals("", MainPrefs.INSTANCE.getLogin());
    }
}
