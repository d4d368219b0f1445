package com.example.iasaelectronica.wifi2ctrl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start. Robolectric is the app's host here: it launches the manifest's launcher activity,
 * MainActivity, with the board address and port stored in NetPref first, as the board address
 * screen would have left them, and prints what the main screen shows.
 * Run: mvn test -Dtest=Launcher -Dboard.host=127.0.0.1 -Dboard.port=5000
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /** Stores the board address, tells the host the sounds' length and starts the launcher activity. */
    static MainActivity launch(String host, String port) throws ClassNotFoundException {
        // Every sound reports 100 ms and prepares with no delay. Robolectric's MediaPlayer shadow
        // rejects a data source it has no media info for.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Context app = RuntimeEnvironment.getApplication();
        // Written before the activity starts, since MainActivity shows the stored address from the
        // start.
        app.getSharedPreferences("NetPref", Context.MODE_PRIVATE).edit()
                .putString("dir1", host).putString("port1", port).commit();
        // The launcher is taken from the manifest, so the cast below fails if it stops being
        // MainActivity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activity = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return (MainActivity) Robolectric.buildActivity(activity, launcher).setup().get();
    }

    @Test
    public void start() throws ClassNotFoundException {
        MainActivity main = launch(System.getProperty("board.host", "127.0.0.1"), System.getProperty("board.port", "5000"));
        print(main.getWindow().getDecorView());
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("menu: " + menu.getItem(i).getTitle());
        }
    }

    /**
     * Walks depth first and prints only visible leaf TextViews, which include buttons, fields and
     * switches. A leaf under a hidden group still prints.
     */
    private static void print(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            TextView text = (TextView) view;
            String state = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " [on]" : " [off]") : "";
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId()) + ": ";
            // An empty field prints its hint instead.
            System.out.println(id + text.getText() + (text.getText().length() == 0 ? text.getHint() : "") + state);
        }
    }
}
