/*
 * Stand-in for a TV, the device on the other side of the beacon manager. It plays the TV's part
 * on Robolectric's shadows: its BLE advertisement (as the scan result the phone's scanner hands
 * on), the audio code it sounds from its speaker (into the AudioRecord source), its side of
 * the RFCOMM registration exchange (XML commands in, one XML Response a command out), and its side
 * of easy connect on the serial-port link: the PIN-keyed key exchange of the native stand-in
 * (stubs/native/sakep-client.c), then tvinfo and mobileinfo answered in protected records.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.samsung.audiosync.soundnfc.SoundNFCWrapper;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBluetoothSocket;

public final class TvStandIn {
    /** The TVs in range, by BT address in capitals: a phone's RFCOMM link reaches the one it dials. */
    static final Map<String, TvStandIn> inRange = new ConcurrentHashMap<String, TvStandIn>();

    public final String name;
    public final String btMac;
    public final String bleMac;
    /** The TV's Wi-Fi and P2P MACs and its DUID, each its own, made from its BT address. */
    public final String wifiMac;
    public final String p2pMac;
    /** What the TV answers the phone's registration start: ERR_SUCCESS, ERR_LISTFULL, ERR_REJECTED... */
    public volatile String registrationAnswer = "ERR_SUCCESS";
    /** The TV drops the link, unanswered, on this command (1 is the first); 0 never. */
    public volatile int dropLinkAfter;
    /** The PIN the TV shows (and sounds) for easy connect. */
    public volatile String pin = "1234";
    public final String duid;
    /** Every easy-connect message the phone sent, in clear. */
    public final List<JSONObject> messages = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** Every command the phone wrote, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    public TvStandIn(String name, String btMac, String bleMac) {
        this.name = name;
        this.btMac = btMac;
        this.bleMac = bleMac;
        this.wifiMac = ownMac(0x04);
        this.p2pMac = ownMac(0x06);
        this.duid = "uuid:0f1e2d3c-4b5a-6978-8796-" + btMac.replace(":", "").toLowerCase(Locale.ROOT);
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(btMac)).setName(name);
        inRange.put(btMac.toUpperCase(Locale.ROOT), this);
    }

    /** The BT address with bits of its first byte flipped: one address a kind, no two TVs alike. */
    private String ownMac(int kind) {
        return String.format("%02x", Integer.parseInt(btMac.substring(0, 2), 16) ^ kind) + btMac.substring(2).toLowerCase(Locale.ROOT);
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

    static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** The TV accepts an RFCOMM link from the phone and serves it on its own thread. */
    BluetoothSocket accept(final UUID service) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket shadow = Shadows.shadowOf(socket);
        final InputStream fromPhone = shadow.getOutputStreamSink();
        final OutputStream toPhone = shadow.getInputStreamFeeder();
        Thread thread = new Thread(() -> {
            if (SERIAL_PORT.equals(service)) {
                serveEasyConnect(fromPhone, toPhone);
            } else {
                serveRegistration(fromPhone, toPhone);
            }
        }, "TvStandIn");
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

    private byte[] ns;
    private byte[] nc = new byte[16];
    private byte[] key;
    private int sendSeq;

    private static byte[] hmac(byte[] key, byte[]... parts) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        for (byte[] part : parts) {
            mac.update(part);
        }
        return mac.doFinal();
    }

    private byte[] pinMac(String label) throws Exception {
        return Arrays.copyOf(hmac(pin.getBytes(), label.getBytes(), ns, nc), 16);
    }

    private byte[] stream(int seq, byte[] data, int from, int len) throws Exception {
        byte[] out = new byte[len];
        byte[] seqBytes = {(byte) (seq >> 24), (byte) (seq >> 16), (byte) (seq >> 8), (byte) seq};
        byte[] block = null;
        for (int i = 0; i < len; i++) {
            if (i % 32 == 0) {
                block = hmac(key, "S".getBytes(), seqBytes, new byte[] {0, 0, (byte) ((i / 32) >> 8), (byte) (i / 32)});
            }
            out[i] = (byte) (data[from + i] ^ block[i % 32]);
        }
        return out;
    }

    private static void send(OutputStream toPhone, int type, byte[] payload) throws IOException {
        byte[] frame = new byte[payload.length + 3];
        frame[0] = (byte) type;
        frame[1] = (byte) payload.length;
        frame[2] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, frame, 3, payload.length);
        toPhone.write(frame);
        toPhone.flush();
    }

    private void sendRecord(OutputStream toPhone, JSONObject json) throws Exception {
        byte[] text = json.toString().getBytes();
        int seq = ++sendSeq;
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[] {(byte) (seq >> 24), (byte) (seq >> 16), (byte) (seq >> 8), (byte) seq}, 0, 4);
        byte[] cipher = stream(seq, text, 0, text.length);
        record.write(cipher, 0, cipher.length);
        byte[] head = record.toByteArray();
        record.write(Arrays.copyOf(hmac(key, "T".getBytes(), head), 16), 0, 16);
        send(toPhone, 0x1B, record.toByteArray());
    }

    private JSONObject openRecord(byte[] record) throws Exception {
        int seq = (record[0] & 0xff) << 24 | (record[1] & 0xff) << 16 | (record[2] & 0xff) << 8 | (record[3] & 0xff);
        return new JSONObject(new String(stream(seq, record, 4, record.length - 20)));
    }

    private void serveEasyConnect(InputStream fromPhone, OutputStream toPhone) {
        DataInputStream in = new DataInputStream(fromPhone);
        try {
            while (true) {
                int type = in.readUnsignedByte();
                byte[] payload = new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8];
                in.readFully(payload);
                if (type == 0x12) {
                    ns = payload;
                    new SecureRandom().nextBytes(nc);
                    ByteArrayOutputStream hello = new ByteArrayOutputStream();
                    hello.write(nc, 0, 16);
                    hello.write(pinMac("CH"), 0, 16);
                    send(toPhone, 0x13, hello.toByteArray());
                } else if (type == 0x14) {
                    key = hmac(pin.getBytes(), "K".getBytes(), ns, nc);
                    send(toPhone, 0x15, pinMac("CA"));
                } else if (type == 0x1C) {
                    JSONObject request = openRecord(payload);
                    messages.add(request);
                    JSONObject reply = new JSONObject().put("type", "rsp").put("cmd", request.getString("cmd"))
                            .put("cid", request.getString("cid")).put("result", "OK");
                    if ("tvinfo".equals(request.getString("cmd"))) {
                        reply.put("DUID", duid).put("model", name).put("display_type", "UHD").put("display_size", "55");
                    } else {
                        reply.put("data_types", request.getInt("data_types"))
                                .put("wificon", new JSONObject().put("type", "rsp").put("cmd", "wificon").put("result", "OK")
                                        .put("M_WIFI", wifiMac).put("M_P2P", p2pMac).put("IP_WIFI", "192.0.2.20"))
                                .put("saccount", new JSONObject().put("type", "rsp").put("cmd", "saccount").put("result", "OK"));
                    }
                    sendRecord(toPhone, reply);
                }
            }
        } catch (Exception e) {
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
