/*
 * Settings screen built from the preferences XML resource, where three entries get behaviour in
 * code. The about entry's title shows the app's version name, or "no version" if the package
 * lookup fails. The bano and osmdroid entries store nothing and open a web page in the browser
 * when tapped.
 */
package org.syviro.banoscadia;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

public class PreferencesActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // The keys about, bano and osmdroid must exist in the resource, or the calls on the
        // returned null throw.
        Preference about = findPreference("about");
        String versionName = "no version";
        try {
            // The "" + turns a null versionName into the text "null" rather than null.
            versionName = "" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("NameNotFoundException", e.getLocalizedMessage());
        }
        about.setTitle("Version : " + versionName);

        Preference buttonBano = findPreference("bano");
        // Not persistent, so tapping this entry writes no value to the shared preferences.
        buttonBano.setPersistent(false);
        buttonBano.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String url = "http://wiki.openstreetmap.org/wiki/WikiProject_France/WikiProject_Base_Adresses_Nationale_Ouverte_%28BANO%29";
                Uri uriUrl = Uri.parse(url);
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                startActivity(launchBrowser);
                // Returning false reports that the listener did not consume the click.
                return false;
            }
        });

        Preference buttonOsmDroid = findPreference("osmdroid");
        buttonOsmDroid.setPersistent(false);
        buttonOsmDroid.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String url = "http://osmdroid.org/";
                Uri uriUrl = Uri.parse(url);
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                startActivity(launchBrowser);
                return false;
            }
        });
    }
}
