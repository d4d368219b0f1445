/*
 * Exercises the main screen against a live RelayBoard server: connecting, reading relays, inputs
 * and ADC, setting relays and the DAC, restoring state from EstPref and opening the three menu
 * screens. BoardHost builds the board with inputs 130 and ADC readings 123, 456 and 789. Tests
 * that need other values set relays or dac before launch, or replace the board. Assertions read
 * the board's recorded fields, the views, the latest toast and EstPref.
 */
package com.example.iasaelectronica.wifi2ctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.RelayBoard;

public class MainActivityTest extends BoardHost {

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private boolean checked(int id) {
        return ((CompoundButton) main.findViewById(id)).isChecked();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
    }

    @Test
    public void startsFromTheManifestWithTheStoredBoardAndItsMenu() throws Exception {
        launch();
        assertEquals("127.0.0.1", text(R.id.ipconexion));
        assertEquals(Integer.toString(board.port()), text(R.id.puertoconexion));
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertEquals(3, menu.size());
        assertEquals("Configurar red del equipo", menu.findItem(R.id.action_settings).getTitle());
        assertEquals("Dirección del equipo", menu.findItem(R.id.confip).getTitle());
        assertEquals("Reloj del equipo", menu.findItem(R.id.confhora).getTitle());
    }

    @Test
    public void conectarShowsTheRelaysAndEnablesTheReads() throws Exception {
        // 5 is 0b101, so after connecting rele1 and rele3 are on and rele2 is off.
        board.relays = 5;
        launch();
        // Disabled first, so the later assertion shows that a successful connect enables the
        // reads.
        main.findViewById(R.id.leeradc).setEnabled(false);
        click(R.id.botonconectar);
        assertEquals("CONECTADO", text(R.id.botonconectar));
        assertTrue(checked(R.id.rele1));
        assertFalse(checked(R.id.rele2));
        assertTrue(checked(R.id.rele3));
        assertTrue(main.findViewById(R.id.leeradc).isEnabled());
        // The raw relay mask is saved as decimal text under ValorReles.
        assertEquals("5", prefs("EstPref").getString("ValorReles", null));
    }

    @Test
    public void conectarWithNoBoardFailsAndDisablesTheReads() throws Exception {
        launchWithNoBoard();
        click(R.id.botonconectar);
        // A failed connect leaves the button label at CONECTAR.
        assertEquals("CONECTAR", text(R.id.botonconectar));
        assertFalse(main.findViewById(R.id.leeradc).isEnabled());
        assertFalse(main.findViewById(R.id.grabardac).isEnabled());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ERROR DE CONEXION!!!"));
    }

    @Test
    public void theAdcPollStartsOnceConnected() throws Exception {
        launch();
        click(R.id.botonconectar);
        // Gives the poll timer time to fetch on its own; idle then runs what it queued on the main
        // looper.
        Thread.sleep(500);
        idle();
        // Readings are shown four digits wide, as the board pads them: 123 becomes 0123.
        assertEquals("0123", text(R.id.ad1));
        assertEquals("0789", text(R.id.ad3));
    }

    @Test
    public void aRelaySwitchSetsThatRelay() throws Exception {
        launch();
        ((Switch) main.findViewById(R.id.rele2)).setChecked(true);
        // Relay switches send without waiting for a reply, so the test polls the board for up to
        // 40 tries of 50 ms.
        waitFor(() -> board.relays == 2);
        assertEquals(2, board.relays);
        ((Switch) main.findViewById(R.id.rele2)).setChecked(false);
        waitFor(() -> board.relays == 0);
        assertEquals(0, board.relays);
    }

    @Test
    public void leerRelesFollowsTheRelayBits() throws Exception {
        // 0b10000001 sets bits 0 and 7, which map to rele1 and rele8.
        board.relays = 0b10000001;
        launch();
        click(R.id.leerreles);
        assertTrue(checked(R.id.rele1));
        assertFalse(checked(R.id.rele2));
        assertTrue(checked(R.id.rele8));
    }

    @Test
    public void leerPuertosFollowsTheInputBits() throws Exception {
        launch();
        click(R.id.leerports);
        assertFalse(checked(R.id.input1));
        // 130 is 0b10000010: bits 1 and 7 are set, so input2 and input8 are on.
        assertTrue(checked(R.id.input2));
        assertFalse(checked(R.id.input3));
        assertTrue(checked(R.id.input8));
        assertEquals("130", prefs("EstPref").getString("ValorEntradas", null));
    }

    @Test
    public void aLateReplyIsNotTakenForTheNextCommand() throws Exception {
        board.relays = 5;
        launch();
        // held ensures the board lock is taken before any command goes out; nextSent frees the
        // holder once the relay read has returned.
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch nextSent = new CountDownLatch(1);
        // The stand-in answers under its own lock: holding it keeps the relay reply back until the
        // next command's wait, and the board is gone by the time that command is sent.
        new Thread(() -> {
            synchronized (board) {
                held.countDown();
                try {
                    nextSent.await();
                    Thread.sleep(400);
                    board.stop();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
        held.await();
        // Sent while the board's answer is held back by the lock.
        click(R.id.leerreles);
        nextSent.countDown();
        click(R.id.leerports);
        // If the late relay reply Ok5 had been taken as the input mask, input1 and input3 would be
        // on.
        assertFalse(checked(R.id.input1));
        assertFalse(checked(R.id.input3));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ERROR AL LEER ENTRADAS!!!"));
    }

    @Test
    public void leerAdcShowsAndSavesTheThreeReadings() throws Exception {
        launch();
        click(R.id.leeradc);
        assertEquals("0123", text(R.id.ad1));
        assertEquals("0456", text(R.id.ad2));
        assertEquals("0789", text(R.id.ad3));
        assertEquals("0456", prefs("EstPref").getString("ValorAD2", null));
    }

    @Test
    public void aShortAdcReplyIsAnError() throws Exception {
        board.stop();
        // Two readings make the reply Ok01230456, one four-digit value short of the three the app
        // expects.
        board = new RelayBoard(0, 0, 123, 456).start();
        launch();
        click(R.id.leeradc);
        // A short reply leaves ad1 empty rather than showing partial readings.
        assertEquals("", text(R.id.ad1));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ERROR AL LEER ADC!!!"));
    }

    @Test
    public void theDacBarAndBoxFollowEachOtherAndGrabarDacSendsTheValue() throws Exception {
        launch();
        SeekBar bar = (SeekBar) main.findViewById(R.id.seekBar);
        EditText box = (EditText) main.findViewById(R.id.valordac);
        // Moving the bar writes its progress into the box, and typing 5000 is clamped to 4095 in
        // both views.
        bar.setProgress(1000);
        assertEquals("1000", box.getText().toString());
        box.setText("5000");
        assertEquals("4095", box.getText().toString());
        assertEquals(4095, bar.getProgress());
        click(R.id.grabardac);
        // 4095 is the highest value the board accepts for SET_DAC.
        assertEquals(4095, board.dac);
        assertEquals("VALOR DAC ESTABLECIDO EN :4095", ShadowToast.getTextOfLatestToast());
        assertEquals("4095", prefs("EstPref").getString("ValDAC", null));
    }

    @Test
    public void anEmptyDacValueIsRefused() throws Exception {
        board.dac = 7;
        launch();
        // With no value typed, the board's dac stays 7 and the error toast is shown.
        click(R.id.grabardac);
        assertEquals(7, board.dac);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ERROR AL GRABAR DAC!!!"));
    }

    @Test
    public void theSavedStateIsRestoredAtStart() throws Exception {
        // Values written to EstPref before launch must come back in the activity's fields at
        // start.
        prefs("EstPref").edit().putString("ValorReles", "9").putString("ValorAD1", "0321").putString("ValDAC", "77").commit();
        launch();
        assertEquals("9", main.ValorReles);
        assertEquals("0321", main.ValorAD1);
        assertEquals("77", main.ValDAC);
    }

    @Test
    public void theMenuOpensTheThreeScreens() throws Exception {
        launch();
        // Each open clicks the menu item and builds the activity named by the intent that the
        // click started.
        assertTrue(open(R.id.action_settings) instanceof ConfigActivity);
        assertTrue(open(R.id.confip) instanceof ConfigNetActivity);
        assertTrue(open(R.id.confhora) instanceof ConfigTimeActivity);
    }
}
