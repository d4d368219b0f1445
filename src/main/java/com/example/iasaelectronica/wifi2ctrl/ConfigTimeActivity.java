/*
 * Shows the phone's current date and time in four fields and refreshes them every second. A
 * Timer's background task posts that refresh through a Handler so the views are updated on the UI
 * thread. One button sends the phone's time, shifted back three hours, to MainActivity.SetRTC. The
 * other calls MainActivity.GetRTC. Each shows a toast only when its call fails. The timer is
 * started at the end of onCreate and cancelled in onDestroy.
 */
package com.example.iasaelectronica.wifi2ctrl;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ConfigTimeActivity extends AppCompatActivity
{
    TimePicker timePicker;
    private EditText Horas,Minutos,Segundos;
    private EditText Fecha;
    private Integer ano,mes,dia;
    Button GrabarRTC,LeerRTC;
    MediaPlayer mp,mp2,ok,error;

    private Timer mTimer1;
    private TimerTask mTt1;
    /**
     * Created along with the activity on the main thread, so runnables posted to it run where
     * views may be changed.
     */
    private Handler mTimerHandler = new Handler();

    /**
     * Timer tasks run on the Timer's own thread, which is why the field updates are posted through
     * mTimerHandler rather than made directly. The first run comes after 1 ms and then every 1000
     * ms.
     */
    private void startTimer(){
        mTimer1 = new Timer();
        mTt1 = new TimerTask() {
            public void run() {
                mTimerHandler.post(new Runnable() {
                    public void run() {
                        setFechaActual();
                        setHoraActual();
                    }
                });
            }
        };
        mTimer1.schedule(mTt1, 1, 1000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_time);

        GrabarRTC=(Button)findViewById(R.id.grabarrtc);
        LeerRTC =(Button)findViewById(R.id.leerrtc);

        Fecha = (EditText)findViewById(R.id.fecha);
        Horas = (EditText)findViewById(R.id.horas);
        Minutos = (EditText)findViewById(R.id.minutos);
        Segundos = (EditText)findViewById(R.id.segundos);

        mp= MediaPlayer.create(this,R.raw.click4);
        mp2= MediaPlayer.create(this,R.raw.alarma2);
        ok= MediaPlayer.create(this,R.raw.correct1);
        error= MediaPlayer.create(this,R.raw.error1);

        timePicker = (TimePicker) findViewById(R.id.reloj);

        // Fills the fields at once instead of waiting for the first timer tick.
        setFechaActual();
        setHoraActual();
        
        GrabarRTC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mp.start();
                setFechaActual();

                Integer unixtime;
                // Seconds since the epoch minus 10800 (3 × 3600). A clock reading of
                // 1,000,000,000,000 ms gives 1,000,000,000 s, so 999,989,200 is sent.
                unixtime=(int) (System.currentTimeMillis() / 1000L)-10800; //CORREGIR 3 HORAS ATRAS

                if(MainActivity.SetRTC(getApplicationContext(),unixtime)==false)
                {
                    Toast.makeText(getApplicationContext(),"ERROR AL GRABAR RTC :(",Toast.LENGTH_SHORT).show();
                }
            }

        });

        LeerRTC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mp.start();
                setHoraActual();

                // Any result above zero counts as success; the value read is not shown here.
                if(MainActivity.GetRTC(getApplicationContext())<=0)
                {
                    Toast.makeText(getApplicationContext(),"ERROR AL LEER RTC :(",Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Cancelled in onDestroy, so no updates are posted after the screen is closed.
        startTimer();
    }

    @Override
    protected void onDestroy() {
        // Releases the four players after stopping the timer.
        mTimer1.cancel();
        mp.release();
        mp2.release();
        ok.release();
        error.release();
        super.onDestroy();
    }

    /**
     * Calendar months start at 0, so mes is 2 in March while the formatted text shows "03"; a date
     * of 5 March renders as "05/03/" followed by the year.
     */
    public void setFechaActual(){
        Calendar c = Calendar.getInstance();

        ano = c.get(Calendar.YEAR);
        mes = c.get(Calendar.MONTH);
        dia = c.get(Calendar.DAY_OF_MONTH);
        String fecha = new SimpleDateFormat("dd/MM/yyyy").format(c.getTime());
        Fecha.setText(fecha);
    }

    /**
     * Fills the hour, minute and second fields from the phone clock.
     */
    public void setHoraActual(){
        // Date's getters use the phone's time zone. Values are not zero-padded, so 9:05:03 fills
        // the fields with "9", "5" and "3".
        Date now = new Date();
        int hora = now.getHours();
        int min = now.getMinutes();
        int segundos=now.getSeconds();

        Horas.setText(Integer.toString(hora));
        Minutos.setText(Integer.toString(min));
        Segundos.setText(Integer.toString(segundos));
    }
}
