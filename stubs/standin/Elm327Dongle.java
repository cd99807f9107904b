/*
 * Stand-in for the OBD-II dongle, an ELM327 on a car (a device, not rebuilt). Used by the start
 * and the tests only, never by the app's own code. It answers, in the ELM327's reply format with
 * echo off, the mode 01 requests that the app sends: engine RPM (010C), speed (010D), MAF (0110)
 * and engine load (0104), from the values that its user sets and changes while it runs.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Elm327Dongle {

    private volatile int rpm;
    private volatile int speed;
    private volatile double maf;
    private volatile double load;

    /**
     * @param rpm engine speed, rpm
     * @param speed vehicle speed, km/h
     * @param maf mass air flow, g/s
     * @param load calculated engine load, %
     */
    public void setValues(int rpm, int speed, double maf, double load) {
        this.rpm = rpm;
        this.speed = speed;
        this.maf = maf;
        this.load = load;
    }

    /**
     * Answers each request read from requests on replies, on a thread of its own, until either
     * stream fails.
     */
    public void attach(final InputStream requests, final OutputStream replies) {
        Thread thread = new Thread("ELM327") {
            @Override
            public void run() {
                try {
                    StringBuilder request = new StringBuilder();
                    int c;
                    while ((c = requests.read()) != -1) {
                        if (c != '\r') {
                            request.append((char) c);
                            continue;
                        }
                        replies.write((answer(request.toString()) + "\r\r>").getBytes("US-ASCII"));
                        replies.flush();
                        request.setLength(0);
                    }
                } catch (IOException e) {
                    // the link is closed
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    String answer(String request) {
        String pid = request.replace(" ", "").toUpperCase();
        if (pid.startsWith("AT"))
            return "OK";
        if (pid.equals("010C"))
            return reply("0C", rpm * 4, 2);
        if (pid.equals("010D"))
            return reply("0D", speed, 1);
        if (pid.equals("0110"))
            return reply("10", (int) Math.round(maf * 100), 2);
        if (pid.equals("0104"))
            return reply("04", (int) Math.round(load * 255 / 100), 1);
        return "NO DATA";
    }

    private static String reply(String pid, int value, int bytes) {
        StringBuilder reply = new StringBuilder("41 ").append(pid);
        for (int i = bytes - 1; i >= 0; i--)
            reply.append(String.format(" %02X", (value >> (8 * i)) & 0xFF));
        return reply.toString();
    }
}
