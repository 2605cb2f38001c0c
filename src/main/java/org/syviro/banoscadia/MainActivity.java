/*
 * Main screen: each edit of the search field sends a new query to the address service and lists
 * the answers. Tapping an answer centres the osmdroid map on it and drops a marker. getResult
 * builds the query from the text and three boolean preferences, shows a waiting row, cancels the
 * previous JSONParser and starts a new one. That parser later calls setListeAdresses, so
 * listeAdresses matches the list rows in order. onItemClick relies on that order and empties the
 * list afterwards.
 */
package org.syviro.banoscadia;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class MainActivity extends ActionBarActivity implements AdapterView.OnItemClickListener {

    /**
     * Base address of the search service. getResult appends the query parameters.
     */
    private static final String BANOSCADIA_URL = "https://addresses.example/getResult.php";

    private MapView map;

    /**
     * Index i is the Adresse behind list row i. When empty, the rows shown are not addresses (a
     * waiting, error or detail row), so taps are ignored.
     */
    private List<Adresse> listeAdresses = new ArrayList<Adresse>();

    /**
     * Replaced on every search. This first instance is never executed, only cancelled by the first
     * search.
     */
    private JSONParser jsonParser = new JSONParser(this);

    /**
     * Called by JSONParser.onPostExecute on the UI thread. It keeps the reference it is given.
     */
    public void setListeAdresses(List<Adresse> listeAdresses) {
        this.listeAdresses = listeAdresses;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Demande une permission d'utiliser la sdcard s'il ne l'a pas encore.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // The request does not block; the rest of onCreate runs whether or not permission is
            // granted.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    123);
        }

        // Ecoute des clicks utilisateurs sur les adresses.
        ListView lv = (ListView) findViewById(R.id.listViewResult);
        lv.setOnItemClickListener(this);

        EditText et = (EditText) findViewById(R.id.editTextSaisie);
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every edit, deletions included. getResult skips blank text.
                getResult(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        map = (MapView) findViewById(R.id.mapview);
        map.setTileSource(TileSourceFactory.HIKEBIKEMAP);
        map.setBuiltInZoomControls(true);
        map.setMultiTouchControls(true);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean result;
        // Returning true marks the settings item as handled; other items go to the superclass.
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, PreferencesActivity.class);
            startActivity(intent);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Lance la recherche auprès de bano sur le texte fourni.
     * @param chaineRecherche
     */
    private void getResult(CharSequence chaineRecherche) {
        // Si la chaine fourni est vide, il n'y a pas de recherche.
        if (chaineRecherche.toString().trim().length() > 0) {
            // Stays empty if encoding fails. JSONParser then gets an IOException for the empty
            // URL, and the connection error row is shown.
            String uri = "";
            try {
                // URLEncoder turns spaces into "+": "rue de la paix" is sent as
                // chaine_recherche=rue+de+la+paix.
                uri = BANOSCADIA_URL + "?chaine_recherche=" + URLEncoder.encode(chaineRecherche.toString(), "UTF-8");
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                // Each flag defaults to false and adds its parameter only when set. With approx
                // and presse set, the query ends with "&approx=true&presse=true".
                if (preferences.getBoolean("approxRequest", false)) {
                    uri += "&approx=true";
                }
                if (preferences.getBoolean("fastRequest", false)) {
                    uri += "&fast=true";
                }
                if (preferences.getBoolean("presseRequest", false)) {
                    uri += "&presse=true";
                }
            } catch (UnsupportedEncodingException encodException) {
                Log.e("UnsupportedEncoding", encodException.getMessage());
            }
            // Affiche le message "patientez" pendant la recherche bano.
            List<String> listeResult = new ArrayList<String>();
            listeResult.add("Veuillez patienter ...");
            // Adapter qui va servir à afficher le temps d'attente.
            ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listeResult.toArray(new String[1]));
            ListView lv = (ListView) findViewById(R.id.listViewResult);
            lv.setAdapter(adapter);
            // The waiting row stands for no address, so a tap on it does nothing.
            listeAdresses = new ArrayList<Adresse>();
            // On coupe une recherche précedente si elle n'est pas terminé.
            jsonParser.cancel(false);
            // cancel(false) lets a running download finish, but AsyncTask then calls onCancelled
            // instead of onPostExecute, so an older answer never overwrites a newer one. A new
            // instance is needed because a task can be executed only once.
            jsonParser = new JSONParser(this);
            // Lance la nouvelle recherche.
            jsonParser.execute(uri);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // L'utilisateur a clické sur une des adresses, il faut maitenant adapter la vue.
        if (listeAdresses.size() > 0) {
            // Joins the non-empty lines with newlines for the marker text. For example, ligne4 "3
            // rue A", an empty ligne5 and ligne6 "75001 Paris" give "3 rue A\n75001 Paris" and two
            // rows. Each getLigne value must be non-null, since length() is called on it.
            String adresse = "";

            // On affiche plus qu'une seule adresse.
            List<String> listeResult = new ArrayList<String>();
            if (listeAdresses.get(position).getLigne4().length() > 0) {
                listeResult.add(listeAdresses.get(position).getLigne4());
                adresse += listeAdresses.get(position).getLigne4();
            }
            if (listeAdresses.get(position).getLigne5().length() > 0) {
                listeResult.add(listeAdresses.get(position).getLigne5());
                if (adresse.length() > 0) {
                    adresse += "\n";
                }
                adresse += listeAdresses.get(position).getLigne5();
            }
            if (listeAdresses.get(position).getLigne6().length() > 0) {
                listeResult.add(listeAdresses.get(position).getLigne6());
                if (adresse.length() > 0) {
                    adresse += "\n";
                }
                adresse += listeAdresses.get(position).getLigne6();
            }
            // Adapter qui va servir à afficher les différentes adresses.
            ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listeResult.toArray(new String[1]));
            ListView lv = (ListView) findViewById(R.id.listViewResult);
            lv.setAdapter(adapter);

            IMapController mapController = map.getController();
            mapController.setZoom(16);
            // Centred 0.01 degree of latitude north of the address, so the address appears below
            // the map centre.
            GeoPoint centerPoint = new GeoPoint(listeAdresses.get(position).getLatitude() + 0.01, listeAdresses.get(position).getLongitude());
            mapController.setCenter(centerPoint);
            mapController.animateTo(centerPoint);
            GeoPoint adressePoint = new GeoPoint(listeAdresses.get(position).getLatitude(), listeAdresses.get(position).getLongitude());
            Marker adresseMarker = new Marker(map);
            adresseMarker.setPosition(adressePoint);
            adresseMarker.setIcon(getResources().getDrawable(R.drawable.marker));
            // Counts every overlay already on the map plus one. Markers are only added, never
            // removed, so they accumulate and the numbers keep rising.
            adresseMarker.setTitle("Adresse no " + (map.getOverlays().size() + 1));
            adresseMarker.setSnippet(adresse);
            // The bottom centre of the icon sits on the address point.
            adresseMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            adresseMarker.showInfoWindow();

            map.getOverlays().add(adresseMarker);
            // force le refresh de la map.
            map.invalidate();

            // On cache le "clavier" pour avoir plus de place pour la carte.
            InputMethodManager imm = (InputMethodManager)getSystemService(MainActivity.INPUT_METHOD_SERVICE);
            // The field is emptied next. That fires onTextChanged with empty text, which starts no
            // search, so the detail rows stay on screen.
            imm.hideSoftInputFromWindow(findViewById(R.id.editTextSaisie).getWindowToken(), 0);

            ((EditText) findViewById(R.id.editTextSaisie)).setText("");

            // The rows now show address lines, not addresses, so emptying the list makes further
            // taps do nothing.
            listeAdresses = new ArrayList<Adresse>();
        }
    }
}
