/*
 * Checks the board address screen, which opens showing the host and port that launch stored in
 * NetPref. Saving writes the edited values back under dir1 and port1 and shows the confirmation
 * toast.
 */
package com.example.iasaelectronica.wifi2ctrl;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ConfigNetActivityTest extends BoardHost {

    private static EditText field(Activity screen, int id) {
        return (EditText) screen.findViewById(id);
    }

    @Test
    public void loadsEditsAndSavesTheBoardAddress() throws Exception {
        launch();
        Activity screen = open(R.id.confip);
        assertEquals("127.0.0.1", field(screen, R.id.ipdestino).getText().toString());
        assertEquals(Integer.toString(board.port()), field(screen, R.id.puertodestino).getText().toString());
        // This address is never contacted; the test only checks that it is saved as typed.
        field(screen, R.id.ipdestino).setText("192.0.2.7");
        field(screen, R.id.puertodestino).setText("2000");
        screen.findViewById(R.id.btnconfignet).performClick();
        assertEquals("192.0.2.7", prefs("NetPref").getString("dir1", null));
        assertEquals("2000", prefs("NetPref").getString("port1", null));
        assertEquals("CONFIGURACION GUARDADA :)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedUntouchedWithNothingStoredKeepsPort0000() throws Exception {
        launch();
        // NetPref is cleared after launch, so the screen opens with nothing stored and saving
        // keeps the default port text 0000.
        prefs("NetPref").edit().clear().commit();
        Activity screen = open(R.id.confip);
        screen.findViewById(R.id.btnconfignet).performClick();
        assertEquals("0000", prefs("NetPref").getString("port1", null));
    }
}
