/*
 * Drives MainActivity through its screen under Robolectric, against the local HTTPS server that
 * AddressSearchStub starts: typing in the search field sends a request, the result list fills with
 * one row per address, and tapping a row puts that address on the map. The static helpers rows,
 * search and pick are shared with StartApp. search polls the main looper until the waiting row
 * leaves, so the server must be running before any text is typed.
 */
package org.syviro.banoscadia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AddressSearchStub;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Must come before the launch so the server is listening before the first search; later
        // calls in the same JVM return at once, so every test shares one server and one QUERIES
        // list.
        AddressSearchStub.start();
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    /** The rows of the result list. */
    static List<String> rows(MainActivity activity) {
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.listViewResult)).getAdapter();
        // A null adapter gives an empty list instead of a NullPointerException.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add((String) adapter.getItem(i));
        }
        return rows;
    }

    /** Types the text and waits for the answer to replace the waiting row. */
    static List<String> search(MainActivity activity, String text) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.editTextSaisie)).setText(text);
        // Up to 200 rounds 50 ms apart, about 10 s in all; idling the main looper runs what the
        // search posted back. If the waiting row is not shown, as with a blank search, the loop
        // ends at once.
        for (int i = 0; i < 200 && rows(activity).contains("Veuillez patienter ..."); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return rows(activity);
    }

    /** Taps row N (from 0) of the result list and returns the marker that it adds. */
    static Marker pick(MainActivity activity, int position) {
        ((ListView) activity.findViewById(R.id.listViewResult)).performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
        List<?> overlays = ((MapView) activity.findViewById(R.id.mapview)).getOverlays();
        // The newest overlay is taken to be the marker that the pick added.
        return (Marker) overlays.get(overlays.size() - 1);
    }

    @Test
    public void launchShowsTheViewsAndAsksForStorage() {
        assertTrue(activity.findViewById(R.id.editTextSaisie) instanceof EditText);
        assertTrue(activity.findViewById(R.id.listViewResult) instanceof ListView);
        assertTrue(activity.findViewById(R.id.mapview) instanceof MapView);
        // Launch requests exactly one permission, external storage writing.
        assertEquals(Collections.singletonList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void settingsItemOpensTheSettings() {
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(PreferencesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchShowsOneRowPerAddress() throws Exception {
        // Each row joins the non-empty lines with single spaces, in the server's order; "RIVOLI"
        // still matches because the server compares in lower case with accents dropped.
        assertEquals(Arrays.asList("1 Rue de Rivoli 75004 Paris", "99 Rue de Rivoli 75001 Paris",
                "226 Rue de Rivoli 75001 Paris", "228 Rue de Rivoli 75001 Paris"), search(activity, "rue de RIVOLI"));
        assertEquals(Collections.singletonList("Chemin de Pavie Lieu-dit Pavie 33330 Saint-Émilion"),
                search(activity, "pavie emilion"));
        // Its É falls across the 128th byte of the answer.
        assertEquals(Collections.singletonList("10 Place de l'Hôtel de Ville 42000 Saint-Étienne"),
                search(activity, "hotel de ville saint-etienne"));
        // This search ends with the connection error message as the only row.
        assertEquals(Collections.singletonList(activity.getString(R.string.message_error_connection)),
                search(activity, "rue de nulle part"));

        // A blank search must send nothing: the number of queries the server has received stays
        // the same.
        int sent = AddressSearchStub.QUERIES.size();
        search(activity, "   ");
        assertEquals(sent, AddressSearchStub.QUERIES.size());
    }

    @Test
    public void tickedFlagsGoWithTheSearch() throws Exception {
        search(activity, "bellecour");
        // With no flag ticked, only chaine_recherche is sent.
        assertEquals("chaine_recherche=bellecour", AddressSearchStub.QUERIES.get(AddressSearchStub.QUERIES.size() - 1));

        // commit() writes at once, so the next search already sees the flags; each ticked flag is
        // appended as name=true, in the order approx, fast, presse.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("approxRequest", true)
                .putBoolean("fastRequest", true).putBoolean("presseRequest", true).commit();
        search(activity, "bellecour");
        assertEquals("chaine_recherche=bellecour&approx=true&fast=true&presse=true",
                AddressSearchStub.QUERIES.get(AddressSearchStub.QUERIES.size() - 1));
    }

    @Test
    public void pickShowsTheAddressOnTheMap() throws Exception {
        search(activity, "pavie");
        Marker marker = pick(activity, 0);
        // After a pick the list shows that address's lines as separate rows.
        assertEquals(Arrays.asList("Chemin de Pavie", "Lieu-dit Pavie", "33330 Saint-Émilion"), rows(activity));
        assertEquals("Adresse no 1", marker.getTitle());
        // The snippet joins the same lines with newlines.
        assertEquals("Chemin de Pavie\nLieu-dit Pavie\n33330 Saint-Émilion", marker.getSnippet());
        assertEquals(44.8896, marker.getPosition().getLatitude(), 1e-9);
        MapView map = (MapView) activity.findViewById(R.id.mapview);
        assertEquals(16, map.getZoomLevelDouble(), 1e-9);
        // The centre sits about 0.01 degrees north of the marker (44.8996 against 44.8896), within
        // 1e-3.
        assertEquals(44.8996, map.getMapCenter().getLatitude(), 1e-3);
        assertEquals(-0.1509, map.getMapCenter().getLongitude(), 1e-3);
        // The pick also clears the search field.
        assertEquals("", ((EditText) activity.findViewById(R.id.editTextSaisie)).getText().toString());

        search(activity, "rue de rivoli");
        Marker second = pick(activity, 1);
        assertEquals("Adresse no 2", second.getTitle());
        assertEquals("99 Rue de Rivoli\n75001 Paris", second.getSnippet());
    }
}
