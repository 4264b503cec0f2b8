/*
 * Stand-in for a TV, the device on the other side of the beacon manager. It plays the TV's part
 * on Robolectric's shadows: its BLE advertisement (as the scan result the phone's scanner hands
 * on), the audio code it sounds from its speaker (into the AudioRecord source), and its side of
 * the RFCOMM registration exchange (XML commands in, one XML Response a command out).
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.samsung.audiosync.soundnfc.SoundNFCWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBluetoothSocket;

public final class TvStandIn {
    /** The TV that a phone's RFCOMM link reaches. */
    static volatile TvStandIn reachable;

    public final String name;
    public final String btMac;
    public final String bleMac;
    public final String wifiMac = "8c:71:f8:00:10:20";
    public final String p2pMac = "8e:71:f8:00:10:20";
    /** What the TV answers the phone's registration start: ERR_SUCCESS, ERR_LISTFULL, ERR_REJECTED... */
    public volatile String registrationAnswer = "ERR_SUCCESS";
    /** The TV drops the link, unanswered, on this command (1 is the first); 0 never. */
    public volatile int dropLinkAfter;
    /** Every command the phone wrote, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    public TvStandIn(String name, String btMac, String bleMac) {
        this.name = name;
        this.btMac = btMac;
        this.bleMac = bleMac;
        reachable = this;
    }

    /**
     * The TV's advertisement as the phone's scanner reports it: manufacturer data under id 117,
     * version 0x42, service 4, type 1 (TV), the status, flags, BT and P2P MAC, channel, then the
     * one-byte IDs of the phones registered to this TV.
     */
    public ScanResult advertisement(int status, byte... registeredIds) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(0x42);
        data.write(0x04);
        data.write(1);
        data.write(status);
        data.write(0);
        data.write(macBytes(btMac), 0, 6);
        data.write(macBytes(p2pMac), 0, 6);
        data.write(6);
        data.write(registeredIds, 0, registeredIds.length);
        byte[] manufacturer = data.toByteArray();
        byte[] nameBytes = name.getBytes();
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[] {2, 1, 6}, 0, 3);
        record.write(manufacturer.length + 3);
        record.write(0xFF);
        record.write(0x75);
        record.write(0x00);
        record.write(manufacturer, 0, manufacturer.length);
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.write(nameBytes, 0, nameBytes.length);
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bleMac),
                ScanRecord.parseFromBytes(record.toByteArray()), -50, System.nanoTime());
    }

    private static byte[] macBytes(String mac) {
        byte[] out = new byte[6];
        String[] parts = mac.split(":");
        for (int i = 0; i < 6; i++) {
            out[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return out;
    }

    /** The TV accepts an RFCOMM link from the phone and serves it on its own thread. */
    BluetoothSocket accept() {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket shadow = Shadows.shadowOf(socket);
        final InputStream fromPhone = shadow.getOutputStreamSink();
        final OutputStream toPhone = shadow.getInputStreamFeeder();
        Thread thread = new Thread(() -> serveRegistration(fromPhone, toPhone), "TvStandIn");
        thread.setDaemon(true);
        thread.start();
        return socket;
    }

    private static final Pattern COMMAND = Pattern.compile("<(\\w+)[^>]*?commandToken=\"(\\d+)\"");

    private void serveRegistration(InputStream fromPhone, OutputStream toPhone) {
        byte[] buffer = new byte[2048];
        try {
            int n;
            while ((n = fromPhone.read(buffer)) > 0) {
                String command = new String(buffer, 0, n);
                received.add(command);
                if (received.size() == dropLinkAfter) {
                    break;
                }
                Matcher m = COMMAND.matcher(command);
                if (!m.find()) {
                    continue;
                }
                String cmd = m.group(1);
                String reply;
                if (cmd.equals("RegistrationStartUp")) {
                    reply = "errCode=\"" + registrationAnswer + "\" DeviceName=\"" + name + "\" BTMAC=\"" + btMac
                            + "\" BLEMAC=\"" + bleMac + "\"";
                } else if (cmd.equals("ServiceList")) {
                    reply = "errCode=\"ERR_SUCCESS\" AllowedServiceList=\"TV2MOBILE,MOBILE2TV\"";
                } else if (cmd.equals("DeviceInfo")) {
                    reply = "errCode=\"ERR_SUCCESS\" WIFIMAC=\"" + wifiMac + "\" P2PMAC=\"" + p2pMac + "\"";
                } else {
                    reply = "errCode=\"ERR_SUCCESS\"";
                }
                toPhone.write(("<Response " + reply + " commandToken=\"" + m.group(2) + "\"/>").getBytes());
                toPhone.flush();
                if (cmd.equals("RegistrationEnd") || cmd.equals("RegistrationAbort")) {
                    break;
                }
            }
            toPhone.close();
        } catch (IOException e) {
            // The phone closed the link.
        }
    }

    /** Sounds code (32 bits) over and over, half a second apart, as the phone's microphone hears it. */
    public static void playAudioCode(long code) {
        short[] bits = new short[SoundNFCWrapper.getNBitsMessage()];
        for (int i = 0; i < bits.length; i++) {
            bits[i] = (short) ((code >>> (bits.length - 1 - i)) & 1);
        }
        final short[] sound = SoundNFCWrapper.encodeToBuffer(bits);
        final int period = sound.length + 22050;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int played;

            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, played = (played + 1) % period) {
                    audioData[offset + i] = played < sound.length ? sound[played] : 0;
                }
                return size;
            }
        });
    }

    /** The microphone delivers no samples at all. */
    public static void muteMicrophone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean blocking) {
                return 0;
            }
        });
    }
}
