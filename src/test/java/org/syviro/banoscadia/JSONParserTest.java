/*
 * Checks that JSONParser.getAdresses turns a search answer's docs into Adresse objects with the
 * right lines and coordinates, and that null or empty input gives an empty list rather than
 * failing.
 */
package org.syviro.banoscadia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONParserTest {

    /**
     * The parser is built on a MainActivity launched by Robolectric; JUnit makes a new test
     * instance per method, so each test gets its own activity.
     */
    private final JSONParser parser = new JSONParser(Robolectric.setupActivity(MainActivity.class));

    @Test
    public void docsBecomeAddressesUntilOneLacksARequiredField() {
        List<Adresse> adresses = parser.getAdresses("{\"response\":{\"docs\":["
                + "{\"numero\":\"12\",\"ext\":\"bis\",\"libelle_voie\":\"Rue X\",\"code_postal\":\"75001\","
                + "\"libelle_commune\":\"Paris\",\"latitude\":48.5,\"longitude\":2.25},"
                + "{\"libelle_voie\":\"Rue Y\",\"libelle_commune\":\"Paris\",\"latitude\":48.5,\"longitude\":2.25},"
                + "{\"code_postal\":\"69002\",\"libelle_commune\":\"Lyon\",\"latitude\":45.7,\"longitude\":4.8}]}}");
        // Only the first doc yields an address: the second lacks numero, ext and code_postal, the
        // third lacks numero, ext and libelle_voie.
        assertEquals(1, adresses.size());
        assertEquals("12 bis Rue X", adresses.get(0).getLigne4());
        assertEquals("", adresses.get(0).getLigne5());
        assertEquals("75001 Paris", adresses.get(0).getLigne6());
        assertEquals(48.5, adresses.get(0).getLatitude(), 0);
        assertEquals(2.25, adresses.get(0).getLongitude(), 0);
    }

    @Test
    public void noAnswerGivesNoAddress() {
        assertTrue(parser.getAdresses(null).isEmpty());
        assertTrue(parser.getAdresses("").isEmpty());
    }
}
