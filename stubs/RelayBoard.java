// Stand-in for the Wi-Fi relay board (a device, not rebuilt here): a plain TCP server on 127.0.0.1
// that answers the app's commands as the board does, so the app can be run and tested without one.
// Start: java stubs/RelayBoard.java PORT [INPUTS [ADC1 ADC2 ADC3]]
//   INPUTS is the decimal bit mask of the eight inputs; ADCn are the readings of the three ADC
//   channels. They stand for the wires of a real board.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RelayBoard {

    private static final Pattern SET_RELE = Pattern.compile("SET_RELE(\\d)=(\\d)\r\n");

    private final ServerSocket server;
    public final int inputs;
    public final int[] adc;
    public volatile int relays;
    public volatile int dac;
    public volatile int serverPort;
    public volatile String atBatch;
    /** The board clock runs on from this offset to the machine's clock, in seconds. */
    private volatile long clockOffset;

    public RelayBoard(int port, int inputs, int... adc) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.inputs = inputs;
        this.adc = adc;
    }

    public int port() {
        return server.getLocalPort();
    }

    public long clock() {
        return System.currentTimeMillis() / 1000 + clockOffset;
    }

    public RelayBoard start() {
        Thread t = new Thread(this::serve, "relay-board");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                String reply = answer(readCommand(s));
                s.getOutputStream().write((reply + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            } catch (IOException e) {
                // closed by stop(), or the client went away: wait for the next one
            }
        }
    }

    /**
     * One command per connection: what the client writes until the command is whole, so that it is
     * answered at once, or, for SET_DAC, which has no end mark, until the client pauses or closes.
     */
    private static String readCommand(Socket s) throws IOException {
        s.setSoTimeout(150);
        InputStream in = s.getInputStream();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        try {
            for (int n; !whole(got.toString(StandardCharsets.ISO_8859_1)) && (n = in.read(buf)) > 0; ) {
                got.write(buf, 0, n);
            }
        } catch (SocketTimeoutException e) {
            // the client wrote its command and now waits for the reply
        }
        return got.toString(StandardCharsets.ISO_8859_1);
    }

    private static boolean whole(String cmd) {
        if (cmd.startsWith("AT_START>")) {
            return cmd.endsWith("AT+RST\r\n");
        }
        if (cmd.startsWith("SET_SERVER_PORT=")) {
            return cmd.length() >= 20;
        }
        if (cmd.startsWith("SET_RTC=")) {
            return cmd.length() >= 12;
        }
        return cmd.endsWith("\r\n");
    }

    /** The four bytes after the prefix, big-endian, as the app sends ports and epochs. */
    private static int binaryValue(String cmd, int at) {
        int v = 0;
        for (int i = at; i < at + 4; i++) {
            v = (v << 8) | (cmd.charAt(i) & 0xFF);
        }
        return v;
    }

    synchronized String answer(String cmd) {
        if (cmd.startsWith("AT_START>")) {
            atBatch = cmd.substring("AT_START>".length());
            // the batch carries Wi-Fi keys, so only its length is printed, as the app logs it
            System.out.println("AT_START> batch of " + atBatch.length() + " bytes");
            return "Ok";
        }
        if (cmd.startsWith("SET_SERVER_PORT=") && cmd.length() == 20) {
            serverPort = binaryValue(cmd, 16);
            System.out.println("SET_SERVER_PORT=" + serverPort);
            return "Ok";
        }
        if (cmd.startsWith("SET_RTC=") && cmd.length() == 12) {
            int epoch = binaryValue(cmd, 8);
            clockOffset = epoch - System.currentTimeMillis() / 1000;
            System.out.println("SET_RTC=" + epoch);
            return "Ok";
        }
        System.out.println(cmd.replace("\r\n", ""));
        switch (cmd) {
            case "GET_RELES\r\n":
                return "Ok" + relays;
            case "GET_PORTS\r\n":
                return "Ok" + inputs;
            case "GET_RTC\r\n":
                return "Ok" + clock();
            case "GET_ADC\r\n":
                StringBuilder readings = new StringBuilder("Ok");
                for (int reading : adc) {
                    readings.append(String.format("%04d", reading));
                }
                return readings.toString();
        }
        Matcher rele = SET_RELE.matcher(cmd);
        if (rele.matches()) {
            int n = Integer.parseInt(rele.group(1));
            String v = rele.group(2);
            if (n < 1 || n > 8 || !(v.equals("0") || v.equals("1"))) {
                return "ERROR";
            }
            relays = v.equals("1") ? relays | (1 << (n - 1)) : relays & ~(1 << (n - 1));
            return "Ok";
        }
        if (cmd.matches("SET_DAC=\\d{1,4}")) {
            int value = Integer.parseInt(cmd.substring(8));
            if (value <= 4095) {
                dac = value;
                return "Ok";
            }
        }
        return "ERROR";
    }

    public static void main(String[] args) throws IOException {
        int[] adc = new int[Math.max(0, args.length - 2)];
        for (int i = 0; i < adc.length; i++) {
            adc[i] = Integer.parseInt(args[i + 2]);
        }
        RelayBoard board = new RelayBoard(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0, adc);
        System.out.println("relay board stand-in on 127.0.0.1:" + board.port());
        board.serve();
    }
}
