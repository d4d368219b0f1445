package com.example.iasaelectronica.wifi2ctrl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.RelayBoard;

/** Runs each test against the board's stand-in on a free loopback port, started from the launcher. */
@RunWith(RobolectricTestRunner.class)
public abstract class BoardHost {

    RelayBoard board;
    MainActivity main;
    ActivityController<? extends Activity> opened;

    @Before
    public void startBoard() throws IOException {
        // Port 0 lets the system pick a free port. Inputs 130 is 0b10000010, so inputs 2 and 8
        // read on. The ADC readings show as "0123", "0456" and "0789".
        board = new RelayBoard(0, 130, 123, 456, 789).start();
    }

    @After
    public void stopBoard() throws Exception {
        // Some tests stop the board themselves, and closing a ServerSocket that is already closed
        // has no effect.
        board.stop();
        if (main != null) {
            // the ADC poll timer outlives the test otherwise
            Method stopTimer = MainActivity.class.getDeclaredMethod("stopTimer");
            // getDeclaredMethod finds stopTimer only if MainActivity itself declares it, so a
            // rename fails every test here.
            stopTimer.setAccessible(true);
            stopTimer.invoke(main);
        }
    }

    MainActivity launch() throws ClassNotFoundException {
        return main = Launcher.launch("127.0.0.1", Integer.toString(board.port()));
    }

    /** Starts the app with its board address on a loopback port where nothing listens. */
    MainActivity launchWithNoBoard() throws Exception {
        // The port is bound only to learn a free number. It is closed at the end of this block,
        // before the app first connects, so the app's connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            return main = Launcher.launch("127.0.0.1", Integer.toString(closed.getLocalPort()));
        }
    }

    /** Picks a menu item on the main screen and starts the activity that it asks for. */
    Activity open(int menuItem) throws ClassNotFoundException {
        shadowOf(main).clickMenuItem(menuItem);
        Intent intent = shadowOf(main).getNextStartedActivity();
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        opened = Robolectric.buildActivity(screen, intent).setup();
        return opened.get();
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a command that the app sends without waiting for its reply. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up after 40 × 50 ms = 2 s without failing, so callers must assert again.
        for (int i = 0; i < 40 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }
}
