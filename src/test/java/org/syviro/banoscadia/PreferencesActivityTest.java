/*
 * Launches PreferencesActivity and checks its screen: the three search flags start unticked, the
 * about entry shows the version, and the bano and osmdroid entries each start an ACTION_VIEW
 * intent for their web page.
 */
package org.syviro.banoscadia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

    @Test
    public void settingsShowFlagsVersionAndLinks() {
        PreferencesActivity activity = Robolectric.setupActivity(PreferencesActivity.class);
        for (String flag : new String[] {"approxRequest", "fastRequest", "presseRequest"}) {
            assertFalse(((CheckBoxPreference) activity.findPreference(flag)).isChecked());
        }
        assertEquals("Version : 1.0", activity.findPreference("about").getTitle());

        String[][] links = {
                {"bano", "http://wiki.openstreetmap.org/wiki/WikiProject_France/WikiProject_Base_Adresses_Nationale_Ouverte_%28BANO%29"},
                {"osmdroid", "http://osmdroid.org/"}};
        for (String[] link : links) {
            Preference preference = activity.findPreference(link[0]);
            // Runs the click listener directly, as a tap would, then reads the intent it started;
            // an entry without a listener fails here with a NullPointerException.
            preference.getOnPreferenceClickListener().onPreferenceClick(preference);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            // The data string must match exactly, escapes included.
            assertEquals(link[1], intent.getDataString());
        }
    }
}
