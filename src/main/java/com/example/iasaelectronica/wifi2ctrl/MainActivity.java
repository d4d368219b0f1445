/*
 * Drives a networked I/O board over TCP from one screen: eight relay switches, eight input
 * checkboxes, three analog readings and a DAC value, plus static helpers that set the board's
 * network settings and clock. Every exchange follows one pattern. The command bytes go into the
 * static message and a placeholder into the static messager, then send_text starts a background
 * socket round trip, espera blocks for 1000 ms, and the reply counts as success only if its first
 * two characters are "Ok". Reply values are shown in widgets and saved to the EstPref preferences,
 * while the target address and port come from NetPref. A successful connect starts a timer that
 * rereads the analog inputs every two seconds on the UI thread.
 */
package com.example.iasaelectronica.wifi2ctrl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Network target and the message/reply pair are static so the static command methods and the
 * static MyTask can reach them without an activity instance; the widgets and last known board
 * values are per instance.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Socket of the most recent MyTask; each task replaces it with a new one.
     */
    private static Socket s;
    private static PrintWriter printWriter;
    /**
     * Command bytes for the next send_text. MyTask copies this reference when it is constructed,
     * so it must be assigned before send_text is called.
     */
    private static byte[] message;
    private static byte[] mensaje;
    /**
     * dip1 and port1 are the address and port every MyTask connects to; the rest is network
     * configuration read from NetPref by cargarpreferencias.
     */
    private static String dip1,port1,ssidmc,passmc, ipmc,gwmc,msmc,ssidap,passap;
    private static BufferedReader br;
    private static InputStreamReader isr;
    /**
     * messager holds the reply line of the latest command, or the placeholder its caller stored
     * before sending; it is null when the board closed the stream without sending a line.
     */
    private static String messager,seguridad, canal;
    /**
     * While true, the relay switch listeners send nothing. GetEstadosRelays raises it while it
     * sets the switches from the board's state, so those setChecked calls are not echoed back as
     * SET_RELE commands.
     */
    private static boolean nodisparo;
    /**
     * mp is the click played on every button press, and ok and error are the connect and command
     * result sounds; all four players are released in onDestroy.
     */
    MediaPlayer mp,mp2,ok,error;

    Switch SwitchRele1,SwitchRele2,SwitchRele3,SwitchRele4,SwitchRele5;
    Switch SwitchRele6,SwitchRele7,SwitchRele8;
    Button BotonConectar,BotonLeerADC,BotonLeerPorts,BotonGrabarDAC,BotonLeerReles;
    SeekBar DACSeekBar;
    TextView AD1,AD2,AD3;
    EditText IPDestino,ValorDAC,PuertoDestino;
    TextView IpConexion,PuertoConexion,TxtEnviado,TxtRespuesta;
    CheckBox Input1,Input2,Input3,Input4,Input5,Input6,Input7,Input8;

    /**
     * Created with the activity on the main thread, so timer ticks posted through it run
     * GetEstadosADC on that thread, where the widgets may be touched.
     */
    private Handler mTimerHandler = new Handler();
    private Timer mTimer1;
    private TimerTask mTt1;

    /**
     * Last known board values as text. onCreate replaces these defaults through cargarestado, and
     * guardarestado persists them after each successful read.
     */
    String ValorReles = "000";
    String ValorEntradas = "000";
    String ValorAD1 = "0000";
    String ValorAD2 = "0000";
    String ValorAD3 = "0000";
    String ValDAC = "0000";
    /**
     * Network settings loaded from NetPref: dhcpsn holds "S" or "N", and poscanal and posseguridad
     * are kept as text.
     */
    String dhcpsn="N";
    String poscanal="0";
    String posseguridad="0";


    /**
     * Does nothing when no timer has been made yet. Otherwise cancel stops future ticks and purge
     * drops the cancelled task from the timer's queue.
     */
    private void stopTimer() {
        if(mTimer1 != null)
        {
            mTimer1.cancel();
            mTimer1.purge();
        }
    }

    /**
     * Builds a fresh Timer every call, so callers run stopTimer first to keep only one polling
     * timer alive. Each tick only posts to the UI handler, because the timer's own thread must not
     * touch widgets.
     */
    private void startTimer() {
        mTimer1 = new Timer();
        mTt1 = new TimerTask() {
            public void run() {
                mTimerHandler.post(new Runnable() {
                    public void run() {
                        GetEstadosADC();
                    }
                });
            }
        };
        // First tick after 1 ms, then one every 2000 ms. Each tick blocks the UI thread for at
        // least 1000 ms inside espera while it waits for the reply.
        mTimer1.schedule(mTt1, 1, 2000); // intervalo en milisegundos
    }



    public void cargarpreferencias(){
        SharedPreferences prefer = this.getApplicationContext().getSharedPreferences("NetPref", Context.MODE_PRIVATE);
        dip1 = prefer.getString("dir1", "0.0.0.0");
        port1 = prefer.getString("port1", "0000");
        ssidmc = prefer.getString("ssidmc", "");
        passmc = prefer.getString("passmc", "......");
        ipmc = prefer.getString("ipmc", "0.0.0.0");
        gwmc = prefer.getString("gwmc", "0.0.0.0");
        msmc = prefer.getString("msmc", "0.0.0.0");
        dhcpsn= prefer.getString("dhcpsn", "N");
        poscanal= prefer.getString("canal", "10");
        posseguridad =prefer.getString("seguridad", "2");
        ssidap=prefer.getString("ssidap","");
        passap=prefer.getString("passap","......");
    }

    /**
     * Restores the last saved board values from EstPref into the fields only; the switches,
     * checkboxes and analog labels are not updated here.
     */
    public void cargarestado(){
        SharedPreferences prefer = this.getApplicationContext().getSharedPreferences("EstPref", Context.MODE_PRIVATE);
        ValorReles = prefer.getString("ValorReles", "0000");
        ValorEntradas = prefer.getString("ValorEntradas", "0000");
        ValorAD1 = prefer.getString("ValorAD1", "0000");
        ValorAD2 = prefer.getString("ValorAD2", "0000");
        ValorAD3 = prefer.getString("ValorAD3", "0000");
        ValDAC = prefer.getString("ValDAC", "0000");
    }

    /**
     * Writes all six value fields back to EstPref. commit stores them synchronously before
     * returning, so they are on disk before the next command runs.
     */
    public void guardarestado(){
        SharedPreferences prefer = this.getApplicationContext().getSharedPreferences("EstPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefer.edit();
        editor.putString("ValorReles", ValorReles);
        editor.putString("ValorEntradas", ValorEntradas);
        editor.putString("ValorAD1", ValorAD1);
        editor.putString("ValorAD2", ValorAD2);
        editor.putString("ValorAD3", ValorAD3);
        editor.putString("ValDAC", ValDAC);
        editor.commit();
    }


    /**
     * Enables the four command buttons once a connect succeeds; the connect button itself is never
     * disabled.
     */
    public void habilitarbotones(){
        BotonGrabarDAC.setEnabled(true);
        BotonLeerPorts.setEnabled(true);
        BotonLeerADC.setEnabled(true);
        BotonLeerReles.setEnabled(true);
    }

    /**
     * Disables the four command buttons after a failed connect, so reads and DAC writes need a new
     * successful connect.
     */
    public void deshabilitarbotones(){
        BotonGrabarDAC.setEnabled(false);
        BotonLeerPorts.setEnabled(false);
        BotonLeerADC.setEnabled(false);
        BotonLeerReles.setEnabled(false);
    }



    /**
     * Binds every widget, loads the sounds and wires the listeners, and only then loads
     * preferences and saved state so the displayed target reflects NetPref.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Makes the hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        SwitchRele1=(Switch) findViewById(R.id.rele1);
        SwitchRele2=(Switch) findViewById(R.id.rele2);
        SwitchRele3=(Switch) findViewById(R.id.rele3);
        SwitchRele4=(Switch) findViewById(R.id.rele4);
        SwitchRele5=(Switch) findViewById(R.id.rele5);
        SwitchRele6=(Switch) findViewById(R.id.rele6);
        SwitchRele7=(Switch) findViewById(R.id.rele7);
        SwitchRele8=(Switch) findViewById(R.id.rele8);
        BotonConectar=(Button)findViewById(R.id.botonconectar);
        BotonLeerADC=(Button)findViewById(R.id.leeradc);
        BotonLeerPorts=(Button)findViewById(R.id.leerports);
        BotonLeerReles=(Button)findViewById(R.id.leerreles);
        BotonGrabarDAC=(Button)findViewById(R.id.grabardac);
        IpConexion=(TextView)findViewById(R.id.ipconexion);
        PuertoConexion=(TextView)findViewById(R.id.puertoconexion);
        DACSeekBar=(SeekBar)findViewById(R.id.seekBar);
        AD1=(TextView)findViewById(R.id.ad1);
        AD2=(TextView)findViewById(R.id.ad2);
        AD3=(TextView)findViewById(R.id.ad3);
        ValorDAC=(EditText)findViewById(R.id.valordac);
        Input1=(CheckBox)findViewById(R.id.input1);
        Input2=(CheckBox)findViewById(R.id.input2);
        Input3=(CheckBox)findViewById(R.id.input3);
        Input4=(CheckBox)findViewById(R.id.input4);
        Input5=(CheckBox)findViewById(R.id.input5);
        Input6=(CheckBox)findViewById(R.id.input6);
        Input7=(CheckBox)findViewById(R.id.input7);
        Input8=(CheckBox)findViewById(R.id.input8);
        setSupportActionBar(toolbar);
        // Short sound clips from raw resources; MediaPlayer.create prepares each one so start can
        // be called directly later.
        mp = MediaPlayer.create(this, R.raw.click4);
        mp2= MediaPlayer.create(this, R.raw.alarma2);
        ok= MediaPlayer.create(this, R.raw.correct1);
        error= MediaPlayer.create(this, R.raw.error1);

        // Each user toggle sends SET_RELE1=1 or SET_RELE1=0 ended by CRLF at once. The reply is
        // not waited for here, and the switch keeps the position the user set. When nodisparo is
        // true the change came from GetEstadosRelays and nothing is sent.
        SwitchRele1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!nodisparo)
                {

                    if (isChecked)
                    {
                        message = "SET_RELE1=1\r\n".getBytes();
                        send_text();
                    }
                    else
                    {
                        message = "SET_RELE1=0\r\n".getBytes();
                        send_text();
                    }
                    Log.e("TCP", "BOTON DE RELE 1 : " + new String(message));
                }
            }
        });

        // Same handling for relay 2, which is bit 1 of the GET_RELES bitmask.
        SwitchRele2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!nodisparo)
                {

                    if (isChecked)
                    {
                        message = "SET_RELE2=1\r\n".getBytes();
                        send_text();
                    }
                    else
                    {
                        message = "SET_RELE2=0\r\n".getBytes();
                        send_text();
                    }
                    Log.e("TCP", "BOTON DE RELE 2 : " + new String(message));

                }
            }
        });

        // Same handling for relay 3, bit 2 of the bitmask.
        SwitchRele3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!nodisparo)
                {

                    if (isChecked)
                    {
                        message = "SET_RELE3=1\r\n".getBytes();
                        send_text();
                    }
                    else
                    {
                        message = "SET_RELE3=0\r\n".getBytes();
                        send_text();
                    }
                    Log.e("TCP", "BOTON DE RELE 3 : " + new String(message));

                }

            }
        });

        // Same handling for relay 4, bit 3 of the bitmask.
        SwitchRele4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!nodisparo)
                {

                    if (isChecked)
                    {
                        message = "SET_RELE4=1\r\n".getBytes();
                        send_text();
                    }
                    else
                    {
                        message = "SET_RELE4=0\r\n".getBytes();
                        send_text();
                    }
                    Log.e("TCP", "BOTON DE RELE 4 : " + new String(message));

                }

            }
        });

        // Same handling for relay 5, bit 4 of the bitmask.
        SwitchRele5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!nodisparo)
                {

                    if (isChecked)
                    {
                        message = "SET_RELE5=1\r\n".getBytes();
                        send_text();
                    }
                    else
                    {
                        message = "SET_RELE5=0\r\n".getBytes();
                        send_text();
                    }
                    Log.e("TCP", "BOTON DE RELE 5 : " + new String(message));
                }

            }
        });

        // Same handling for relay 6, bit 5 of the bitmask.
        SwitchRele6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!nodisparo)
                {

                    if (isChecked)
                    {
                        message = "SET_RELE6=1\r\n".getBytes();
                        send_text();
                    }
                    else
                    {
                        message = "SET_RELE6=0\r\n".getBytes();
                        send_text();
                    }
                    Log.e("TCP", "BOTON DE RELE 6 : " + new String(message));
                }

            }
        });

        // Same handling for relay 7, bit 6 of the bitmask.
        SwitchRele7.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!nodisparo)
                {

                    if (isChecked)
                    {
                        message = "SET_RELE7=1\r\n".getBytes();
                        send_text();
                    }
                    else
                    {
                        message = "SET_RELE7=0\r\n".getBytes();
                        send_text();
                    }
                    Log.e("TCP", "BOTON DE RELE 7 : " + new String(message));

                }

            }
        });

        // Same handling for relay 8, the highest bit (bit 7) that GetEstadosRelays decodes.
        SwitchRele8.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!nodisparo)
                {
                    if (isChecked)
                    {
                        message = "SET_RELE8=1\r\n".getBytes();
                        send_text();
                    }
                    else
                    {
                        message = "SET_RELE8=0\r\n".getBytes();
                        send_text();
                    }
                    Log.e("TCP", "BOTON DE RELE 8 : " + new String(message));
                }
            }
        });

        // Tests the link by reading the relays. It makes up to five GET_RELES attempts and stops
        // at the first success. Each attempt blocks for at least 1000 ms, so an unreachable board
        // holds the UI thread for about five seconds.
        BotonConectar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                boolean res;
                BotonConectar.setText("CONECTANDO...");
                Toast.makeText(getApplicationContext(), "CONECTANDO...", Toast.LENGTH_SHORT).show();
                mp.start();
                res = false;
                int cuenta = 0;
                int conec = 0;
                while (!res && cuenta < 5)
                {
                    //Probamos 5 veces
                    res = GetEstadosRelays();
                    cuenta++;
                }

                if (res)
                {// bien!!
                    // conec just mirrors res; it selects the success or failure branch below.
                    conec = 1;
                    BotonLeerReles.setTextColor(Color.argb(200, 20, 200, 20));
                }
                else
                {
                    conec = 0;
                }
                if (conec==1){
                    // Shows the address and port that actually answered, as loaded into dip1 and
                    // port1.
                    IpConexion.setText(dip1);
                    PuertoConexion.setText(port1);
                    ok.start();
                    BotonConectar.setTextColor(Color.argb(200, 20, 200, 20));
                    Toast.makeText(getApplicationContext(), "CONECTADO :) IP:" + dip1 + " PUERTO:" + port1, Toast.LENGTH_SHORT).show();
                    BotonConectar.setText("CONECTADO");
                    habilitarbotones();
                    // Stopping before starting means repeated successful connects never leave two
                    // timers polling the ADC.
                    stopTimer();
                    startTimer();
                }
                else
                {// mal!!
                    error.start();
                    BotonConectar.setTextColor(Color.argb(240, 240, 0, 0));
                    BotonConectar.setText("CONECTAR");
                    Toast.makeText(getApplicationContext(), "ERROR DE CONEXION!!! IP:" + dip1 + " PUERTO:" + port1, Toast.LENGTH_SHORT).show();
                    deshabilitarbotones();
                    // A failed connect also ends any polling left from an earlier successful
                    // connect.
                    stopTimer();
                }
            }
        });

        // Manual analog read; the same GetEstadosADC the timer runs, with colour, sound and toast
        // feedback added.
        BotonLeerADC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                boolean res;
                mp.start();
                res=GetEstadosADC();
                if (res)
                {
                    BotonLeerADC.setTextColor(Color.argb(200, 20, 200, 20));
                }
                else
                {
                    error.start();
                    BotonLeerADC.setTextColor(Color.argb(240, 240, 0, 0));
                    Toast.makeText(getApplicationContext(), "ERROR AL LEER ADC!!! IP:" + dip1 + " PUERTO:" + port1, Toast.LENGTH_SHORT).show();

                }
            }
        });


        // Reads the digital inputs through GetEntradas and colours the button by the result.
        BotonLeerPorts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                boolean res;
                mp.start();
                res=GetEntradas();
                if (res)
                {
                    BotonLeerPorts.setTextColor(Color.argb(200, 20, 200, 20));
                }
                else
                {
                    error.start();
                    BotonLeerPorts.setTextColor(Color.argb(240, 240, 0, 0));
                    Toast.makeText(getApplicationContext(), "ERROR AL LEER ENTRADAS!!! IP:" + dip1 + " PUERTO:" + port1, Toast.LENGTH_SHORT).show();

                }
            }
        });

        // Rereads the relay states; GetEstadosRelays also moves the switches without sending
        // commands.
        BotonLeerReles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                boolean res;
                mp.start();
                res = GetEstadosRelays();
                if (res)
                {
                    BotonLeerReles.setTextColor(Color.argb(200, 20, 200, 20));
                }
                else
                {
                    error.start();
                    BotonLeerReles.setTextColor(Color.argb(240, 240, 0, 0));
                    Toast.makeText(getApplicationContext(), "ERROR AL LEER RELES!!! IP:" + dip1 + " PUERTO:" + port1, Toast.LENGTH_SHORT).show();

                }
            }
        });

        // Sends the value currently in the DAC text box, not the seekbar position. The two
        // normally match through the listeners below.
        BotonGrabarDAC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                boolean res;
                mp.start();
                res=SetValorDAC();
                if (res)
                {
                    BotonGrabarDAC.setTextColor(Color.argb(200, 20, 200, 20));
                }
                else
                {
                    error.start();
                    BotonGrabarDAC.setTextColor(Color.argb(240, 240, 0, 0));
                    Toast.makeText(getApplicationContext(), "ERROR AL GRABAR DAC!!! IP:" + dip1 + " PUERTO:" + port1, Toast.LENGTH_SHORT).show();

                }
            }
        });


        // The text box and the seekbar update each other. Moving the bar rewrites the text here,
        // and typing sets the bar in afterTextChanged.
        DACSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progressChangedValue = 0;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // progress is the bar position. For example, a bar at 2048 writes "2048" into the
                // text box, which then runs the text watcher.
                progressChangedValue = progress;
                ValorDAC.setText(Integer.toString(progressChangedValue));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // en principio no necesitamos nada aqui
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // en principio no necesitamos nada aqui
            }
        });


        ValorDAC.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Si el numero se pasa del valor maximo del seekbar la deja igual a este
                if (convertStringToInt(ValorDAC.getText().toString())>4095){
                    // Clamps typed values: entering 5000 becomes "4095". Non-numeric text converts
                    // to 0 and is left as typed.
                    ValorDAC.setText("4095");
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // cuando el caja de texto tiene valor lo envia al seekbar
                if (ValorDAC.getText().length()>=0)
                {
                    // Empty or non-numeric text converts to 0, so the bar moves to 0.
                    int newSeekBarValue;
                    newSeekBarValue = convertStringToInt(ValorDAC.getText().toString());
                    DACSeekBar.setProgress(newSeekBarValue);
                    // setText and setProgress replace the text, so the cursor is put back after
                    // the last digit for continued typing.
                    ValorDAC.setSelection(ValorDAC.getText().length());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,int after)
            {
                // en principio no necesitamos nada aqui
            }
        });

        // Loads the target and last values after every listener is in place; then the stored
        // address is shown before any connect.
        cargarpreferencias();
        cargarestado();
        IpConexion.setText(dip1);
        PuertoConexion.setText(port1);
    }

    @Override
    protected void onDestroy() {
        // Stops polling before the players are released, because a pending tick would otherwise
        // keep issuing ADC reads.
        stopTimer();
        mp.release();
        mp2.release();
        ok.release();
        error.release();
        super.onDestroy();
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflates the toolbar menu; returning true makes it visible.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each of the three recognised items opens its configuration screen and reports the
        // selection as handled; any other item goes to the superclass.
        int id = item.getItemId();

        if (id == R.id.action_settings)
        {
            Intent intent = new Intent(this, ConfigActivity.class);
            startActivity(intent);
            return true;
        }
        if (id == R.id.confip)
        {
            Intent intent = new Intent(this,ConfigNetActivity.class);
            startActivity(intent);
            return true;
        }

        if (id == R.id.confhora)
        {
            Intent intent = new Intent(this,ConfigTimeActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /* ESTE METODO ES PARA MARCAR PEQUEÑOS TIEMPOS DE ESPERA */
    public static void espera(int tiempoespera)
    {
        // Busy-waits by polling the clock until tiempoespera milliseconds have passed, so the
        // caller's thread stays occupied the whole time. For example, espera(1000) returns once
        // the clock reads at least 1000 ms past the start. The command methods call it on the UI
        // thread to give MyTask time to fill messager.
        long tiempoactual = System.currentTimeMillis();
        long tiempofinal = tiempoactual + tiempoespera;
        while (System.currentTimeMillis() <= tiempofinal)
        {

        }
    }


    /* METODOS PARA CONVERTIR STRING A ENTERO*/

    public static int convertStringToInt(String numero1)
    {
        // Returns 0 for anything Integer.parseInt rejects: "12" gives 12, while "", "12a", null
        // and out-of-range text such as "99999999999" all give 0. Callers cannot tell a real 0
        // from bad input.
        int resultado=0;

        try
        {
            resultado=Integer.parseInt(numero1);
        }
        catch (NumberFormatException nfe)
        {
            // si no es un numero valido se devuelve 0
        }
        return resultado;
    }

    /* AQUI COMENZAMOS CON LAS FUNCIONES PRINCIPALES  */

    public boolean GetEntradas()
    {
        // Reads the eight digital inputs. The reply is "Ok" followed by a decimal bitmask, and bit
        // i sets checkbox Input(i+1).
        boolean res=false;
        message = "GET_PORTS\r\n".getBytes();
        // Placeholder whose first two characters are not "Ok", so a reply that has not arrived by
        // the end of the wait reads as failure.
        messager="ERROR GET PORTS";
        send_text();
        Log.e("TCP", "S:PORTS. MENSAJE ENVIADO: " + new String(message));
        String prueba="KK";
        espera(1000);
        try
        {
            // Throws when messager is null or shorter than two characters, leaving prueba at "KK"
            // and so failing the test below.
            prueba=messager.substring(0, 2);
        }
        catch (Exception e)
        {
            Log.e("TCP", "ERROR ADC al analizar messager: " + new String(message));
        }
        // Interning both strings makes == a content comparison, equivalent to "Ok".equals(prueba).
        res=prueba.intern() == "Ok".intern();
        if (res==true)
        {
            // The pattern "(Ok)" is a regex that removes every "Ok" in the reply, not only the
            // prefix. The remainder must be plain decimal, or it converts to 0.
            ValorEntradas=messager.replaceAll("(Ok)", "");
            int entradas=0;
            Log.e("TCP", "S: MENSAJE RECIBIDO PORTS: " + messager);
            entradas =convertStringToInt(ValorEntradas);
            // Sets or clears all eight checkboxes, so inputs that went low are unchecked too; bits
            // above 7 are ignored. For example, "Ok130" gives 130 = binary 10000010, which checks
            // inputs 2 and 8 and clears the rest.
            for(int i=0;i<8;i++)
            {
                if  ((entradas & (1<<i)) > 0)
                {
                    switch (i)
                    {
                        case 0:
                        {
                            Input1.setChecked(true);
                            break;
                        }
                        case 1:
                        {
                            Input2.setChecked(true);
                            break;
                        }
                        case 2:
                        {
                            Input3.setChecked(true);
                            break;
                        }
                        case 3:
                        {
                            Input4.setChecked(true);
                            break;
                        }
                        case 4:
                        {
                            Input5.setChecked(true);
                            break;
                        }
                        case 5:
                        {
                            Input6.setChecked(true);
                            break;
                        }
                        case 6:
                        {
                            Input7.setChecked(true);
                            break;
                        }
                        case 7:
                        {
                            Input8.setChecked(true);
                            break;
                        }
                    }

                }
                else
                {
                    switch (i)
                    {
                        case 0:
                        {
                            Input1.setChecked(false);
                            break;
                        }
                        case 1:
                        {
                            Input2.setChecked(false);
                            break;
                        }
                        case 2:
                        {
                            Input3.setChecked(false);
                            break;
                        }
                        case 3:
                        {
                            Input4.setChecked(false);
                            break;
                        }
                        case 4:
                        {
                            Input5.setChecked(false);
                            break;
                        }
                        case 5:
                        {
                            Input6.setChecked(false);
                            break;
                        }

                        case 6:
                        {
                            Input7.setChecked(false);
                            break;
                        }
                        case 7:
                        {
                            Input8.setChecked(false);
                            break;
                        }
                    }
                }
            }
            // Saves the new input value, and the unchanged other values, to EstPref.
            guardarestado();
        }
        else
        {
            Log.e("TCP", "S: ERROR PORTS. MENSAJE RECIBIDO: " + messager);
        }
        return res;
    }

    /**
     * Reads the three analog channels. The reply is "Ok" followed by three 4-character fields, and
     * the field text is shown as is without numeric conversion.
     */
    public boolean GetEstadosADC()
    {
        boolean res=false;
        String valoresadc="";
        message = "GET_ADC\r\n".getBytes();
        // Placeholder so a missing reply fails the "Ok" test.
        messager="ERROR GET ADC";
        send_text();
        Log.e("TCP", "S:ADC. MENSAJE ENVIADO: " + new String(message));
        String prueba="KK";
        espera(1000);
        try
        {
            prueba=messager.substring(0, 2);
        }
        catch (Exception e)
        {
            Log.e("TCP", "ERROR ADC al analizar messager: " + new String(message));
        }
        res=prueba.intern() == "Ok".intern();
        if (res==true)
        {
            valoresadc=messager.replaceAll("(Ok)", "");
            Log.e("TCP", "S: MENSAJE RECIBIDO ADC: " + messager);
            // Needs at least 12 characters after removing "Ok", and characters past the twelfth
            // are ignored. For example, "Ok102420480512" yields AD1 "1024", AD2 "2048" and AD3
            // "0512".
            if (valoresadc.length()>=12)
            {
                ValorAD1=valoresadc.substring(0,4);
                ValorAD2=valoresadc.substring(4,8);
                ValorAD3=valoresadc.substring(8,12);
                AD1.setText(ValorAD1);
                AD2.setText(ValorAD2);
                AD3.setText(ValorAD3);
                Log.e("TCP", "S: ADC1: " + ValorAD1);
                Log.e("TCP", "S: ADC2: " + ValorAD2);
                Log.e("TCP", "S: ADC3: " + ValorAD3);
            }
            else
            {
                Log.e("TCP", "S: ERROR ADC. MENSAJE RECIBIDO: " + messager);
                // A short reply still began with "Ok", but it is reported as failure so the caller
                // shows its error.
                res=false;
            }
            // Runs on both branches of the length check; on the short-reply branch the saved AD
            // values are the previous ones.
            guardarestado();
        }
        else
        {
            Log.e("TCP", "S: ERROR ADC. MENSAJE RECIBIDO: " + messager);
        }

        return res;
    }

    //METODO PARA LEER EL ESTADO ACTUAL DE LOS RELAYS
    public boolean GetEstadosRelays()
    {
        // Reads the relay states and mirrors them onto the eight switches. It is called for each
        // connect attempt and by the read-relays button.
        int valorint1=0;
        boolean res=false;
        // Raised for the whole read so the setChecked calls below do not trigger SET_RELE commands
        // through the switch listeners.
        nodisparo=true;

        message = "GET_RELES\r\n".getBytes();
        Log.e("TCP", "S:RELES. MENSAJE ENVIADO: " + new String(message)+ " IP: " + dip1+ " PUERTO: " + port1);
        String prueba="KK";
        // Set before send_text, as in every command, so a reply that arrives first is not overwritten.
        messager="ERROR GET RELES";
        send_text();
        espera(1000);
        try
        {
            prueba=messager.substring(0, 2);
        }
        catch (Exception e)
        {
            Log.e("TCP", "ERROR al analizar messager: " + new String(message));
        }
        res=prueba.intern() == "Ok".intern();

        if (res==true)
        {
            ValorReles=messager.replaceAll("(Ok)", "");
            // The reply after "Ok" is a decimal bitmask where bit i is relay i+1. For example,
            // "Ok5" gives 5 = binary 101, which turns relays 1 and 3 on and the other six off.
            valorint1 =convertStringToInt(ValorReles);
            Log.e("TCP", "S: MENSAJE RECIBIDO RELES: " + messager);
            // Every switch is set on or off, so the screen matches the board even for relays that
            // changed elsewhere.
            for(int i1=0;i1<8;i1++)
            {
                if  ((valorint1 & (1<<i1)) > 0)
                {
                    switch (i1)
                    {
                        case 0:
                        {
                            SwitchRele1.setChecked(true);
                            break;
                        }
                        case 1:
                        {
                            SwitchRele2.setChecked(true);
                            break;
                        }
                        case 2:
                        {
                            SwitchRele3.setChecked(true);
                            break;
                        }
                        case 3:
                        {
                            SwitchRele4.setChecked(true);
                            break;
                        }
                        case 4:
                        {
                            Log.e("TCP", "prueba 5 : " + new String(message));
                            SwitchRele5.setChecked(true);
                            break;
                        }
                        case 5:
                        {
                            SwitchRele6.setChecked(true);
                            break;
                        }

                        case 6:
                        {
                            SwitchRele7.setChecked(true);
                            break;
                        }
                        case 7:
                        {
                            SwitchRele8.setChecked(true);
                            break;
                        }
                    }

                }
                else
                {
                    switch (i1)
                    {
                        case 0:
                        {
                            SwitchRele1.setChecked(false);
                            break;
                        }
                        case 1:
                        {
                            SwitchRele2.setChecked(false);
                            break;
                        }
                        case 2:
                        {
                            SwitchRele3.setChecked(false);
                            break;
                        }
                        case 3:
                        {
                            SwitchRele4.setChecked(false);
                            break;
                        }
                        case 4:
                        {
                            SwitchRele5.setChecked(false);
                            break;
                        }
                        case 5:
                        {
                            SwitchRele6.setChecked(false);
                            break;
                        }

                        case 6:
                        {
                            SwitchRele7.setChecked(false);
                            break;
                        }
                        case 7:
                        {
                            SwitchRele8.setChecked(false);
                            break;
                        }
                    }
                }
            }
            // Persists the relay bitmask text together with the other stored values.
            guardarestado();
        }
        else
        {
            Log.e("TCP", "S: ERROR RELES. MENSAJE RECIBIDO: " + messager);
        }
        // Lowered only after all switches are set; user toggles from here on send commands again.
        nodisparo=false;
        return res;
    }

    /**
     * Sends "SET_DAC=" plus the text box content; for example, "2048" sends "SET_DAC=2048". ValDAC
     * takes the new text before the reply is known, but EstPref is only written on success.
     */
    public boolean SetValorDAC()
    {
        String valor;
        boolean res=false;
        valor=ValorDAC.getText().toString();
        ValDAC=valor;
        message = ("SET_DAC="+valor).getBytes();
        messager="ERROR SET DAC";
        send_text();
        Log.e("TCP", "S:SET DAC. MENSAJE ENVIADO: " + new String(message));
        String prueba="KK";
        espera(1000);
        try
        {
            prueba=messager.substring(0, 2);
        }
        catch (Exception e)
        {
            Log.e("TCP", "ERROR DAC al analizar messager: " + new String(message));
        }
        res=prueba.intern() == "Ok".intern();
        if (res==true)
        {
            Toast.makeText(this, "VALOR DAC ESTABLECIDO EN :"+valor, Toast.LENGTH_SHORT).show();
            guardarestado();
        }
        else
        {
            Log.e("TCP", "S: ERROR ADC. MENSAJE RECIBIDO: " + messager);
            Toast.makeText(this, "ERROR AL ESTABLECER VALOR DAC :(", Toast.LENGTH_SHORT).show();
        }
        return res;
    }

    /**
     * Reconfigures the board's network in two round trips: first the TCP server port, then one
     * batch of AT command lines for either station or access-point mode. Only the batch step's
     * outcome is returned; the port step's result is logged only.
     */
    public static boolean SetConfiguracionAP(Context context,String puerto, int mododhcp_ap_sta, String dhcp, String ipmc, String gwmc, String msmc, String ssidmc, String passmc, String ssidap, String passap, String poscanal, String posseguridad) {
        boolean res = false;
        int puerto1 = 0;
        String comandosta, comandoap;
        String comandoflash;
        messager = "ERROR CONFIG NET";
        //Convertimos el puerto String a Entero
        puerto1 = convertStringToInt(puerto);

        // The "1500" characters only reserve four bytes, which are overwritten with the port as a
        // big-endian 32-bit value. For example, port 8080 = 0x00001F90 sends bytes 0x00, 0x00,
        // 0x1F, 0x90 after "SET_SERVER_PORT="; a non-numeric port sends four zero bytes.
        message = "SET_SERVER_PORT=1500".getBytes();
        message[16] = (byte) ((puerto1 >> 24) & 0xFF);
        message[17] = (byte) ((puerto1 >> 16) & 0xFF);
        message[18] = (byte) ((puerto1 >> 8) & 0xFF);
        message[19] = (byte) (puerto1 & 0xFF);
        Log.e("TCP", "S: MENSAJE ENVIADO SET PORT: " + new String(message));
        send_text();
        espera(1000);
        String prueba = "KK";
        try {
            prueba = messager.substring(0, 2);
        } catch (Exception e) {
            Log.e("TCP", "S: ERROR al analizar messager: " + new String(message));
        }
        // An "Ok" here only decides what is logged, because res is recomputed from the batch reply
        // below.
        res = prueba.intern() == "Ok".intern();
        if (res == true) {
            messager.replaceAll("(Ok)", "");
            Log.e("TCP", "S: MENSAJE RECIBIDO SET PORT: " + messager);
        } else {
            Log.e("TCP", "S: ERROR SET PORT. MENSAJE RECIBIDO: " + messager);
        }

        //-------------------------------- PARA STA O AP? -------------------------------------------------//

        if (mododhcp_ap_sta==0)
        {
            // MODALIDAD ESTACION: DHCP O IP FIJA Y CONEXION A LA RED
            comandosta= "AT_START>AT+CWMODE_DEF=1\r\n";
            // Only the exact text "S" selects DHCP. Any other value sends a static setup using
            // ipmc, gwmc and msmc, each wrapped in quotes.
            if (dhcp.intern()=="S".intern())
            {
                comandosta=comandosta+"AT+CWDHCP_DEF=1,1\r\n";
            }
            else
            {
                comandosta=comandosta+"AT+CWDHCP_DEF=1,0\r\n"+
                        "AT+CIPSTA_DEF=\""+ipmc+"\",\""+gwmc+"\",\""+msmc+"\"\r\n";
            }
            // Every line ends with CRLF and the batch starts with "AT_START>". The SSID and
            // password go in inside quotes, unescaped, so a quote in either changes the command.
            comandosta=comandosta+ "AT+CWJAP_DEF=\""+ssidmc+"\",\""+passmc+"\"\r\n";
            comandoflash=comandosta+ "AT+RST\r\n";
        }
        else
        {
            // MODALIDAD PUNTO DE ACCESO
            comandoap="AT_START>AT+CWMODE_DEF=2\r\n"+
                    "AT+CWDHCP_DEF=0,1\r\n"+
                    "AT+CWSAP_DEF=\""+ssidap+"\",\""+passap+"\","+poscanal+","+posseguridad+"\r\n";

            // Any mododhcp_ap_sta other than 0 takes this branch. The AP SSID, password, channel
            // and security values are inserted as given, and the batch ends with AT+RST like the
            // station batch.
            comandoflash = comandoap +
                    "AT+RST\r\n";
        }

        //convertimos a bytes
        message = comandoflash.getBytes();
        // el comando lleva las claves Wi-Fi, solo se registra su longitud
        Log.e("TCP", "S: COMANDO TOTAL ENVIADO: " + message.length + " bytes");
        // Placeholder again, so the port step's "Ok" is not taken as the batch's reply.
        messager = "ERROR CONFIG NET";
        // Goes through the same MyTask round trip as single commands, so the whole batch must be
        // answered by one reply line within the 1000 ms wait.
        send_text();
        espera(1000);
        try
        {
            prueba=messager.substring(0, 2);
        }
        catch (Exception e)
        {
            Log.e("TCP", "S: ERROR al analizar messager2");
            prueba="KK";
        }
        res=prueba.intern() == "Ok".intern();
        if (res==true)
        {
            messager.replaceAll("(Ok)", "");
            Log.e("TCP", "S: MENSAJE RECIBIDO DESPUES DEL COMANDO TOTAL: " + messager);
        }
        else
        {
            Log.e("TCP", "S: ERROR COMANDO TOTAL. MENSAJE RECIBIDO: " + messager);
        }
        return res;
    }

    public static int GetRTC(Context context)
    {
        // Returns the board clock's epoch seconds that follow "Ok" in the reply, or 0 when the read fails.
        int tiempo=0;
        // The reply is expected as "Ok" followed by decimal seconds.
        message = "GET_RTC\r\n".getBytes();
        messager="ERROR GET RTC";
        send_text();
        Log.e("TCP", "S:SET RTC. MENSAJE ENVIADO: " + new String(message));
        String prueba="KK";
        espera(1000);
        try
        {
            prueba=messager.substring(0, 2);
        }
        catch (Exception e)
        {
            Log.e("TCP", "ERROR GET RTC al analizar messager: " + new String(message));
        }
        int longitud=0;
        boolean res=prueba.intern() == "Ok".intern();
        if (res==true)
        {
            // The length is only logged, which helps spot replies carrying extra characters.
            longitud=messager.replaceAll("(Ok)", "").length();
            // A non-numeric or out-of-range remainder converts to 0, the same value returned on
            // failure.
            tiempo=convertStringToInt(messager.replaceAll("(Ok)", ""));
            Log.e("TCP", "S: MENSAJE RECIBIDO GET RTC: " + messager +" Longitud: "+Integer.toString(longitud));
        }
        else
        {
            Log.e("TCP", "S: ERROR GET RTC MENSAJE RECIBIDO: " + messager);
        }

        return tiempo;
    }

    /**
     * Sets the board clock to the given epoch seconds. The four bytes after "SET_RTC=" carry the
     * value big-endian; for example, 1000 = 0x000003E8 sends 0x00, 0x00, 0x03, 0xE8. Only the "Ok"
     * prefix of the reply is checked.
     */
    public static boolean SetRTC(Context context,Integer epoch)
    {
        boolean res=false;
        String prueba="KK";
        Log.e("TCP", "S:SET RTC. EPOCH: "+Integer.toString(epoch));
        // The "0000" characters only reserve the four byte positions written below.
        message = "SET_RTC=0000".getBytes();
        message[8]=(byte) ((epoch >> 24) & 0xFF);
        message[9]=(byte) ((epoch >> 16) & 0xFF);
        message[10]=(byte) ((epoch >> 8) & 0xFF);
        message[11]=(byte) (epoch & 0xFF);
        messager="ERROR SET RTC";
        send_text();
        Log.e("TCP", "S:SET RTC. MENSAJE ENVIADO: " + new String(message));
        espera(1000);
        try
        {
            prueba=messager.substring(0, 2);
        }
        catch (Exception e)
        {
            Log.e("TCP", "ERROR SET RTC al analizar messager: " + new String(message));
        }

        res=prueba.intern() == "Ok".intern();
        if (res==false)
        {
            Log.e("TCP", "S: ERROR RTC. MENSAJE RECIBIDO: " + messager);
        }
        Log.e("TCP", "S: SALIO: " + res);
        return res;
    }

    public static void send_text() // ENVIAR TEXTO POR TCP/IP
    {
        // Returns at once after queuing the round trip on the AsyncTask executor, so callers wait
        // with espera before reading messager. The new task captures the current message, which
        // must already hold this command.
        MyTask t = new MyTask();
        t.execute();
    }


    /**
     * Runs one socket round trip per command. It opens a new connection, writes the bytes that
     * message held when the task was made, reads one reply line and closes. Every command uses its
     * own connection; nothing stays open between commands.
     */
    static class MyTask extends AsyncTask<Void, Void, String>
    {
        /**
         * Captured at construction, on the caller's thread, so later changes to message do not
         * alter what this task sends; the comparison after readLine relies on this reference.
         */
        private final byte[] enviado = message;

        @Override
        protected String doInBackground(Void... params)
        {
            try
            {
                // Parsed for every command, so a changed port1 applies from the next send.
                int port = Integer.parseInt(port1);
                s = new Socket();
                // The 5000 ms connect timeout is longer than the callers' 1000 ms wait, so a slow
                // connection leaves the caller reading its placeholder.
                s.connect(new InetSocketAddress(dip1, port),5000);

                br=new BufferedReader(new InputStreamReader(s.getInputStream()));
                OutputStream outputStream = s.getOutputStream();

                outputStream.write(enviado, 0, enviado.length);// se envia el mensaje por el canal
                // The reply is read up to the first line break and left in the shared static
                // messager, unless a newer command has been sent since: a reply that comes after
                // its caller's wait is not taken as the next command's answer. Callers read that
                // field after their 1000 ms wait rather than using the task's return value. At end
                // of stream, readLine yields null, and the callers' substring check then falls back
                // to "KK".
                String respuesta = br.readLine();// se lee la respuesta por el canal TCP/IP
                if (enviado == message)
                {
                    messager = respuesta;
                }
                outputStream.close();
                br.close();
                s.close(); //Cerrar el canal
            }
            catch (UnknownHostException e)
            {
                Log.e("TCP", "S: ERROR1: '" + e.toString());
            }
            catch (IOException e)
            {
                Log.e("TCP", "S: ERROR2: '" + e.toString());
            }
            finally
            {
                // Also runs after the normal close above; closing an already closed Socket has no
                // effect.
                if (s != null)
                {
                    try
                    {
                        s.close();
                    }
                    catch (IOException e)
                    {
                        Log.e("TCP", "S: ERROR3: '" + e.toString());
                    }
                }
            }
            // The returned value goes to onPostExecute, which ignores it; callers read the static
            // messager instead.
            return messager;
        }

        /**
         * Intentionally empty, because results reach callers through messager after their fixed
         * wait rather than through this UI-thread callback.
         */
        @Override
        protected void onPostExecute(String result)
        {
        }
    }
}
