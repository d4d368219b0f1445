/*
 * Edits and sends the device's Wi-Fi setup for either client mode or SoftAP mode. At start,
 * cargarpreferencias loads the saved "NetPref" values into the already-bound fields. The radio
 * group, checkbox and spinner listeners then keep modo, dhcpsn, canal, poscanal and posseguridad
 * current. On the button press, guardarpreferencias copies the field text into the string fields
 * and saves everything. Those strings are then handed to MainActivity.SetConfiguracionAP, and the
 * outcome is reported with a toast and a sound.
 */
package com.example.iasaelectronica.wifi2ctrl;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

public class ConfigActivity extends AppCompatActivity {

    private LinearLayout LayoutCliente,LayoutSoftAP;
    private RadioButton ModoCliente,ModoSoftAP;
    private EditText PuertoServer,SSID,Password,SSIDAP,PasswordAP,IpModoCliente,GwModoCliente,MsModoCliente;
    private CheckBox Dhcp;
    private String dip1,port1,canal,seguridad,ssidmc,passmc,ipmc,gwmc,msmc,ssidap,passap;
    private RadioGroup radioGroup;
    private Button BtnConfig;
    /**
     * Labels for spinner positions 0..13, so the stored position is one less than the channel:
     * saved "10" selects index 10, which shows "11".
     */
    private String [] Canales={"1","2","3","4","5","6","7","8","9","10","11","12","13","14"};
    /**
     * Only the position in this array is kept (posseguridad) and sent, not the label; "WPA2 PSK"
     * travels as "3".
     */
    private String [] Seguridad={"Abierto","WEP","WPA PSK","WPA2 PSK","WPA WPA2 PSK"};
    MediaPlayer mp,mp2,ok,error;
    /**
     * Holds "S" when the DHCP box is checked and "N" otherwise; it is sent as that single letter.
     */
    private String dhcpsn="N";
    String poscanal="0";
    String posseguridad="0";
    /**
     * 0 means client mode and 1 means SoftAP. It is not read from preferences, so it is 0 each
     * time the screen opens until the radio group changes it.
     */
    int modo=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);

        Spinner spinnerCanal = (Spinner) findViewById(R.id.spinnercanal);
        Spinner spinnerSeguridad = (Spinner) findViewById(R.id.spinnerseguridad);

        LayoutCliente=(LinearLayout)findViewById(R.id.setcliente);
        LayoutSoftAP=(LinearLayout)findViewById(R.id.setsoftap);
        Dhcp=(CheckBox)findViewById(R.id.dhcp);
        PuertoServer=(EditText)findViewById(R.id.puertoserver);
        SSID=(EditText)findViewById(R.id.ssid);
        Password=(EditText)findViewById(R.id.password);
        SSIDAP=(EditText)findViewById(R.id.ssidap);
        PasswordAP=(EditText)findViewById(R.id.passwordap);
        IpModoCliente=(EditText)findViewById(R.id.ipmodocliente);
        GwModoCliente=(EditText)findViewById(R.id.gwmodocliente);
        MsModoCliente=(EditText)findViewById(R.id.msmodocliente);
        BtnConfig=(Button)findViewById(R.id.btnconfig);

        mp= MediaPlayer.create(this,R.raw.click4);
        mp2= MediaPlayer.create(this,R.raw.alarma2);
        ok= MediaPlayer.create(this,R.raw.correct1);
        error= MediaPlayer.create(this,R.raw.error1);

        // Must follow the findViewById calls because it writes into those views. It must also
        // precede the setSelection calls below, which read the poscanal and posseguridad it loads.
        cargarpreferencias();

        ArrayAdapter<String> AdapterCanal = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, Canales);
        ArrayAdapter<String> AdapterSeguridad = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, Seguridad);
        AdapterCanal.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        AdapterSeguridad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerCanal.setAdapter(AdapterCanal);
        spinnerSeguridad.setAdapter(AdapterSeguridad);

        // A stored value that isn't a number becomes 0 here, selecting the first entry.
        int posc=convertStringToInt(poscanal);
        int poss=convertStringToInt(posseguridad);
        spinnerCanal.setSelection(posc);
        spinnerSeguridad.setSelection(poss);

        radioGroup=(RadioGroup)findViewById(R.id.RadioGroupConfig);
        // Client settings are shown first to match the initial modo of 0.
        LayoutCliente.setVisibility(View.VISIBLE);
        LayoutSoftAP.setVisibility(View.GONE);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only the two known radio ids change anything; any other checkedId leaves modo
                // and both layouts as they are.
                if (checkedId == R.id.modocliente) {
                    LayoutCliente.setVisibility(View.VISIBLE);
                    LayoutSoftAP.setVisibility(View.GONE);
                    modo=0;
                    Toast.makeText(getApplicationContext(), "Modo CLIENTE", Toast.LENGTH_SHORT).show();
                } else if (checkedId == R.id.modosoftap){
                    LayoutCliente.setVisibility(View.GONE);
                    LayoutSoftAP.setVisibility(View.VISIBLE);
                    modo=1;
                    Toast.makeText(getApplicationContext(), "Modo SoftAP", Toast.LENGTH_SHORT).show();
                }
            }

        });

        ModoCliente =(RadioButton) findViewById(R.id.modocliente);
        ModoSoftAP =(RadioButton) findViewById(R.id.modosoftap);

        BtnConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs first so port1, ipmc, ssidap and the others hold the current field text.
                // Without it, the values loaded at start would be sent instead of the user's
                // edits.
                guardarpreferencias();
                mp.start();

                // Channel goes as its label (canal, e.g. "11") while security goes as its position
                // (posseguridad, e.g. "3"). A true result shows the saved toast; false shows the
                // error toast.
                if(MainActivity.SetConfiguracionAP(getApplicationContext(),port1,modo,dhcpsn,ipmc,gwmc,msmc,ssidmc,passmc,ssidap,passap,canal,posseguridad))
                {
                    Toast.makeText(getApplicationContext(), "CONFIGURACION GUARDADA :)", Toast.LENGTH_SHORT).show();
                    ok.start();
                }
                else
                {
                    Toast.makeText(getApplicationContext(), "ERROR EN CONFIGURACION :(", Toast.LENGTH_SHORT).show();
                    error.start();
                }
            }
        });

        Dhcp.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v) {
                // Keeps dhcpsn in step as soon as the box is clicked; guardarpreferencias
                // recomputes it from the box anyway.
                if (Dhcp.isChecked()==true)
                    dhcpsn="S";
                else
                    dhcpsn="N";
            }

        });

        spinnerCanal.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // canal is filled only here. Picking position 5 gives canal "6" and poscanal "5".
                canal = parent.getSelectedItem().toString();
                poscanal=String.valueOf(position);
                Toast.makeText(getApplicationContext(), ("CANAL: "+canal), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spinnerSeguridad.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // seguridad is the label and only appears in the toast; posseguridad is what gets
                // stored and sent.
                seguridad = parent.getSelectedItem().toString();
                posseguridad=String.valueOf(position);
                Toast.makeText(getApplicationContext(), ("SEGURIDAD: "+seguridad), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Frees the four players created in onCreate; they cannot be started after this.
        mp.release();
        mp2.release();
        ok.release();
        error.release();
        super.onDestroy();
    }

    /**
     * dip1 and ipmc both come from IpModoCliente, so "dir1" and "ipmc" are saved with the same
     * text. "dir1" and "port1" are the same keys ConfigNetActivity writes, so saving here replaces
     * its destination IP and port. "canal" and "seguridad" hold spinner positions, not labels.
     */
    public void guardarpreferencias()
    {
        SharedPreferences NetPref=getApplicationContext().getSharedPreferences("NetPref", Context.MODE_PRIVATE);
        dip1=IpModoCliente.getText().toString();
        port1=PuertoServer.getText().toString();
        ssidmc=SSID.getText().toString();
        passmc=Password.getText().toString();
        ipmc=IpModoCliente.getText().toString();
        gwmc=GwModoCliente.getText().toString();
        msmc=MsModoCliente.getText().toString();
        dhcpsn=Dhcp.isChecked() ? "S" : "N";
        ssidap=SSIDAP.getText().toString();
        passap=PasswordAP.getText().toString();

        SharedPreferences.Editor editor = NetPref.edit();
        editor.putString("dir1",dip1);
        editor.putString("port1",port1);
        editor.putString("ssidmc",ssidmc);
        editor.putString("passmc",passmc);
        editor.putString("ipmc",ipmc);
        editor.putString("gwmc",gwmc);
        editor.putString("msmc",msmc);
        editor.putString("dhcpsn",dhcpsn);
        editor.putString("canal",poscanal);
        editor.putString("seguridad",posseguridad);
        editor.putString("ssidap",ssidap);
        editor.putString("passap",passap);
        // commit writes synchronously, so the values are stored before SetConfiguracionAP is
        // called.
        editor.commit();
    }

    public void cargarpreferencias()
    {
        SharedPreferences NetPref;
        NetPref=getApplicationContext().getSharedPreferences("NetPref", Context.MODE_PRIVATE);
        // Each default is used only when its key has never been saved; the channel default "10"
        // selects channel 11.
        dip1=NetPref.getString("dir1","0.0.0.0");
        port1=NetPref.getString("port1","0000");
        ssidmc=NetPref.getString("ssidmc","");
        passmc=NetPref.getString("passmc","......");
        ipmc=NetPref.getString("ipmc","0.0.0.0");
        gwmc=NetPref.getString("gwmc","0.0.0.0");
        msmc=NetPref.getString("msmc","0.0.0.0");
        dhcpsn=NetPref.getString("dhcpsn","N");
        poscanal=NetPref.getString("canal","10");
        posseguridad=NetPref.getString("seguridad","0");
        ssidap=NetPref.getString("ssidap","");
        passap=NetPref.getString("passap","......");

        IpModoCliente.setText(dip1);
        PuertoServer.setText(port1);
        SSID.setText(ssidmc);
        Password.setText(passmc);
        // Overwrites the dir1 text set above, so the field ends up showing ipmc.
        IpModoCliente.setText(ipmc);
        GwModoCliente.setText(gwmc);
        MsModoCliente.setText(msmc);
        SSIDAP.setText(ssidap);
        PasswordAP.setText(passap);

        // Works as an equality check because intern() returns the same instance as the "S" literal
        // for equal text.
        if(dhcpsn.intern()=="S")
            Dhcp.setChecked(true);
        else
            Dhcp.setChecked(false);
    }

    /**
     * Returns 0 for text Integer.parseInt rejects, including null: "3" gives 3 and "abc" gives 0.
     */
    public int convertStringToInt(String str) {
        int nb = 0;
        try {
            nb = Integer.parseInt(str);
        } catch(NumberFormatException nfe) {}

        return nb;
    }
}
