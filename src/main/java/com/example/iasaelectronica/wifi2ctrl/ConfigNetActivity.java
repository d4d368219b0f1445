package com.example.iasaelectronica.wifi2ctrl;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class ConfigNetActivity extends AppCompatActivity {

    EditText IPDestino,PuertoDestino;
    Button BtnConfigNet;
    MediaPlayer mp,mp2,ok,error;

    String dip1,port1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_net);

        IPDestino=(EditText)findViewById(R.id.ipdestino);
        PuertoDestino=(EditText)findViewById(R.id.puertodestino);
        BtnConfigNet=(Button)findViewById(R.id.btnconfignet);

        mp= MediaPlayer.create(this,R.raw.click4);
        mp2= MediaPlayer.create(this,R.raw.alarma2);
        ok= MediaPlayer.create(this,R.raw.correct1);
        error= MediaPlayer.create(this,R.raw.error1);

        // These repeat the four creates above, so the first set of players is released first.
        mp.release();
        mp2.release();
        ok.release();
        error.release();
        mp= MediaPlayer.create(this,R.raw.click4);
        mp2= MediaPlayer.create(this,R.raw.alarma2);
        ok= MediaPlayer.create(this,R.raw.correct1);
        error= MediaPlayer.create(this,R.raw.error1);

        // Has to run after the two EditTexts are bound, since it writes into them.
        cargarpreferencias();

        BtnConfigNet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mp.start();
                guardarpreferencias();
                // The saved toast is shown on every press; nothing here checks the result of the
                // save.
                Toast.makeText(getApplicationContext(),"CONFIGURACION GUARDADA :)", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Releases the second set of players created in onCreate.
        mp.release();
        mp2.release();
        ok.release();
        error.release();
        super.onDestroy();
    }

    public void guardarpreferencias()
    {
        SharedPreferences NetPref=getApplicationContext().getSharedPreferences("NetPref", Context.MODE_PRIVATE);
        dip1=IPDestino.getText().toString();
        port1=PuertoDestino.getText().toString();

        SharedPreferences.Editor editor = NetPref.edit();
        editor.putString("dir1",dip1);
        editor.putString("port1",port1);
        // Synchronous write, so the new IP and port are in the preferences before the toast
        // appears.
        editor.commit();
    }

    public void cargarpreferencias()
    {
        SharedPreferences NetPref;
        NetPref=getApplicationContext().getSharedPreferences("NetPref", Context.MODE_PRIVATE);
        dip1=NetPref.getString("dir1","0.0.0.0");
        port1=NetPref.getString("port1","0000");

        IPDestino.setText(dip1);
        PuertoDestino.setText(port1);
    }
}
