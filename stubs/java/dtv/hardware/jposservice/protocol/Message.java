// Stand-in for the framework's Message (the framework is not available): a flat set of named
// string fields, sent as one JSON object. getData1/setData1 are the field "Data".
package dtv.hardware.jposservice.protocol;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class Message {
    public static final String SUBJECT = "Subject";
    public static final String COMMAND = "Command";
    public static final String ID = "Id";
    public static final String REQUEST_ID = "RequestId";
    public static final String RESULT = "Result";
    public static final String DATA = "Data";

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final Map<String, String> _fields = new LinkedHashMap<>();

    public Message() {
    }

    public Message(Message argOther) {
        _fields.putAll(argOther._fields);
    }

    /** Reads one JSON object; values that are not strings are kept as their JSON text. */
    public static Message fromJson(String argJson) {
        Message message = new Message();
        JsonObject object = JsonParser.parseString(argJson).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : object.entrySet()) {
            JsonElement value = e.getValue();
            if (!value.isJsonNull()) {
                message.set(e.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
            }
        }
        return message;
    }

    public String asJson() {
        return GSON.toJson(_fields);
    }

    public String getString(String argName) {
        return _fields.get(argName);
    }

    public void set(String argName, String argValue) {
        if (argValue == null) {
            _fields.remove(argName);
        }
        else {
            _fields.put(argName, argValue);
        }
    }

    public String getSubject() {
        return getString(SUBJECT);
    }

    public String getCommand() {
        return getString(COMMAND);
    }

    public String getRequestId() {
        return getString(REQUEST_ID);
    }

    public String getResult() {
        return getString(RESULT);
    }

    public void setId(String argId) {
        set(ID, argId);
    }

    public String getData() {
        return getString(DATA);
    }

    public void setData(String argData) {
        set(DATA, argData);
    }

    public String getData1() {
        return getData();
    }

    public void setData1(String argData) {
        setData(argData);
    }

    public String getData2() {
        return getString("Data2");
    }

    public void setData2(String argData) {
        set("Data2", argData);
    }

    public String getData3() {
        return getString("Data3");
    }

    public void setData3(String argData) {
        set("Data3", argData);
    }

    public String getData4() {
        return getString("Data4");
    }

    public void setData4(String argData) {
        set("Data4", argData);
    }

    @Override
    public String toString() {
        return asJson();
    }
}
