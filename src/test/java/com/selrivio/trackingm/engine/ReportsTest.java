/*
 * Opens the reports form after a login through the form, picks a unit or a group and a report,
 * submits, runs the download service that the form asks for, and reads the single CSV that lands
 * in the Download folder. reportForm must run before download, since it sets the static folder
 * that download lists. The tests check the report's first line and its unit rows, and that the
 * form's unit list follows a unit added to the Realm store.
 */
package com.selrivio.trackingm.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.Spinner;

import com.lorvizo.trackingm.core.mvp.model.data.Unit;
import com.selrivio.trackingm.engine.ui.activity.MainActivity;
import com.selrivio.trackingm.engine.ui.activity.ReportActivity;
import com.selrivio.tracklink.DownloadService;
import com.selrivio.traklink.AppHost;

import io.realm.Realm;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Reports: a report of a unit's or a group's period is downloaded into the phone's Download folder.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest extends AppHost {

    /**
     * Set by reportForm and read by download within the same test.
     */
    private static File downloads;

    private static ReportActivity reportForm() {
        // the phone's shared storage, with its Download folder in it (Robolectric keeps them apart)
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // Points the shadow's external storage at the Download folder's parent, so a path built as
        // storage root plus Download reaches the folder that the test lists.
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        MainActivity menu = menuOf("demo", "demo");
        tap(menu, R.drawable.ic_reports);
        return next(menu, ReportActivity.class);
    }

    /** Submits the form, runs the DownloadService that it starts and reads the file. */
    private static String download(ReportActivity form) throws Exception {
        form.findViewById(R.id.submit).performClick();
        // Robolectric only records a started service; the test takes the intent, checks that it
        // names DownloadService and runs the service itself, synchronously, through handleIntent.
        Intent download = shadowOf(form).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        Robolectric.buildIntentService(DownloadService.class, download).create().handleIntent();

        await(() -> "Report downloaded".equals(ShadowToast.getTextOfLatestToast()));
        File[] reports = downloads.listFiles((dir, name) -> name.endsWith(".csv"));
        // Exactly one CSV is expected, so a second file in the folder fails the test instead of
        // one being picked at random.
        assertEquals(1, reports.length);
        return new String(Files.readAllBytes(reports[0].toPath()), "UTF-8");
    }

    @Test
    public void aUnitsReportIsDownloaded() throws Exception {
        ReportActivity form = reportForm();
        Spinner units = form.findViewById(R.id.spinner_units);
        await(() -> units.getAdapter() != null && units.getAdapter().getCount() == 3);
        units.setSelection(1);
        // the reports sorted by name: Stops, Trips
        ((Spinner) form.findViewById(R.id.spinner_reports)).setSelection(1);

        String report = download(form);
        assertTrue(report.startsWith("Trips;"));
        assertTrue(report.contains("Truck 101;"));

        // a new unit is stored while the reports stay as they are: the form lists it
        Realm store = Realm.getDefaultInstance();
        store.executeTransaction(realm -> {
            Unit trailer = new Unit();
            trailer.setId("104");
            trailer.setName("Trailer 104");
            realm.copyToRealmOrUpdate(trailer);
        });
        store.close();
        // The default Realm instance is closed once the write commits; the form's list still has
        // to grow from 3 to 4 rows without the form being reopened.
        await(() -> units.getAdapter().getCount() == 4);
    }

    @Test
    public void aGroupsReportHoldsTheMessagesOfEachOfItsUnits() throws Exception {
        ReportActivity form = reportForm();
        Spinner units = form.findViewById(R.id.spinner_units);
        await(() -> units.getAdapter() != null && units.getAdapter().getCount() == 3);
        ((Spinner) form.findViewById(R.id.spinner_report_type)).setSelection(1);
        // the groups but "All units", sorted by name: Trucks, Vans and cars
        await(() -> units.getAdapter().getCount() == 2);
        units.setSelection(1);
        // Row 1 of the two groups is Vans and cars, which the form reports as group id 2.
        assertEquals("2", form.getGroupId());
        assertEquals("Group trips", form.getReportGroup().getName());

        String[] lines = download(form).split("\n");
        assertTrue(lines[0].startsWith("Group trips;"));
        boolean van = false, car = false;
        for (int i = 2; i < lines.length; i++) {
            van |= lines[i].startsWith("Van 102;");
            car |= lines[i].startsWith("Car 103;");
            assertTrue(lines[i], lines[i].startsWith("Van 102;") || lines[i].startsWith("Car 103;"));
        }
        assertTrue(van && car);
    }
}
