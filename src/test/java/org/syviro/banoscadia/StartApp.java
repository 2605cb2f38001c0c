/*
 * Runs MainActivity by hand rather than checking it: JUnit launches it like a test, it starts the
 * search server, types the search system property through MainActivityTest.search and prints the
 * rows. With pick set, it taps that row through MainActivityTest.pick and prints the list, the
 * marker's title and snippet, and the map's zoom and centre.
 */
package org.syviro.banoscadia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AddressSearchStub;

/**
 * The start, not a test (its name keeps it out of the test command): launches MainActivity under
 * Robolectric with the search service stand-in, types -Dsearch and prints the rows; with -Dpick=N
 * it then taps row N (from 1) and prints the rows, the marker and the map.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AddressSearchStub.start();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Without -Dsearch the field gets an empty string.
        System.out.println("Rows: " + MainActivityTest.search(activity, System.getProperty("search", "")));
        if (System.getProperty("pick") != null) {
            // -Dpick counts from 1 while pick counts from 0, hence the minus one; a value that is
            // not a whole number throws NumberFormatException.
            Marker marker = MainActivityTest.pick(activity, Integer.parseInt(System.getProperty("pick")) - 1);
            MapView map = (MapView) activity.findViewById(R.id.mapview);
            System.out.println("Rows after the pick: " + MainActivityTest.rows(activity));
            // Newlines in the snippet become " / " so it prints on one line.
            System.out.println("Marker: " + marker.getTitle() + ", snippet: " + marker.getSnippet().replace("\n", " / "));
            System.out.println("Map: zoom " + map.getZoomLevelDouble() + ", centre " + map.getMapCenter().getLatitude()
                    + ", " + map.getMapCenter().getLongitude());
        }
    }
}
