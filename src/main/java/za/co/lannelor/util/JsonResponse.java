/*
 * A mutable holder with a getter and setter for each of its four fields and no other logic. A new
 * instance reads as not successful, with code 0 and a null body and error text.
 */
package za.co.lannelor.util;

import com.google.gson.JsonObject;

/**
 * The outcome of an HTTP call: success, the response code, the JSON body and an error text.
 */
public class JsonResponse {
    private boolean success;
    private int responseCode;
    private JsonObject jsonObject;
    private String errorString;

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public JsonObject getJsonObject() {
        return jsonObject;
    }

    public void setJsonObject(JsonObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public String getErrorString() {
        return errorString;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }
}
