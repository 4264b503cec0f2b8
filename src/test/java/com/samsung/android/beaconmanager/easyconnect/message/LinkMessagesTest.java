/*
 * Checks four edge cases of the easy-connect link messages: an EkeChannel that has been closed, a
 * hello that cannot be sent, a TvInfoRequest with no type, and the BinaryMessage hex dump together
 * with RfCommManager.sendBytes. Each channel() call builds a new EkeChannel whose error callback
 * appends to the shared errors list, and the tests read that list to see what was reported.
 */
package com.samsung.android.beaconmanager.easyconnect.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.samsung.android.beaconmanager.easyconnect.connection.RfCommManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class LinkMessagesTest {
    /**
     * Copy-on-write, so the test thread can read the list while callbacks add to it. JUnit makes a
     * new instance for each test, so each test starts with the list empty.
     */
    final List<String> errors = new CopyOnWriteArrayList<String>();

    EkeChannel channel() {
        // A new MessageManager for every channel; onReady is ignored and only the error strings
        // are kept.
        return new EkeChannel("1234", new MessageManager(), new EkeCallback() {
            @Override
            public void onReady() {
            }

            @Override
            public void onError(String s) {
                errors.add(s);
            }
        });
    }

    @Test
    public void aClosedChannelDropsTheTvsHelloAndRecords() {
        EkeChannel channel = channel();
        channel.close();
        channel.onDataReceived(new BinaryMessage(MessageType.EKE_CLIENT_HELLO_0X13, new byte[] {1, 2, 3}));
        channel.onDataReceived(new BinaryMessage(MessageType.EKE_SEVER_SEND_0X1B, new byte[] {1, 2, 3}));
        // Neither message that arrives after close leads to an error.
        assertTrue(errors.isEmpty());
    }

    @Test
    public void aHelloThatCanNotBeSentReportsAnError() throws Exception {
        channel().sendSetupAndHello();
        // The hello cannot be sent here, and the error reported is the name of the server-hello
        // message type; the test waits because the report can come later.
        assertTrue(Host.waitFor(() -> errors.contains(MessageType.EKE_SERVER_HELLO_0X12.name())));
    }

    @Test
    public void aMessageWithoutItsTypeStillReadsItsCommand() throws Exception {
        assertEquals("tvinfo", new TvInfoRequest(new JSONObject("{\"cmd\":\"tvinfo\"}")).getCmd());
    }

    @Test
    public void aFullLastDumpLineKeepsItsTextAndNoBytesAreNotSent() {
        // Sixteen bytes at a width of 16 fill the last line exactly, and the dump must still end
        // with the text column. sendBytes(null) reports false because there is nothing to send.
        assertTrue(BinaryMessage.hexDump("0123456789abcdef".getBytes(), 16).endsWith(" 0123456789abcdef"));
        assertFalse(new RfCommManager().sendBytes(null));
    }
}
