package com.selrivio.trackingm.engine;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.selrivio.trackingm.engine.ui.activity.GroupsActivity;
import com.selrivio.trackingm.engine.ui.activity.MainActivity;
import com.selrivio.trackingm.engine.ui.activity.UnitInfoActivity;
import com.selrivio.trackingm.engine.ui.activity.UnitsActivity;
import com.selrivio.traklink.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The objects list: groups, a group's units, a unit's details.
 */
@RunWith(RobolectricTestRunner.class)
public class ObjectsTest extends AppHost {

    private static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    @Test
    public void groupsListTheirUnitsAndAUnitShowsItsDetails() {
        MainActivity menu = loggedInMenu();
        GridView grid = menu.findViewById(R.id.gv_menu);
        grid.performItemClick(null, 0, grid.getAdapter().getItemId(0));

        GroupsActivity groups = next(menu, GroupsActivity.class);
        ListView groupList = groups.findViewById(R.id.lv_objects);
        await(() -> groupList.getAdapter() != null && groupList.getAdapter().getCount() == 3);
        assertEquals("Trucks", ((TextView) groupList.getAdapter().getView(1, null, groupList)).getText().toString());
        tap(groupList, 1);

        UnitsActivity units = next(groups, UnitsActivity.class);
        ListView unitList = units.findViewById(R.id.lv_objects);
        await(() -> unitList.getAdapter() != null && unitList.getAdapter().getCount() == 1);
        tap(unitList, 0);

        UnitInfoActivity info = next(units, UnitInfoActivity.class);
        await(() -> "Main street 1".equals(((TextView) info.findViewById(R.id.location)).getText().toString()));
        assertEquals("Truck 101", ((TextView) info.findViewById(R.id.name)).getText().toString());
        assertEquals("Ann Lee", ((TextView) info.findViewById(R.id.driver_name)).getText().toString());
        Spinner commands = info.findViewById(R.id.command_spinner);
        await(() -> commands.getAdapter() != null);
        assertEquals(2, commands.getAdapter().getCount());
    }
}
