/*
 * Base for JSON messages. It keeps a JSONObject along with cached type, cmd and cid values.
 * setType, setCmd and setCid write both the cache and the JSON, while putInt, putString and the
 * getters use the JSON directly and print, then swallow, any exception. The JSONObject constructor
 * parses a copy of its argument and fills the cache from it. Edits made through getJson skip the
 * cache, so getType, getCmd and getCid can then disagree with the JSON.
 */
package com.samsung.android.beaconmanager.easyconnect.message;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonMessage
{
    public static final int STEP_1 = 1, STEP_2 = 2, STEP_3 = 3, STEP_4 = 4, STEP_5 = 5, STEP_6 = 6, STEP_7 = 7, STEP_8 = 8;

    public static final String PASSPHRASE_KEY="passphrase";
    public static final String MEDIUM_WIFI = "M_WIFI";
    public static final String MEDIUM_P2P = "M_P2P";
    public static final String IP_WIFI = "IP_WIFI";

    // SamSung account
    public static final String USER_ID_KEY = "user_id";
    public static final String LOGIN_ID_KEY = "login_id";
    public static final String ACCESS_CODE_KEY = "access_code";

    // Mobile info
    public static final String MOBILE_NAME_KEY = "mobile_name";
    public static final String MODEL_KEY = "model";
    public static final String DISPLAY_TYPE_KEY = "display_type";
    public static final String DISPLAY_SIZE_KEY = "display_size";
    public static final String DUID_KEY = "DUID";
    public static final String DATA_TYPES_KEY = "data_types";
    public static final int VERSION_1 = 1, VERSION_2 = 2;
    /**
     * Keys and fixed values for message JSON. This class itself reads and writes only TYPE_KEY,
     * CMD_KEY and CID_KEY; Request and Response set REQUEST_TYPE and RESPONSE_TYPE as the type.
     */
    public static final String TYPE_KEY = "type", CMD_KEY = "cmd", CID_KEY = "cid", REQUEST_TYPE = "req", RESPONSE_TYPE = "rsp", RESULT_KEY = "result",
            RESULT_OK = "OK", RESULT_FAIL = "FAIL", REASON_KEY = "reason", MSG_KEY = "msg", PAIRING_TYPE = "pairing", WIFICON_TYPE = "wificon",
            SACCOUNT_TYPE = "saccount", SMSG_TYPE = "smsg", TVINFO_TYPE = "tvinfo", MOBILEINFO_TYPE = "mobileinfo", METHOD_KEY = "method";
    // for wifi-connection state
    public static final String SCAN_SSID_KEY = "scan_ssid", BSSID_KEY = "bssid", KEY_MGMT_KEY = "key_mgmt";
    public static final int FLAG_OFF = 0, FLAG_ON = 1;
    public static final int MODE_NONE = 0;
    public static final String PIN_KEY = "PIN", KEY_MSG_KEY = "k_msg";

    /**
     * Never null: every constructor assigns it, and setJson receives a freshly parsed object.
     */
    private JSONObject json;
    /**
     * messageType, command and clientId start as "TYPE", "CMD" and "", and the constructors
     * replace them through setType, setCmd or the parsed values.
     */
    private String messageType;
    private String command;
    private String clientId;
    protected MessageHandler handler;

    public JsonMessage(String type)
    {
        handler = null;
        messageType = "TYPE";
        command = "CMD";
        clientId = "";
        json = new JSONObject();
        setType(type);
    }

    public JsonMessage(String type, String cmd)
    {
        handler = null;
        messageType = "TYPE";
        command = "CMD";
        clientId = "";
        json = new JSONObject();
        setType(type);
        setCmd(cmd);
    }

    /**
     * Parses object.toString() into a new JSONObject, so later puts on this message leave the
     * caller's object as it was. If that parse throws, json stays empty and type and cmd keep
     * "TYPE" and "CMD". A null object throws, because only JSONException is caught.
     */
    public JsonMessage(JSONObject object)
    {
        handler = null;
        messageType = "TYPE";
        command = "CMD";
        clientId = "";
        json = new JSONObject();
        try
        {
            setJson(new JSONObject(object.toString()));
            // Each key is read on its own; a missing one reads as "".
            messageType = object.optString(TYPE_KEY);
            command = object.optString(CMD_KEY);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        try
        {
            // If the key is absent, clientId stays "".
            if (object.has(CID_KEY))
                clientId = object.getString(CID_KEY);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public final String getType()
    {
        return messageType;
    }

    public final void setHandler(MessageHandler messageHandler)
    {
        handler = messageHandler;
    }

    public final void setCid(String cid)
    {
        clientId = cid;
        try
        {
            json.put(CID_KEY, cid);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public final void putInt(String key, int value)
    {
        try
        {
            json.put(key, value);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public final void putString(String key, String value)
    {
        try
        {
            json.put(key, value);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Returns the given fallback when the key is missing or its value cannot be read as an int;
     * for example, getInt("x", -1) on an empty message gives -1.
     */
    public final int getInt(String key, int value)
    {
        try
        {
            if (json.has(key))
                value = json.getInt(key);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        return value;
    }

    public final String getCmd()
    {
        return command;
    }

    public final void setType(String type)
    {
        messageType = type;
        try
        {
            json.put(TYPE_KEY, type);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public final String getCid()
    {
        return clientId;
    }

    public final void setCmd(String cmd)
    {
        command = cmd;
        try
        {
            json.put(CMD_KEY, cmd);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Returns null when the key is absent or its value cannot be read.
     */
    public final String getString(String key)
    {
        try
        {
            if (json.has(key))
            {
                return json.getString(key);
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the live object, not a copy, so puts through it bypass the cached type, cmd and cid.
     */
    public final JSONObject getJson()
    {
        return json;
    }

    public final MessageHandler getHandler()
    {
        return handler;
    }

    private void setJson(JSONObject object)
    {
        json = object;
    }
}
