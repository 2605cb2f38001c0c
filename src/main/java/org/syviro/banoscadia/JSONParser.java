/*
 * Downloads an address search result over HTTPS on a background thread, parses its JSON into
 * Adresse objects and shows them in MainActivity's result list. doInBackground returns the whole
 * body as one UTF-8 string. onPostExecute runs on the UI thread: it passes that string to
 * getAdresses, gives the list to MainActivity and fills listViewResult with one row per address.
 * An AsyncTask runs only once, so each search needs a new instance.
 */
package org.syviro.banoscadia;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser extends AsyncTask<String, Integer, String> {

    /**
     * Must be a MainActivity, since onPostExecute casts it to hand over the parsed list and uses
     * its list view and strings.
     */
    private Activity activity = null;
    /**
     * Cleared by onCancelled, and onPostExecute shows nothing unless it is still true, so a
     * cancelled search never replaces a newer search's list.
     */
    private boolean running = true;

    public JSONParser(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected void onCancelled() {
        running = false;
    }

    @Override
    protected String doInBackground(String... uri) {
        String responseString = "";

        this.running = true;

        HttpsURLConnection urlConnection = null;

        try {
            URL url = new URL(uri[0]);
            urlConnection = (HttpsURLConnection) url.openConnection();
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            // The bytes are decoded once at the end, so a character split between two reads
            // stays whole.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte buffer[] = new byte[128];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            // Set only after the whole body is read, so any IOException leaves the result empty.
            // This includes the MalformedURLException thrown for an empty address.
            responseString = bytes.toString("UTF-8");
        } catch (IOException e) {
            Log.e("JSONParser", e.getMessage());
        } finally {
            if (urlConnection != null) {
                // Runs in finally, so the connection is released after both success and failure.
                urlConnection.disconnect();
            }
        }
        return responseString;
    }

    @Override
    protected void onPostExecute(String result) {
        if (this.running) {

            // Lecture des adresses
            List<Adresse> listeAdresses = getAdresses(result);

            // Liste dans laquelle on stoquera toutes les adresses au format liste
            List<String> listeResult = new ArrayList<String>();

            // Liste globale des adresses
            ((MainActivity) activity).setListeAdresses(listeAdresses);

            // Pour chaque adresse, on la stocke dans la liste au format String.
            for (int i=0; i<listeAdresses.size(); i++) {
                // Rows keep listeAdresses order, so a row position in MainActivity.onItemClick
                // picks the matching Adresse. The trims drop spare spaces: ligne4 "3 rue A",
                // ligne5 "" and ligne6 "75001 Paris" give "3 rue A 75001 Paris".
                listeResult.add((listeAdresses.get(i).getLigne4() + " " + (listeAdresses.get(i).getLigne5() + " " + listeAdresses.get(i).getLigne6()).trim()).trim());
            }

            if (listeResult.size() == 0) {
                // An empty list, from a failed download or unparsable JSON, shows the connection
                // error row instead. listeAdresses is then empty, so a tap on that row does
                // nothing.
                listeResult.add(activity.getString(R.string.message_error_connection));
            }

            // Adapter qui va servir à afficher les différentes adresses.
            ArrayAdapter adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, listeResult.toArray(new String[1]));

            ListView lv = (ListView) activity.findViewById(R.id.listViewResult);
            lv.setAdapter(adapter);
        }
    }

    /**
     * Expects an object whose "response" holds a "docs" array. Null or empty input returns an
     * empty list.
     */
    public List<Adresse> getAdresses(String chaineJson) {

        List<Adresse> listeAdresse = new ArrayList<Adresse>();

        if (chaineJson != null && chaineJson.length() > 0) {
            try {
                JSONObject reader = new JSONObject(chaineJson);
                JSONObject response = reader.getJSONObject("response");
                JSONArray listeDocs = response.getJSONArray("docs");

                for (int i=0; i<listeDocs.length(); i++) {
                    Adresse adresse = new Adresse();

                    if (listeDocs.getJSONObject(i).has("libelle_voie")) {
                        adresse.setLigne4(listeDocs.getJSONObject(i).getString("libelle_voie"));
                    }
                    if (listeDocs.getJSONObject(i).has("ext")) {
                        // ext and then numero are each prepended, so numero "3", ext "bis" and
                        // libelle_voie "rue A" give "3 bis rue A".
                        adresse.setLigne4(listeDocs.getJSONObject(i).getString("ext") + " "+ adresse.getLigne4());
                    }
                    if (listeDocs.getJSONObject(i).has("numero")) {
                        adresse.setLigne4(listeDocs.getJSONObject(i).getString("numero") + " "+ adresse.getLigne4());
                    }
                    if (listeDocs.getJSONObject(i).has("libelle_ligne_5")) {
                        adresse.setLigne5(listeDocs.getJSONObject(i).getString("libelle_ligne_5"));
                    }
                    // A doc lacking code_postal, libelle_commune, latitude or longitude throws
                    // here. That ends the loop, and the docs added before it are kept.
                    adresse.setLigne6(listeDocs.getJSONObject(i).getString("code_postal") + " " + listeDocs.getJSONObject(i).getString("libelle_commune"));
                    adresse.setLatitude(listeDocs.getJSONObject(i).getDouble("latitude"));
                    adresse.setLongitude(listeDocs.getJSONObject(i).getDouble("longitude"));

                    listeAdresse.add(adresse);
                }

            } catch (JSONException jsonException) {
                Log.e("JSONException", jsonException.getMessage());
            }
        }
        return listeAdresse;
    }
}
