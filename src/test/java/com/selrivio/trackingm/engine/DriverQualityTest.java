/*
 * Walks the driver quality flow from the menu. The form's unit spinner must fill with three units
 * and the second is chosen. The rating screen opened by submit must then show the general rate
 * expected for that unit.
 */
package com.selrivio.trackingm.engine;

import static org.junit.Assert.assertEquals;

import android.widget.Spinner;
import android.widget.TextView;

import com.selrivio.trackingm.engine.ui.activity.DriverQualityActivity;
import com.selrivio.trackingm.engine.ui.activity.DriverQualityViewActivity;
import com.selrivio.trackingm.engine.ui.activity.MainActivity;
import com.selrivio.traklink.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Driver quality: a unit's driving in the period is rated.
 */
@RunWith(RobolectricTestRunner.class)
public class DriverQualityTest extends AppHost {

    @Test
    public void aUnitsDrivingOfThePeriodIsRated() {
        MainActivity menu = menuOf("demo", "demo");
        tap(menu, R.drawable.ic_driver_quality);
        DriverQualityActivity form = next(menu, DriverQualityActivity.class);
        Spinner units = form.findViewById(R.id.spinner_units);
        // Units arrive after the form opens, so the test waits for an adapter with a count of
        // three.
        await(() -> units.getAdapter() != null && units.getAdapter().getCount() == 3);
        units.setSelection(1);
        form.findViewById(R.id.submit).performClick();

        DriverQualityViewActivity rating = next(form, DriverQualityViewActivity.class);
        // Truck 101: three events on about 9 km
        assertEquals("Bad", ((TextView) rating.findViewById(R.id.general_rate_value)).getText().toString());
    }
}
