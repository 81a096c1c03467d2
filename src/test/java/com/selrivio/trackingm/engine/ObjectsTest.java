/*
 * Drives the objects screens of the running app against the gateway stub that AppHost starts. Each
 * test logs in with credentials saved in MainPrefs, opens the groups list from the menu, taps a
 * group and, for the details tests, one of its units, then checks what the units list or the
 * unit's details show. Each screen is started from the intent that the previous one fired, and
 * every check waits with the main looper running because lists and details fill in only after the
 * gateway answers.
 */
package com.selrivio.trackingm.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lorvizo.trackingm.core.mvp.model.data.Unit;
import com.selrivio.trackingm.engine.ui.activity.GroupsActivity;
import com.selrivio.trackingm.engine.ui.activity.MainActivity;
import com.selrivio.trackingm.engine.ui.activity.UnitInfoActivity;
import com.selrivio.trackingm.engine.ui.activity.UnitsActivity;
import com.selrivio.traklink.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The objects list: groups, a group's units and their filter, a unit's details.
 */
@RunWith(RobolectricTestRunner.class)
public class ObjectsTest extends AppHost {

    /**
     * Builds the row's view from the adapter and clicks it, so the list's item-click listener gets
     * a real row, the position and the adapter's item id as a touch would give them.
     */
    private static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    /** The group's units, through the groups list. */
    private static UnitsActivity unitsOf(int group) {
        MainActivity menu = loggedInMenu();
        tap(menu, R.drawable.ic_object_list);
        GroupsActivity groups = next(menu, GroupsActivity.class);
        ListView groupList = groups.findViewById(R.id.lv_objects);
        // The groups arrive from the gateway after the screen opens; tapping before all three rows
        // are in would hit an empty adapter.
        await(() -> groupList.getAdapter() != null && groupList.getAdapter().getCount() == 3);
        tap(groupList, group);
        return next(groups, UnitsActivity.class);
    }

    /** The unit's details, through the group that lists it. */
    private static UnitInfoActivity unitOf(int group, int unit) {
        UnitsActivity units = unitsOf(group);
        ListView unitList = units.findViewById(R.id.lv_objects);
        // Waits until the requested position exists, e.g. unit 1 needs at least two rows.
        await(() -> unitList.getAdapter() != null && unitList.getAdapter().getCount() > unit);
        tap(unitList, unit);
        return next(units, UnitInfoActivity.class);
    }

    @Test
    public void aUnitRunsACommandOnceThePasswordIsChecked() {
        // Vans and cars: Car 103, Van 102
        UnitInfoActivity info = unitOf(2, 1);
        Spinner commands = info.findViewById(R.id.command_spinner);
        await(() -> commands.getAdapter() != null);

        info.findViewById(R.id.command_execute).performClick();
        // The password check is a dialog fragment shown through a fragment transaction, so it can
        // be found by its tag only after the looper has run.
        await(() -> info.getSupportFragmentManager().findFragmentByTag("check_password_dialog") != null);
        DialogFragment check = (DialogFragment) info.getSupportFragmentManager().findFragmentByTag("check_password_dialog");
        ((EditText) check.getDialog().findViewById(R.id.password)).setText("viewer");
        ((AlertDialog) check.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // No command is picked in the spinner, so the command sent is the one the spinner shows
        // first; the toast names it together with the unit at row 1 of the group.
        await(() -> "Command \"Request position\" sent to Van 102".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aGroupsFilterMatchesOnlyItsOwnUnitsByNameOrDriver() {
        // Trucks: Truck 101, driven by Ann Lee; Boris Kay drives Van 102, of another group
        UnitsActivity units = unitsOf(1);
        ListView list = units.findViewById(R.id.lv_objects);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // the unit's icon loads from its server: the row shows the placeholder meanwhile
        assertNotNull(((ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.icon)).getDrawable());
        EditText filter = units.findViewById(R.id.input_units);

        filter.setText("boris");
        // Boris Kay drives a unit, but not one of this group, so the list empties rather than
        // showing Van 102.
        await(() -> list.getAdapter().getCount() == 0);
        filter.setText("ann");
        // Truck 101's name holds no "ann", so this row is matched by its driver, with lower case
        // matching "Ann Lee".
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals("Truck 101", ((Unit) list.getAdapter().getItem(0)).getName());
    }

    @Test
    public void groupsListTheirUnitsAndAUnitShowsItsDetails() {
        // Trucks: Truck 101
        UnitInfoActivity info = unitOf(1, 0);
        // The address arrives after the name and driver, so the test waits for it before asserting
        // the rest.
        await(() -> "Main street 1".equals(((TextView) info.findViewById(R.id.location)).getText().toString()));
        assertEquals("Truck 101", ((TextView) info.findViewById(R.id.name)).getText().toString());
        assertEquals("Ann Lee", ((TextView) info.findViewById(R.id.driver_name)).getText().toString());
        // an answer without the unit keeps the unit that the screen shows
        info.showData(null);
        assertEquals("101", info.getUnitId());
        Spinner commands = info.findViewById(R.id.command_spinner);
        await(() -> commands.getAdapter() != null);
        assertEquals(2, commands.getAdapter().getCount());
    }
}
