/*
 * Runs the phone side of a Bluetooth serial registration exchange with a TV. Each step turns a
 * command name into one XML element whose attributes come from a per-command field list filled
 * with local radio details, writes it through a BluetoothSppHelper, and parses the TV's XML reply.
 * A reply is accepted only if its errCode is ERR_SUCCESS and its commandToken equals the counter
 * advanced while building the request; accepted replies merge the TV's addresses and allowed
 * services into the stored Tv. Handler messages drive progress: toMessageCode maps the current
 * state to the next message, and failures post MSG_REGISTRATION_ABORT or MSG_ERROR. Callers begin
 * with exchangeRegisterInfo and end with terminate.
 */
package com.samsung.android.beaconmanager.tvmanager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.samsung.android.beaconmanager.tvmanager.bluetooth.BluetoothSppHelper;
import com.samsung.android.beaconmanager.tvmanager.bluetooth.SppListener;
import com.samsung.android.beaconmanager.util.BeaconLog;
import com.samsung.android.beaconmanager.util.BeaconUtil;
import com.samsung.android.beaconmanager.util.FeatureUtil;
import com.samsung.android.beaconmanager.util.NetUtil;
import com.samsung.android.library.beaconmanager.Tv;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class TvRegisterAction {

    /**
     * Attribute names shared by outgoing requests and the TV's Response element; parseResponse
     * reads them from replies, and buildPayload resolves them to local values when they appear in
     * a command's field list.
     */
    private static final String ATTR_AP_SSID = "APSSID";

    private static final String ATTR_AP_MAC = "APMAC";

    private static final String ATTR_P2P_MAC = "P2PMAC";

    private static final String ATTR_ETH_MAC = "ETHMAC";

    private static final String ATTR_WIFI_MAC = "WIFIMAC";

    private static final String ATTR_BLE_MAC = "BLEMAC";

    private static final String ATTR_BT_MAC = "BTMAC";

    private static final String ATTR_ALLOWED_SERVICE_LIST = "AllowedServiceList";

    private static final String ATTR_REQUESTED_SERVICE_LIST = "RequestedServiceList";

    /**
     * Carries the TV's result; checkAndUpdateData compares it with the RESP_ERR_ values below.
     */
    private static final String ATTR_ERR_CODE = "errCode";

    private static final String ATTR_DEVICE_NAME = "DeviceName";

    private static final String ATTR_COMMAND_TOKEN = "commandToken";

    /**
     * Tag of the reply element; parseResponse uses only the first such element it finds.
     */
    private static final String ELEMENT_RESPONSE = "Response";

    private static final String LOG_TAG = "TvRegisterAction";

    private static final boolean DEBUG = false;

    private static final int MSG_NONE = 0x00;

    /**
     * Handler message codes that also serve as state values, since toMessageCode and
     * getCommandName switch on this.state with the same numbers. getCommandName turns the plain
     * step codes into command names, while the _DONE codes have no command of their own.
     */
    static final int MSG_START = 0x01;

    static final int MSG_ERROR = 0x02;

    static final int MSG_REGISTRATION_START_UP = 0x03;

    static final int MSG_REGISTRATION_START_UP_DONE = 0x04;

    static final int MSG_REGISTRATION_ABORT = 0x05;

    static final int MSG_REGISTRATION_ABORT_DONE = 0x06;

    static final int MSG_REGISTRATION_END = 0x07;

    static final int MSG_REGISTRATION_END_DONE = 0x08;

    static final int MSG_SERVICE_LIST = 0x09;

    static final int MSG_SERVICE_LIST_DONE = 0x0A;

    static final int MSG_DEVICE_INFO = 0x0B;

    /**
     * Each name is both the XML root element of a request and the key into FIELD_TEMPLATES for its
     * attribute list.
     */
    private static final String CMD_REGISTRATION_START_UP = "RegistrationStartUp";

    private static final String CMD_REGISTRATION_ABORT = "RegistrationAbort";

    private static final String CMD_REGISTRATION_END = "RegistrationEnd";

    private static final String CMD_SERVICE_LIST = "ServiceList";

    private static final String CMD_DEVICE_INFO = "DeviceInfo";

    /**
     * Error codes the TV may return in errCode; checkAndUpdateData maps them to RESULT_ values,
     * with ERR_REJECTED and ERR_REJECTEDBYUSER both becoming RESULT_REJECTED.
     */
    private static final String RESP_ERR_LIST_FULL = "ERR_LISTFULL";

    private static final String RESP_ERR_DENIED = "ERR_DENIED";

    private static final String RESP_ERR_REJECTED = "ERR_REJECTED";

    private static final String RESP_ERR_REJECTED_BY_USER = "ERR_REJECTEDBYUSER";

    private static final String RESP_ERR_ERROR = "ERR_ERROR";

    private static final String RESP_ERR_SUCCESS = "ERR_SUCCESS";

    /**
     * Sent as given as the RequestedServiceList value.
     */
    private static final String SUPPORTED_SERVICES = "TV2MOBILE,MOBILE2TV,MORNINGBRIEF,BTWAKEUP,WOWLAN";

    /**
     * Service names searched for in the TV's AllowedServiceList; each maps to one flag bit for
     * Tv.addSupportedService: TV2MOBILE 1, MOBILE2TV 2, MORNINGBRIEF 4, BTWAKEUP 8, WOWLAN 16,
     * YOUTUBE 32, DLNADMR 64.
     */
    private static final String SERVICE_YOUTUBE = "YOUTUBE";

    private static final String SERVICE_WOWLAN = "WOWLAN";

    private static final String SERVICE_BTWAKEUP = "BTWAKEUP";

    private static final String SERVICE_MORNINGBRIEF = "MORNINGBRIEF";

    private static final String SERVICE_DLNADMR = "DLNADMR";

    private static final String SERVICE_MOBILE2TV = "MOBILE2TV";

    private static final String SERVICE_TV2MOBILE = "TV2MOBILE";

    /**
     * Static, so every instance shares one Context: each constructor overwrites it and terminate
     * on any instance sets it to null, after which payload building and receiver registration here
     * would fail on it.
     */
    static Context context = null;

    /**
     * Service UUID that connectDevice asks the TV's Bluetooth device to connect to.
     */
    static final UUID SERVICE_UUID = UUID
            .fromString("e23b00bc-217c-453b-9c08-fc44577136fe");

    /**
     * 130000 ms, that is 130 seconds.
     */
    static final int REGISTER_TIMEOUT_MS = 130000;

    private static final String DEVICE_TYPE_TABLET = "Tablet";

    private static final String DEVICE_TYPE_MOBILE = "Mobile";

    private static final String ATTR_DEVICE_TYPE = "DEVICETYPE";

    public static final int STATE_IDLE = 0;

    public static final int STATE_CONNECTED = 4;

    public static final int STATE_REGISTERING = 12;

    /**
     * Result values sent to the callback through resultCode; checkAndUpdateData chooses among them
     * from the TV's errCode.
     */
    public static final int RESULT_DENIED = 3;

    public static final int RESULT_REJECTED = 2;

    public static final int RESULT_ERROR = 1;

    public static final int RESULT_SUCCESS = 0;

    public static final int RESULT_LIST_FULL = 4;

    public static final int EVENT_COMMAND_TIMEOUT = 10;

    public static final int RESULT_CONNECT_FAIL_CODE = 14;

    /**
     * The one message terminate removes from the handler queue.
     */
    static final int MSG_TIMEOUT = 15;

    /**
     * Passed by connectDevice as the component id when the link cannot be opened.
     */
    private static final int RESULT_CONNECT_FAILED = 14;

    /**
     * toMessageCode maps this state to MSG_ERROR, like the other finished states.
     */
    private static final int STATE_ABORTED = 0x0D;

    static final int STATE_REGISTRATION_END = 0x0C;

    /**
     * Maps each command name to the ordered attribute names its request carries; buildPayload
     * walks one list in order and fills a LinkedHashMap that keeps that order for buildXml. Static
     * and mutable, so all instances share it.
     */
    static LinkedHashMap<String, ArrayList<String>> FIELD_TEMPLATES = new TvCommandTable();

    /**
     * Link to the TV; made in the constructor and again by connectDevice if terminate cleared it.
     * While it is null, sendRequestCommand takes its error path.
     */
    BluetoothSppHelper connection = null;

    private TvSetupCallback callback = null;

    /**
     * Target TV: set by exchangeRegisterInfo, read by connectDevice for its BT address, updated in
     * place by accepted replies and passed to every callback.
     */
    Tv tv = null;

    /**
     * When true, disableBluetooth may turn the adapter off; exchangeRegisterInfo forces it true
     * whenever it had to switch Bluetooth on itself.
     */
    private boolean disableBtOnFinish = false;

    /**
     * Passed unchanged to every callback.
     */
    private boolean skipRefresh = false;

    /**
     * The modulo is taken before the cast, so the start stays in 0..99. For example, 123456 ms
     * since boot gives a start of 56. Each commandToken attribute sent adds one, and a reply counts only if it echoes the
     * current value.
     */
    int commandToken = (int) (SystemClock.elapsedRealtime() % 100);

    /**
     * Current protocol step as an MSG_ or STATE_ code; processResponseData reads it to choose the
     * next message. Left at STATE_IDLE (0), an accepted reply would map to MSG_REGISTRATION_ABORT
     * through toMessageCode's default case.
     */
    int state = STATE_IDLE;

    /**
     * Outcome reported with each callback; starts as RESULT_ERROR and changes only when a TV error
     * code is mapped or when a reply is accepted in STATE_REGISTRATION_END, which sets
     * RESULT_SUCCESS.
     */
    int resultCode = RESULT_ERROR;

    /**
     * Keeps registration and unregistration of stateReceiver paired, so Context never sees an
     * unregister for a receiver that is not registered.
     */
    private boolean receiverRegistered = false;

    private BroadcastReceiver stateReceiver = new TvRegisterReceiver(this);

    /**
     * Built with the Looper of the thread that runs the constructor, so that thread must have one;
     * every step message passes through it.
     */
    Handler handler;

    /**
     * Given to each BluetoothSppHelper this instance creates, so a connection rebuilt after
     * terminate reports to the same listener.
     */
    SppListener responseListener;

    private BluetoothAdapter bluetoothAdapter;

    /**
     * The handler and listener are created first because BluetoothSppHelper takes the listener.
     * Also overwrites the shared static context and reads the default Bluetooth adapter once for
     * later state checks and enabling.
     */
    public TvRegisterAction(Context context, TvSetupCallback callback)
    {
        this.handler = new Handler(new RegisterActionHandler(this));
        this.responseListener = new TvRegisterBleCallback(this);

        BeaconLog.logInfo(LOG_TAG, "TvRegisterAction", "Constructor");
        TvRegisterAction.context = context;
        this.callback = callback;
        this.connection = new BluetoothSppHelper(this.responseListener);
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Parses the reply bytes as XML and returns the first Response element as a TvDeviceInfo
     * holding errCode, commandToken and AllowedServiceList as strings, plus a Tv with the name and
     * addresses. Absent attributes come back from getAttribute as empty strings, which
     * checkAndUpdateData treats as not provided. Malformed input, any exception, or no Response
     * element gives null, which processResponseData handles like a rejected reply.
     */
    private static TvDeviceInfo parseResponse(byte[] data) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
                    .newInstance();
            try {
                // Refuse DOCTYPE declarations so the response cannot define external entities
                documentBuilderFactory.setFeature(
                        "http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // Feature not supported by this parser; keep its defaults
            }
            DocumentBuilder builder = documentBuilderFactory
                    .newDocumentBuilder();
            Document document = builder.parse(bais);
            document.getDocumentElement().normalize();
            NodeList list = document.getElementsByTagName(ELEMENT_RESPONSE);

            Node node = null;
            int nodeLength = list.getLength();
            for (int i = 0; i < nodeLength; ++i) {
                node = list.item(i);
                // Skips non-element items; the first element returns at once, so any later
                // Response elements are ignored.
                if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;
                    Tv tvInfo = new Tv();
                    String errCode = element
                            .getAttribute(ATTR_ERR_CODE);
                    String commandToken = element
                            .getAttribute(ATTR_COMMAND_TOKEN);
                    String allowedServiceList = element
                            .getAttribute(ATTR_ALLOWED_SERVICE_LIST);
                    tvInfo.setModelName(element
                            .getAttribute(ATTR_DEVICE_NAME));
                    tvInfo.setBleMac(element
                            .getAttribute(ATTR_BLE_MAC));
                    tvInfo.setBtMac(element
                            .getAttribute(ATTR_BT_MAC));
                    tvInfo.setWifiMac(element
                            .getAttribute(ATTR_WIFI_MAC));
                    tvInfo.setEthMac(element
                            .getAttribute(ATTR_ETH_MAC));
                    tvInfo.setP2pMac(element
                            .getAttribute(ATTR_P2P_MAC));
                    tvInfo.setConnectedApBssid(element
                            .getAttribute(ATTR_AP_MAC));
                    tvInfo.setConnectedApSsid(element
                            .getAttribute(ATTR_AP_SSID));
                    TvDeviceInfo deviceInfo = new TvDeviceInfo(errCode, commandToken, allowedServiceList, tvInfo);

                    return deviceInfo;
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the local value for one attribute name with the same rules as the branches in
     * buildPayload: address lookups that yield null become empty strings, and an unknown or null
     * name gives null. Asking for commandToken advances the counter, so each such call changes
     * which token a reply must carry.
     */
    private String resolveValue(String field) {
        boolean bApAddrValidity = false;
        if (field != null) {
            if (ATTR_COMMAND_TOKEN.equals(field)) {
                // Increment before returning; a counter at 56 returns "57".
                this.commandToken += 1;
                return String.valueOf(this.commandToken);
            } else {
                if (ATTR_DEVICE_NAME.equals(field))
                    return BeaconUtil.getDeviceName(context);

                if (ATTR_BT_MAC.equals(field)) {
                    String btMac = NetUtil.getBtMacAddress();
                    if (btMac == null)
                        btMac = "";
                    return btMac;
                }

                if (ATTR_REQUESTED_SERVICE_LIST.equals(field))
                    return SUPPORTED_SERVICES;

                if (ATTR_P2P_MAC.equals(field)) {
                    String p2pMac = NetUtil
                            .getP2pMacFromWifiMac(NetUtil
                                    .getWifiMacAddress(context));
                    if (p2pMac == null)
                        p2pMac = "";
                    return p2pMac;
                }

                if (ATTR_BLE_MAC.equals(field)) {
                    String bleMac = NetUtil.getBleMacAddress();
                    if (bleMac == null)
                        bleMac = "";
                    return bleMac;
                }

                if (ATTR_WIFI_MAC.equals(field)) {
                    String wifiMac = NetUtil
                            .getWifiMacAddress(context);
                    if (wifiMac == null)
                        wifiMac = "";
                    return wifiMac;
                }

                if (ATTR_AP_MAC.equals(field)) {
                    // getConnectionInfo may give null; that and a null BSSID both end as an empty
                    // string.
                    WifiManager wifiManager = (WifiManager) context
                            .getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    String bssid;
                    if (wifiInfo == null)
                        bssid = null;
                    else
                        bssid = wifiInfo.getBSSID();
                    if (bssid == null)
                        bssid = "";
                    return bssid;
                }

                if (ATTR_AP_SSID.equals(field)) {
                    WifiManager wifiManager = (WifiManager) context
                            .getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    // The SSID is sent only when the BSSID is also present; otherwise it goes out
                    // as an empty string.
                    if (wifiInfo == null || wifiInfo.getBSSID() == null || wifiInfo.getSSID() == null)
                        bApAddrValidity = false;
                    else
                        bApAddrValidity = true;

                    String ssid = null;
                    if (bApAddrValidity) {
                        // WifiInfo reports a UTF-8 SSID wrapped in double quotes; one pair is
                        // stripped when the value is longer than two characters, so a quoted Home
                        // becomes Home, while a bare pair of quotes is kept as it is.
                        if (wifiInfo.getSSID().length() > 2
                                && (wifiInfo.getSSID().startsWith("\"")) &&
                                wifiInfo.getSSID().endsWith("\""))
                            ssid = wifiInfo.getSSID().substring(1,
                                    wifiInfo.getSSID().length() - 1);
                        else
                            ssid = wifiInfo.getSSID();
                    }
                    if (ssid == null) {
                        ssid = "";
                    }
                    return ssid;
                }

                if (ATTR_DEVICE_TYPE.equals(field)) {
                    if (FeatureUtil.isTablet(context))
                        return DEVICE_TYPE_TABLET;
                    else
                        return DEVICE_TYPE_MOBILE;
                }
            }
        }
        return null;
    }

    /**
     * Serializes one element named rootName with the map's entries as attributes, skipping any
     * entry whose key or value is null, so fields buildPayload could not resolve are left out. The
     * XML declaration is omitted and every CR and LF is removed, giving a single-line string for
     * the link. Returns null if either argument is null or any DOM or transform step throws;
     * sendRequestCommand then takes its error path.
     */
    private static String buildXml(String rootName,
            LinkedHashMap<String, String> attrMap) {
        if (rootName != null && attrMap != null) {
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory
                        .newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document xmlDocument = db.newDocument();
                Element rootElement = xmlDocument.createElement(rootName);
                xmlDocument.appendChild(rootElement);
                Attr attribute = null;

                for (Map.Entry<String, String> entry : attrMap.entrySet()) {
                    if (entry.getKey() != null && entry.getValue() != null) {
                        attribute = xmlDocument.createAttribute(entry
                                .getKey());
                        attribute.setValue(entry.getValue());
                        rootElement.setAttributeNode(attribute);
                    }
                }
                TransformerFactory transformerFactory = TransformerFactory
                        .newInstance();
                Transformer transformer = transformerFactory
                        .newTransformer();
                transformer.setOutputProperty(
                        OutputKeys.OMIT_XML_DECLARATION, "yes");
                StringWriter sw = new StringWriter();
                transformer
                        .transform(new DOMSource(xmlDocument), new StreamResult(
                                sw));
                String returnXml = sw.getBuffer().toString()
                        .replaceAll("\n|\r", "");
                BeaconLog.logDebugConditional(LOG_TAG, "parseXMLData: ",
                        "output: " + returnXml);
                return returnXml;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Builds the ordered attribute map for one command by walking its FIELD_TEMPLATES list and
     * resolving each name to a local value. Returns null when the command has no list or an empty
     * one, and buildXml then returns null too. Names that match no branch below still enter the
     * map with a null value, and buildXml drops them.
     */
    private LinkedHashMap<String, String> buildPayload(String cmdName) {
        LinkedHashMap<String, String> payLoadMap = null;
        LinkedHashMap<String, String> returnPayload = new LinkedHashMap<String, String>();
        ArrayList<String> fields = FIELD_TEMPLATES.get(cmdName);
        if (fields != null && fields.size() > 0)
        {
            for (int i = 0; i < fields.size(); i++)
            {
                String value = null;
                String field = fields.get(i);
                if (field != null) {
                    // Building another request before the previous reply arrives moves the counter
                    // again, so that earlier reply no longer matches.
                    if (ATTR_COMMAND_TOKEN.equals(field)) {
                        this.commandToken += 1;
                        value = String.valueOf(this.commandToken);
                    } else if (ATTR_DEVICE_NAME.equals(field)) {
                        value = BeaconUtil.getDeviceName(context);
                    } else if (ATTR_BT_MAC.equals(field)) {
                        value = NetUtil.getBtMacAddress();
                        if (value == null) {
                            value = "";
                        }
                    } else if (ATTR_REQUESTED_SERVICE_LIST.equals(field)) {
                        value = SUPPORTED_SERVICES;
                    } else if (ATTR_P2P_MAC.equals(field)) {
                        // Derives the P2P address from the Wi-Fi address; a null result ends as an
                        // empty string.
                        value = NetUtil
                                .getP2pMacFromWifiMac(NetUtil
                                        .getWifiMacAddress(context));
                        if (value == null) {
                            value = "";
                        }
                    } else if (ATTR_BLE_MAC.equals(field)) {
                        value = NetUtil.getBleMacAddress();
                        if (value == null) {
                            value = "";
                        }
                    } else if (ATTR_WIFI_MAC.equals(field)) {
                        value = NetUtil.getWifiMacAddress(context);
                        if (value == null) {
                            value = "";
                        }
                    } else if (ATTR_AP_MAC.equals(field)) {
                        WifiManager wifiManager = (WifiManager) context
                                .getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wifiInfo = wifiManager
                                .getConnectionInfo();
                        if (wifiInfo == null) {
                            value = null;
                        } else {
                            value = wifiInfo.getBSSID();
                        }
                        if (value == null) {
                            value = "";
                        }
                    } else if (ATTR_AP_SSID.equals(field)) {
                        // Same BSSID requirement and quote stripping as resolveValue; value stays
                        // null and becomes empty when either is missing.
                        WifiManager wifiManager = (WifiManager) context
                                .getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wifiInfo = wifiManager
                                .getConnectionInfo();
                        boolean bApAddrValidity = false;
                        if (wifiInfo != null && wifiInfo.getBSSID() != null
                                && wifiInfo.getSSID() != null) {
                            bApAddrValidity = true;
                        }
                        if (bApAddrValidity) {
                            if (wifiInfo.getSSID().length() > 2
                                    && wifiInfo.getSSID()
                                            .startsWith("\"")
                                    && wifiInfo.getSSID().endsWith("\"")) {
                                value = wifiInfo.getSSID().substring(1,
                                        wifiInfo.getSSID().length() - 1);
                            } else {
                                value = wifiInfo.getSSID();
                            }
                        }
                        if (value == null) {
                            value = "";
                        }
                    } else if (ATTR_DEVICE_TYPE.equals(field)) {
                        if (FeatureUtil.isTablet(context)) {
                            value = DEVICE_TYPE_TABLET;
                        } else {
                            value = DEVICE_TYPE_MOBILE;
                        }
                    }
                }
                // A null field name becomes a null key with a null value, which buildXml skips.
                returnPayload.put(field, value);
            }
            payLoadMap = returnPayload;
        }
        return payLoadMap;
    }

    /**
     * Handles one reply: parses it, validates and merges it into tv, posts the next step's
     * message, and then notifies the callback with cmd as the component id and the current
     * resultCode. The callback runs for every reply, accepted or not, after the message is queued.
     * A rejected or unparsable reply posts MSG_ERROR when the state is MSG_REGISTRATION_END_DONE
     * and MSG_REGISTRATION_ABORT in any other state.
     */
    void processResponseData(int cmd, byte[] data) {
        boolean validDevice = false;
        TvDeviceInfo deviceInfo = parseResponse(data);

        if (deviceInfo != null) {
            validDevice = checkAndUpdateData(deviceInfo);
        }

        if (validDevice) {
            // Set before the next message is chosen, so the callback below already reports
            // RESULT_SUCCESS.
            if (this.state == STATE_REGISTRATION_END) {
                BeaconLog
                        .logDebug(LOG_TAG, "processResponseData",
                                "bRegisterOK");
                this.resultCode = RESULT_SUCCESS;
            }
            // For example, an accepted reply while state is MSG_SERVICE_LIST (9) posts
            // MSG_SERVICE_LIST_DONE (10).
            int msgCode = toMessageCode(this.state);
            Message msg = handler.obtainMessage(msgCode);
            handler.sendMessage(msg);
        } else {
            if (this.state == MSG_REGISTRATION_END_DONE) {
                BeaconLog.logErrorMessage(LOG_TAG, "processResponseData",
                        "check data error");
                Message msg = handler.obtainMessage(MSG_ERROR);
                handler.sendMessage(msg);
            } else {
                BeaconLog.logErrorMessage(LOG_TAG, "processResponseData",
                        "check data error");
                Message msg = handler.obtainMessage(MSG_REGISTRATION_ABORT);
                handler.sendMessage(msg);
            }
        }

        notifyCallback(cmd);
    }

    // Maps the current step to the message that drives the next step
    static int toMessageCode(int stateCode)
    {
        int messageCodeResult = 0;
        // The normal run goes START_UP (3), START_UP_DONE (4), SERVICE_LIST (9), SERVICE_LIST_DONE
        // (10), DEVICE_INFO (11), STATE_REGISTRATION_END (12), REGISTRATION_END (7),
        // REGISTRATION_END_DONE (8) and then MSG_ERROR. The abort run goes ABORT, ABORT_DONE,
        // MSG_ERROR, and any code not listed, such as STATE_IDLE, maps to MSG_REGISTRATION_ABORT.
        switch (stateCode)
        {
            case MSG_REGISTRATION_START_UP:
                messageCodeResult = MSG_REGISTRATION_START_UP_DONE;
                break;
            case MSG_REGISTRATION_START_UP_DONE:
                messageCodeResult = MSG_SERVICE_LIST;
                break;
            case MSG_REGISTRATION_ABORT:
                messageCodeResult = MSG_REGISTRATION_ABORT_DONE;
                break;
            case MSG_REGISTRATION_ABORT_DONE:
            case MSG_REGISTRATION_END_DONE:
            case STATE_ABORTED:
                messageCodeResult = MSG_ERROR;
                break;
            case MSG_REGISTRATION_END:
                messageCodeResult = MSG_REGISTRATION_END_DONE;
                break;
            case MSG_SERVICE_LIST:
                messageCodeResult = MSG_SERVICE_LIST_DONE;
                break;
            case MSG_SERVICE_LIST_DONE:
                messageCodeResult = MSG_DEVICE_INFO;
                break;
            case MSG_DEVICE_INFO:
                messageCodeResult = STATE_REGISTRATION_END;
                break;
            case STATE_REGISTRATION_END:
                messageCodeResult = MSG_REGISTRATION_END;
                break;
            default:
                messageCodeResult = MSG_REGISTRATION_ABORT;
        }
        return messageCodeResult;
    }

    /**
     * Decides whether a parsed reply is accepted and, if so, copies its non-empty values into tv.
     * On success the token must be all digits and equal the current counter. Addresses are checked
     * in the order BLE, BT, Wi-Fi, P2P, Ethernet, and the first malformed one rejects the reply,
     * but the service flags, model name and any address checked before it stay written into tv.
     * Synchronized on this instance.
     */
    private synchronized boolean checkAndUpdateData(TvDeviceInfo deviceInfo)
    {
        boolean bRegisterOK = false;
        if (deviceInfo != null)
        {
            // Any error code other than the four known ERR_ codes becomes RESULT_ERROR.
            if (!RESP_ERR_SUCCESS.equals(deviceInfo.errCode))
            {
                BeaconLog.logErrorMessage(LOG_TAG, "checknUpdateData",
                        "response is error - " + deviceInfo.errCode);
                if (RESP_ERR_DENIED.equals(deviceInfo.errCode))
                {
                    this.resultCode = RESULT_DENIED;
                }
                else if (RESP_ERR_REJECTED.equals(deviceInfo.errCode) || RESP_ERR_REJECTED_BY_USER.equals(deviceInfo.errCode))
                {
                    this.resultCode = RESULT_REJECTED;
                }
                else if (RESP_ERR_LIST_FULL.equals(deviceInfo.errCode))
                {
                    this.resultCode = RESULT_LIST_FULL;
                }
                else
                {
                    this.resultCode = RESULT_ERROR;
                }
            } else
            {
                // A token that is missing or not all digits fails here, and the reply is rejected
                // without changing resultCode.
                if (deviceInfo.commandToken != null
                        && Pattern.matches("^[0-9]+$", deviceInfo.commandToken))
                {
                    int receivedTokenStr = Integer.parseInt(deviceInfo.commandToken);
                    if (this.commandToken == receivedTokenStr)
                    {
                        // With no stored Tv the reply is still accepted once the token matches;
                        // only the merge is skipped.
                        if (this.tv != null && deviceInfo.tv != null)
                        {
                            if (deviceInfo.allowedServiceList != null)
                            {
                                // Each service is matched by substring against the comma-separated
                                // list. For example, "TV2MOBILE,WOWLAN" calls addSupportedService
                                // with 1 and 16. Service flags are only ever added here, never cleared.
                                if (deviceInfo.allowedServiceList.contains(SERVICE_TV2MOBILE))
                                {
                                    this.tv
                                            .addSupportedService(1);
                                }

                                if (deviceInfo.allowedServiceList.contains(SERVICE_MOBILE2TV))
                                {
                                    this.tv
                                            .addSupportedService(2);
                                }

                                if (deviceInfo.allowedServiceList.contains(SERVICE_DLNADMR))
                                {
                                    this.tv
                                            .addSupportedService(64);
                                }

                                if (deviceInfo.allowedServiceList
                                        .contains(SERVICE_MORNINGBRIEF))
                                {
                                    this.tv
                                            .addSupportedService(4);
                                }

                                if (deviceInfo.allowedServiceList.contains(SERVICE_BTWAKEUP))
                                {
                                    this.tv
                                            .addSupportedService(8);
                                }

                                if (deviceInfo.allowedServiceList.contains(SERVICE_WOWLAN))
                                {
                                    this.tv
                                            .addSupportedService(16);
                                }

                                if (deviceInfo.allowedServiceList.contains(SERVICE_YOUTUBE))
                                {
                                    this.tv
                                            .addSupportedService(32);
                                }

                            }

                            // Only non-empty values replace what tv already holds, so a value the
                            // TV leaves out keeps the earlier one.
                            if (deviceInfo.tv.getModelName() != null
                                    && deviceInfo.tv.getModelName().length() > 0)
                            {
                                this.tv.setModelName(deviceInfo.tv
                                        .getModelName());
                            }

                            if (deviceInfo.tv.getBleMac() != null
                                    && deviceInfo.tv.getBleMac().length() > 0)
                            {
                                // Bluetooth addresses must pass the platform format check, which
                                // expects colon-separated hex with upper-case letters, and must
                                // not be all zeros; a failure rejects the whole reply here.
                                if (BluetoothAdapter
                                        .checkBluetoothAddress(deviceInfo.tv
                                                .getBleMac())
                                        && !"00:00:00:00:00:00"
                                                .equals(deviceInfo.tv
                                                        .getBleMac()))
                                {
                                    this.tv.setBleMac(deviceInfo.tv.getBleMac());
                                } else
                                {
                                    BeaconLog
                                            .logErrorMessage(LOG_TAG,
                                                    "checknUpdateData",
                                                    "BLE addr format is wrong");
                                    return bRegisterOK;
                                }
                            }

                            if (deviceInfo.tv.getBtMac() != null
                                    && deviceInfo.tv.getBtMac().length() > 0)
                            {
                                if (BluetoothAdapter
                                        .checkBluetoothAddress(deviceInfo.tv
                                                .getBtMac())
                                        && !"00:00:00:00:00:00"
                                                .equals(deviceInfo.tv
                                                        .getBtMac()))
                                {
                                    this.tv.setBtMac(deviceInfo.tv.getBtMac());
                                } else
                                {
                                    BeaconLog
                                            .logErrorMessage(LOG_TAG,
                                                    "checknUpdateData",
                                                    "BT addr format is wrong");
                                    return bRegisterOK;
                                }
                            }

                            // Wi-Fi, P2P and Ethernet addresses use NetUtil's check instead of the
                            // Bluetooth one.
                            if (deviceInfo.tv.getWifiMac() != null
                                    && deviceInfo.tv.getWifiMac().length() > 0)
                            {
                                if (NetUtil.isValidMacAddress(deviceInfo.tv
                                        .getWifiMac()))
                                    this.tv.setWifiMac(deviceInfo.tv
                                            .getWifiMac());
                                else
                                {
                                    BeaconLog
                                            .logErrorMessage(LOG_TAG,
                                                    "checknUpdateData",
                                                    "WiFi Mac format is wrong");
                                    return bRegisterOK;
                                }
                            }

                            if (deviceInfo.tv.getP2pMac() != null
                                    && deviceInfo.tv.getP2pMac().length() > 0)
                            {
                                if (NetUtil.isValidMacAddress(deviceInfo.tv
                                        .getP2pMac()))
                                    this.tv.setP2pMac(deviceInfo.tv
                                            .getP2pMac());
                                else
                                {
                                    BeaconLog
                                            .logErrorMessage(LOG_TAG,
                                                    "checknUpdateData",
                                                    "P2P Mac format is wrong");
                                    return bRegisterOK;
                                }
                            }

                            if (deviceInfo.tv.getEthMac() != null
                                    && deviceInfo.tv.getEthMac().length() > 0)
                            {
                                if (NetUtil.isValidMacAddress(deviceInfo.tv
                                        .getEthMac()))
                                    this.tv.setEthMac(deviceInfo.tv
                                            .getEthMac());
                                else
                                {
                                    BeaconLog
                                            .logErrorMessage(LOG_TAG,
                                                    "checknUpdateData",
                                                    "Ehternet Mac format is wrong");
                                    return bRegisterOK;
                                }
                            }

                            // Access point BSSID and SSID are copied with no format check.
                            if (deviceInfo.tv.getConnectedApBssid() != null
                                    && deviceInfo.tv.getConnectedApBssid()
                                            .length() > 0)
                            {
                                this.tv.setConnectedApBssid(deviceInfo.tv
                                        .getConnectedApBssid());
                            }

                            if (deviceInfo.tv.getConnectedApSsid() != null
                                    && deviceInfo.tv.getConnectedApSsid()
                                            .length() > 0)
                            {
                                this.tv.setConnectedApSsid(deviceInfo.tv
                                        .getConnectedApSsid());
                            }

                        }

                        // Reached for every matching token unless an address check returned first.
                        bRegisterOK = true;
                    } else
                    {
                        BeaconLog.logDebugConditional(LOG_TAG,
                                "checknUpdateData", "invalid command token"
                                        + this.commandToken);
                    }
                } else
                {
                    BeaconLog.logDebugConditional(LOG_TAG, "checknUpdateData",
                            "invalid command token" + this.commandToken);
                }

            }
        }
        return bRegisterOK;
    }

    /**
     * Sends the command for a step: getCommandName picks the name, buildPayload fills the
     * attributes, buildXml serializes them, and the bytes go out through connection in the
     * platform default charset. A failed write posts MSG_ERROR. If the XML could not be built or
     * connection is null, it posts MSG_REGISTRATION_ABORT, or MSG_ERROR when the step being sent
     * was the abort itself.
     */
    void sendRequestCommand(int state)
    {
        String cmdName = getCommandName(state);

        LinkedHashMap<String, String> payLoadMap = buildPayload(cmdName);

        String xmlString = TvRegisterAction.buildXml(cmdName, payLoadMap);
        if (xmlString != null && this.connection != null)
        {
            boolean sendSuccess = this.connection.write(xmlString.getBytes());
            if (!sendSuccess)
            {
                Message message = handler.obtainMessage(MSG_ERROR);
                handler.sendMessage(message);
            }
        }
        else
        {
            BeaconLog.logErrorMessage(LOG_TAG, "sendRequestCommand",
                    "Data Generate Error");
            if (state == MSG_REGISTRATION_ABORT)
            {
                Message message = handler.obtainMessage(MSG_ERROR);
                handler.sendMessage(message);
            } else
            {
                Message message = handler.obtainMessage(MSG_REGISTRATION_ABORT);
                handler.sendMessage(message);
            }
        }

    }

    /**
     * Posts MSG_START; exchangeRegisterInfo calls it when Bluetooth is already on.
     */
    final void sendStartMessage() {
        Message msg = this.handler.obtainMessage(MSG_START);
        this.handler.sendMessage(msg);
    }

    /**
     * Reports compId together with the current resultCode, tv and skipRefresh; does nothing once
     * terminate has cleared callback.
     */
    final void notifyCallback(int compId) {
        if (this.callback != null) {
            this.callback.onSetupResult(compId, this.resultCode, this.tv, this.skipRefresh);
        }
    }

    /**
     * Registers stateReceiver once for adapter state changes and two more broadcast actions, then
     * asks the adapter to turn on. The result only says whether the request was accepted, not that
     * Bluetooth is already on.
     */
    private boolean enableBluetooth()
    {
        if (!receiverRegistered)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction("com.samsung.settings.CHINA_NAL_SECURITY_SCAN_CANCEL");
            filter.addAction("com.android.settings.CHINA_NAL_SECURITY_SCAN_CANCEL");
            context.registerReceiver(stateReceiver, filter);
            receiverRegistered = true;
        }

        return bluetoothAdapter.enable();
    }

    /**
     * Uses the adapter-wide connection state, so a link to any remote device, even one still
     * connecting, counts as connected.
     */
    private static boolean isDeviceConnected()
    {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        int state = bluetoothAdapter.getConnectionState();
        BeaconLog.logDebug(LOG_TAG, "isDeviceConnected", "state:"
                + state);
        return state == BluetoothAdapter.STATE_CONNECTED
                || state == BluetoothAdapter.STATE_CONNECTING;
    }

    /**
     * Maps a step code to its command name; codes without a command, such as the _DONE codes or
     * STATE_REGISTRATION_END, give null.
     */
    private static String getCommandName(int stateCode)
    {
        String cmdName = null;
        switch (stateCode)
        {
        case MSG_REGISTRATION_START_UP:
            cmdName = CMD_REGISTRATION_START_UP;
            break;
        case MSG_REGISTRATION_ABORT:
            cmdName = CMD_REGISTRATION_ABORT;
            break;
        case MSG_REGISTRATION_END:
            cmdName = CMD_REGISTRATION_END;
            break;
        case MSG_SERVICE_LIST:
            cmdName = CMD_SERVICE_LIST;
            break;
        case MSG_DEVICE_INFO:
            cmdName = CMD_DEVICE_INFO;
            break;
        }
        return cmdName;
    }

    /**
     * The same comparison checkAndUpdateData makes with a received token.
     */
    private boolean isCurrentToken(int token)
    {
        return this.commandToken == token;
    }

    /**
     * Turns the adapter off only when disableBtOnFinish is set and no Bluetooth connection is
     * active or in progress, so a link to another device keeps the radio on.
     */
    void disableBluetooth()
    {
        BeaconLog.logDebug(LOG_TAG, "disableBluetooth", "");

        if (!TvRegisterAction.isDeviceConnected() && this.disableBtOnFinish)
        {
            BluetoothAdapter.getDefaultAdapter().disable();
        }
    }

    /**
     * Overwrites the counter; a reply carrying the old value is then rejected.
     */
    private void setCommandToken(int value)
    {
        this.commandToken = value;
    }

    /**
     * Same filter and registration as enableBluetooth, without turning the adapter on; the flag
     * limits it to one registration until unregisterReceiver.
     */
    private void registerReceiver() {
        if (!this.receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction("com.samsung.settings.CHINA_NAL_SECURITY_SCAN_CANCEL");
            filter.addAction("com.android.settings.CHINA_NAL_SECURITY_SCAN_CANCEL");
            context.registerReceiver(this.stateReceiver, filter);
            this.receiverRegistered = true;
        }
    }

    private void setState(int newState)
    {
        this.state = newState;
    }

    private static void doNothing()
    {

    }

    /**
     * Advances and returns the counter, as the commandToken branch of buildPayload does.
     */
    private int nextCommandToken()
    {
        this.commandToken += 1;
        return this.commandToken;
    }

    private int getState()
    {
        return this.state;
    }

    /**
     * Opens the serial link to tv's Bluetooth address with SERVICE_UUID, rebuilding connection if
     * terminate cleared it. Requires tv to be set; getRemoteDevice throws IllegalArgumentException
     * if the stored address is not a valid Bluetooth address. On failure the callback gets
     * RESULT_CONNECT_FAILED as its component id along with the current resultCode.
     */
    boolean connectDevice() 
    {
        if (this.connection == null) 
        {
            this.connection = new BluetoothSppHelper(this.responseListener);
        }
        
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(this.tv.getBtMac());
        boolean connected = this.connection.connect(bluetoothDevice, SERVICE_UUID);
        if (!connected) 
        {
            BeaconLog.logErrorMessage(LOG_TAG, "connectDevice: ",
                    "connect fail");
            this.notifyCallback(RESULT_CONNECT_FAILED);
        }
        
        return connected;
    }

    /**
     * A later exchangeRegisterInfo made while Bluetooth is on replaces this flag with its own
     * argument.
     */
    public final void markBluetoothToDisable()
    {
        this.disableBtOnFinish = true;
    }

    /**
     * Safe to call repeatedly; only a registered receiver is removed, and the flag is cleared so a
     * later registration can happen.
     */
    final void unregisterReceiver() 
    {
        if (this.receiverRegistered) 
        {
            context.unregisterReceiver(this.stateReceiver);
            this.receiverRegistered = false;
        }
    }

    /**
     * Starts a registration with tv, which must be non-null and carry a BT address. With the
     * adapter on it posts MSG_START and keeps disableBtWhenFinish as given; otherwise it registers
     * the state receiver, requests power-on without posting MSG_START, and forces
     * disableBtOnFinish to true so a radio turned on here is turned off at the end. Returns false
     * for invalid input or a refused enable; in the refused case tv and skipRefresh are already
     * stored and the receiver stays registered.
     */
    public final boolean exchangeRegisterInfo(Tv tv, boolean disableBtWhenFinish, boolean skipRefresh) 
    {
        boolean readyToRegister = false;
        BeaconLog.logInfo(LOG_TAG, "ExchangeRegisterInfo", "disableBT:"
                + disableBtWhenFinish);
        if (tv != null && tv.getBtMac() != null) 
        {
            this.tv = tv;
            this.skipRefresh = skipRefresh;
            if (this.bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) 
            {
                this.sendStartMessage();
                this.disableBtOnFinish = disableBtWhenFinish;
            } 
            else 
            {
                registerReceiver();
                if (!this.bluetoothAdapter.enable()) {
                    BeaconLog.logInfo(LOG_TAG, "ExchangeRegisterInfo",
                            "BT Enable Fail");
                    return readyToRegister;
                }
                this.disableBtOnFinish = true;
            }
            readyToRegister = true;
        }
        else
            BeaconLog.logInfo(LOG_TAG, "ExchangeRegisterInfo", "invalid info");

        return readyToRegister;
    }

    /**
     * Ends the session: drops a pending MSG_TIMEOUT, closes the link, unregisters the receiver and
     * switches Bluetooth off if flagged, then clears tv, the shared context and callback. The
     * receiver is removed before the adapter is disabled, so it does not get that state change.
     * Since only the constructor sets context, building payloads or registering receivers
     * afterwards needs a new instance.
     */
    public final void terminate() 
    {
        BeaconLog.logInfo(LOG_TAG, "terminate", "");
        this.handler.removeMessages(MSG_TIMEOUT);
        if (this.connection != null)
        {
            this.connection.disconnect();
            this.connection = null;
        }

        this.unregisterReceiver();
        this.disableBluetooth();
        this.tv = null;
        context = null;
        this.callback = null;
    }

}
