/*
 * Drives the notifications screens. A notification is switched on and its pushes are listed, and
 * the pushes screen shows the login error when an ended session cannot be restored. Rows are read
 * through row, which lays the list out first.
 */
package com.selrivio.trackingm.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selrivio.trackingm.engine.ui.activity.MainActivity;
import com.selrivio.trackingm.engine.ui.activity.NotificationsActivity;
import com.selrivio.trackingm.engine.ui.activity.NotificationsStatsActivity;
import com.selrivio.traklink.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Notifications: the user's notifications with their switches, and the pushes of one of them.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends AppHost {

    /** The row at this position, laid out as on a phone's screen. */
    private static View row(RecyclerView list, int position) {
        // A RecyclerView creates view holders only in layout. Without measuring and laying out at
        // 720 by 1280, findViewHolderForAdapterPosition would return null, and the position must
        // fall within that height.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void aNotificationIsSwitchedOnAndItsPushesAreListed() {
        MainActivity menu = menuOf("demo", "demo");
        tap(menu, R.drawable.ic_notifications);
        NotificationsActivity notifications = next(menu, NotificationsActivity.class);
        RecyclerView list = notifications.findViewById(R.id.rv_notifications);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);

        CheckBox geozoneExit = row(list, 1).findViewById(R.id.cb_switch);
        // Row 1 starts off. The click must reach the gateway as notification 12 switched on for
        // user demo.
        assertEquals(false, geozoneExit.isChecked());
        geozoneExit.performClick();
        await(() -> gateway.notificationOn("demo", "12"));
        // the user may only read "Fuel drain"
        assertEquals(false, row(list, 2).findViewById(R.id.cb_switch).isEnabled());

        // Tapping a row's name opens that notification's pushes, two of them, with the first
        // naming Truck 101.
        row(list, 0).findViewById(R.id.tv_name).performClick();
        NotificationsStatsActivity pushes = next(notifications, NotificationsStatsActivity.class);
        RecyclerView history = pushes.findViewById(R.id.rv_notifications);
        await(() -> history.getAdapter() != null && history.getAdapter().getItemCount() == 2);
        assertTrue(((TextView) row(history, 0).findViewById(R.id.text)).getText().toString().contains("Truck 101"));
    }

    @Test
    public void pushesOfASessionThatCannotBeRestoredShowTheError() {
        loggedInMenu();
        // The session is marked ended and the stored password changed, so the re-login that would
        // restore the session fails and its error text is shown as a toast.
        MainPrefs.INSTANCE.setSessionId("ended");
        MainPrefs.INSTANCE.setPassword("changed");
        start(Robolectric.buildActivity(NotificationsStatsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NotificationsStatsActivity.class).putExtra("notificationName", "Speeding")));
        await(() -> "Invalid user name or password".equals(ShadowToast.getTextOfLatestToast()));
    }
}
