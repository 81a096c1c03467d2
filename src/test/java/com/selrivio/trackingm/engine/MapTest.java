package com.selrivio.trackingm.engine;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;
import android.widget.ListView;

import com.selrivio.trackingm.engine.map.UnitMarkersClusterer;
import com.selrivio.trackingm.engine.ui.activity.MainActivity;
import com.selrivio.trackingm.engine.ui.activity.MapActivity;
import com.selrivio.trackingm.engine.ui.activity.SelectUnitsActivity;
import com.selrivio.traklink.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;

/**
 * The map: the units chosen in the list are drawn as markers.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest extends AppHost {

    private static int unitMarkers(MapActivity map) {
        for (Overlay overlay : ((MapView) map.findViewById(R.id.mapView)).getOverlays())
            if (overlay instanceof UnitMarkersClusterer) return ((UnitMarkersClusterer) overlay).getItems().size();
        return -1;
    }

    @Test
    public void theChosenUnitsAreDrawnOnTheMap() {
        MainActivity menu = loggedInMenu();
        GridView grid = menu.findViewById(R.id.gv_menu);
        grid.performItemClick(null, 1, grid.getAdapter().getItemId(1));

        SelectUnitsActivity select = next(menu, SelectUnitsActivity.class);
        ListView units = select.findViewById(R.id.lv_objects);
        await(() -> units.getAdapter() != null && units.getAdapter().getCount() == 3);
        select.findViewById(R.id.select_all).performClick();
        select.findViewById(R.id.show).performClick();

        MapActivity map = next(select, MapActivity.class);
        await(() -> unitMarkers(map) == 3);
        assertEquals(3, MainPrefs.INSTANCE.getShowUnits().size());
    }
}
