/*
 * Drives the board network settings screen, opened from the main menu, against a live RelayBoard
 * server. Each test launches MainActivity, opens the screen, and fills fields through type and
 * click. It then presses btnconfig and reads back what the board recorded (serverPort and
 * atBatch), what was saved to NetPref and the latest toast.
 */
package com.example.iasaelectronica.wifi2ctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ConfigActivityTest extends BoardHost {

    /**
     * Set by each test from open(); type and click look up views in it, so they only work after
     * open has run.
     */
    private Activity screen;

    private void type(int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    @Test
    public void grabarSavesAndSendsTheClientSetupWithDhcp() throws Exception {
        launch();
        screen = open(R.id.action_settings);
        type(R.id.puertoserver, "1500");
        type(R.id.ssid, "casa");
        type(R.id.password, "clave");
        click(R.id.dhcp);
        click(R.id.btnconfig);
        // The port reaches the board as four big-endian bytes, which the server decodes into
        // serverPort.
        assertEquals(1500, board.serverPort);
        // With dhcp checked in client mode the batch sets mode 1 and DHCP_DEF=1,1, quotes the ssid
        // and password in the join command and ends with a reset.
        assertEquals("AT+CWMODE_DEF=1\r\nAT+CWDHCP_DEF=1,1\r\nAT+CWJAP_DEF=\"casa\",\"clave\"\r\nAT+RST\r\n", board.atBatch);
        assertEquals("S", prefs("NetPref").getString("dhcpsn", null));
        assertEquals("casa", prefs("NetPref").getString("ssidmc", null));
        assertEquals("CONFIGURACION GUARDADA :)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSoftApBatchCarriesTheChannelLabelAndTheSecurityPosition() throws Exception {
        launch();
        screen = open(R.id.action_settings);
        click(R.id.modosoftap);
        assertEquals(View.GONE, screen.findViewById(R.id.setcliente).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.setsoftap).getVisibility());
        type(R.id.ssidap, "placa");
        type(R.id.passwordap, "secreta");
        ((Spinner) screen.findViewById(R.id.spinnercanal)).setSelection(5);
        ((Spinner) screen.findViewById(R.id.spinnerseguridad)).setSelection(3);
        // Runs the main looper so the spinner selection events are delivered before btnconfig
        // reads the spinners.
        idle();
        click(R.id.btnconfig);
        // Spinner positions start at zero: position 5 goes out as channel 6, while security
        // position 3 goes out as 3.
        assertEquals("AT+CWMODE_DEF=2\r\nAT+CWDHCP_DEF=0,1\r\nAT+CWSAP_DEF=\"placa\",\"secreta\",6,3\r\nAT+RST\r\n", board.atBatch);
        // The channel is saved as the spinner position, 5, not the 6 that was sent.
        assertEquals("5", prefs("NetPref").getString("canal", null));
    }

    @Test
    public void aBatchWithNoReplyAfterThePortStepIsAnError() throws Exception {
        launch();
        screen = open(R.id.action_settings);
        type(R.id.puertoserver, "1500");
        // The helper thread closes the server as soon as the port step has landed, so the AT batch
        // that follows finds nothing listening.
        new Thread(() -> {
            try {
                waitFor(() -> board.serverPort == 1500);
                board.stop();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        click(R.id.btnconfig);
        assertEquals(1500, board.serverPort);
        // No batch was recorded, yet the port step succeeded, and the screen still reports the
        // whole configuration as failed.
        assertNull(board.atBatch);
        assertEquals("ERROR EN CONFIGURACION :(", ShadowToast.getTextOfLatestToast());
    }
}
