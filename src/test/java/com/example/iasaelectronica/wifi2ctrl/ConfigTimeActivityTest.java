/*
 * Tests the board clock screen, which shows the phone date and a ticking seconds field, writes the
 * phone time to the board and reads it back. It also checks that the seconds stop ticking once the
 * screen is destroyed. launchWithNoBoard points the app at a port where nothing listens, which
 * produces both error toasts.
 */
package com.example.iasaelectronica.wifi2ctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ConfigTimeActivityTest extends BoardHost {

    private static String text(Activity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsThePhoneClockAndWritesAndReadsTheBoardClock() throws Exception {
        launch();
        Activity screen = open(R.id.confhora);
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), text(screen, R.id.fecha));
        ((EditText) screen.findViewById(R.id.segundos)).setText("");
        Thread.sleep(1100);
        idle();
        int shown = Integer.parseInt(text(screen, R.id.segundos));
        // Adding 60 before the modulo keeps the difference non-negative across a minute wrap:
        // shown 59 at now 0 gives (0 - 59 + 60) % 60 = 1.
        assertTrue((new Date().getSeconds() - shown + 60) % 60 <= 1);

        screen.findViewById(R.id.grabarrtc).performClick();
        // The board keeps the written epoch as an offset to its own clock, which must sit 10800
        // seconds behind the machine's epoch, within 3 seconds.
        assertTrue(Math.abs(board.clock() - (System.currentTimeMillis() / 1000 - 10800)) <= 3);
        screen.findViewById(R.id.leerrtc).performClick();
        // A successful read shows no toast at all.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void closingTheScreenStopsItsClock() throws Exception {
        launch();
        Activity screen = open(R.id.confhora);
        // Runs pause, stop and destroy through the controller, so the screen's lifecycle callbacks
        // end its clock.
        opened.pause().stop().destroy();
        ((EditText) screen.findViewById(R.id.segundos)).setText("");
        Thread.sleep(1100);
        idle();
        // The blank field stays blank because nothing rewrote it after destroy.
        assertEquals("", text(screen, R.id.segundos));
    }

    @Test
    public void writingOrReadingWithNoBoardShowsTheError() throws Exception {
        launchWithNoBoard();
        Activity screen = open(R.id.confhora);
        screen.findViewById(R.id.grabarrtc).performClick();
        assertEquals("ERROR AL GRABAR RTC :(", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.leerrtc).performClick();
        assertEquals("ERROR AL LEER RTC :(", ShadowToast.getTextOfLatestToast());
    }
}
