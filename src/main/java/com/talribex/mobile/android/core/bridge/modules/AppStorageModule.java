/*
 * Serves the appStorage key-value functions of the bridge. execute hands every call to rbc's
 * thread pool and, when the context is a WebActivity, dispatches on the function name to put,
 * putMultiple, remove, removeMultiple, removeAll, get, getMultiple or getAll, each scoped to
 * rbc.getStorageId(). Values accepted by KeyValidator.isBase64AndFixImage are moved into a
 * BinaryItem, and the key row keeps that item's id with the BINARY_DATA content type. put and
 * putMultiple write through saveValue, which sends long strings to a file and creates the
 * storage's DeviceItem on the first save. Replies go to the listener as a result or as an error
 * with a numeric code.
 */
package com.talribex.mobile.android.core.bridge.modules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.talribex.mobile.android.core.WebActivity;
import com.talribex.mobile.android.core.bridge.ErrorCodes;
import com.talribex.mobile.android.core.bridge.RBCAndroidBridgeInterface;
import com.talribex.mobile.android.core.bridge.interfaces.RBCModule;
import com.talribex.mobile.android.core.storage.BinaryItem;
import com.talribex.mobile.android.core.storage.DBHelper;
import com.talribex.mobile.android.core.storage.DeviceItem;
import com.talribex.mobile.android.core.storage.KeyValueItem;
import com.talribex.mobile.android.core.storage.UserItem;
import com.talribex.mobile.android.core.util.FileStorageHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class AppStorageModule implements RBCModule {


    /**
     * JSON member names read from request parameters and written into the put reply.
     */
    public static final String VALUE = "value";

    public static final String CONTENT_TYPE = "contentType";

    public static final String DATA = "data";
    public static final String KEYS = "keys";

    /**
     * TEXT_PLAIN is the content type set for empty values and for binary values whose id fails
     * validation.
     */
    public static  final String IMAGE_PNG = "image/png";
    public static final  String IMAGE_JPG = "image/jpeg";
    public static  final String APPLICATION_PDF = "application/pdf";
    public static final String TEXT_PLAIN = "text/plain";

    public static final String URL_PARAM = "url";

    public static final String KEY = "key";
    public static final String OPTIONS = "options";

    /**
     * Length limit, in chars as counted by String.length, for keeping a value in the row: 4096
     * chars stay inline, while 4097 or more go to a file in saveValue.
     */
    public static final int MAX_VALUE_SIZE_IN_DB = 4096;


    /**
     * Bridge that supplies the worker pool, the storage id that scopes every key, the origin URL,
     * the call cancellation state and returnFound for get.
     */
    final RBCAndroidBridgeInterface rbc;

    public static String getModuleName() {
        return "appStorage";
    }

    public AppStorageModule(RBCAndroidBridgeInterface rbc) {
        this.rbc = rbc;
    }

    @Override
    public void onStartActivity(Context context) {
    }

    @Override
    public void execute(final Context context, String moduleName, final String functionName, final String callId, final String jsonParameters, final RBCAndroidBridgeInterface.ResultExecutionListener listener) {
        // All work runs off the calling thread, so listener callbacks arrive on a pool thread. A
        // context that is not a WebActivity, or a function name not matched below, gets no reply
        // at all.
        rbc.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                if (context instanceof WebActivity) {
                    // Still null when put runs its empty-value test, so that test rejects any
                    // empty value; later it holds the row being written or removed.
                    KeyValueItem itemInProcess = null;

                    if (AppStorageNamespace.PUT.equalsIgnoreCase(functionName)) {

                        try {

                            JSONObject paramsObj = new JSONObject(jsonParameters);
                            String currentKey = null;
                            String value = null;
                            String contentType = null;
                            JSONObject options = null;
                            boolean hasValue = false;
                            // optJSONObject gives null for an options member that is not an
                            // object, which then counts as no options; optString yields an empty
                            // string for a missing key, which the isEmpty test catches.
                            if (paramsObj.has(OPTIONS)) {
                                options = paramsObj.optJSONObject(OPTIONS);
                            }
                            currentKey = paramsObj.optString(KEY);

                            if (!TextUtils.isEmpty(currentKey)) {                                                                                           // check key

                                // value wins over url when both are present; both are read as
                                // text, so a number 5 is stored as the string 5.
                                if (paramsObj.has(VALUE)) {
                                    hasValue = true;
                                    value = paramsObj.optString(VALUE);
                                } else if (paramsObj.has(URL_PARAM)) {
                                    hasValue = true;
                                    value = paramsObj.optString(URL_PARAM);
                                }

                                if (hasValue) {                                                                                                     // check value
                                    if (value != null) {
                                        // A whitespace-only value, such as three spaces, counts as
                                        // empty and is rejected with PARAMETERS_ERROR.
                                        if (value.trim().length() == 0) {
                                            value = null;
                                        }
                                    }
                                    if (value == null &&  itemInProcess == null) {
                                        listener.error(callId, "Value can not be null or empty", Executor.PARAMETERS_ERROR);
                                    } else {
                                        if (value == null) {
                                            contentType = TEXT_PLAIN;
                                        } else if (KeyValidator.isBase64AndFixImage(value)) {
                                            final long userId = -1L;
                                            String hash = DBHelper.getSHA256(value);
                                            BinaryItem binaryItem = new BinaryItem(
                                                    rbc.getStorageId(),hash, System.currentTimeMillis(), value, userId
                                            );
                                            value = String.valueOf(binaryItem._id);
                                            contentType = ModulesList.BINARY_DATA;
                                        }

                                        // Built from the storage id and the key; throughout this
                                        // class an _id above -1 marks a row that is already
                                        // stored.
                                        itemInProcess = new KeyValueItem(rbc.getStorageId(), currentKey);

                                        if (value == null) {
                                            value = "";
                                            contentType = TEXT_PLAIN;
                                        }
                                        // A binary id that is neither a UUID nor an integer turns
                                        // the value into null; saveValue then writes nothing and
                                        // reports success only if the key already had a row.
                                        if (ModulesList.BINARY_DATA.equals(contentType) ) {
                                            if (!(KeyValidator.isUuid(value) || KeyValidator.isInt(value))){
                                                value = null;
                                                contentType = TEXT_PLAIN;
                                            }
                                        }

                                        // Options matter only when they set a flag: overwrite is
                                        // on if the overwrite array holds userOverwrite in any
                                        // letter case, for example UserOverwrite.
                                        if (options != null) {
                                            JSONArray overwriteArray = options.optJSONArray("overwrite");
                                            boolean overwrite = false;

                                            if (overwriteArray != null) {
                                                for (int i=0; i < overwriteArray.length(); i++) {
                                                    String overwriteVal = overwriteArray.getString(i).toLowerCase();
                                                    if ("useroverwrite".equals(overwriteVal)) {
                                                        overwrite = true;
                                                        break;
                                                    }
                                                }
                                            }

                                            boolean originUrlMatch = false;

                                            // An originMatch entry in force compares the key,
                                            // parsed as a URL and rebuilt with its protocol,
                                            // against rbc.getOriginUrl(); the rebuilt key is
                                            // computed once and reused for repeated entries.
                                            final JSONArray forceArray = options.optJSONArray("force");
                                            if (forceArray != null) {
                                                String forceVal = null;
                                                String keyUrlWithProtocol = null;
                                                for (int i = 0; i < forceArray.length(); i++) {

                                                    forceVal = forceArray.getString(i).toLowerCase();

                                                    if (forceVal.equals("originmatch")){
                                                        if (keyUrlWithProtocol == null) {
                                                            keyUrlWithProtocol = Utils.getUrlWithProtocol(Utils.parseUrl(currentKey));
                                                        }
                                                        final String originUrlWithProtocol = rbc.getOriginUrl();
                                                        originUrlMatch = keyUrlWithProtocol.equals(originUrlWithProtocol);
                                                    }
                                                }
                                            }

                                            // With either flag set, the row is marked temp, tagged
                                            // with the flags and the storage id, and written here,
                                            // before saveValue stores the value into the same
                                            // item.
                                            if (originUrlMatch || overwrite) {
                                                itemInProcess.userOverwrite = overwrite;
                                                itemInProcess.originUrlMatch = originUrlMatch;
                                                itemInProcess.temp = true;
                                                itemInProcess.uuid = rbc.getStorageId();
                                                itemInProcess.insertOrUpdate();
                                            }

                                        }


                                        // On success the reply carries the item's name and content
                                        // type and the call ends. When saveValue fails after a
                                        // file write error it has already sent INTERNAL, and
                                        // SQL_ERROR follows here.
                                        if (saveValue(context, callId, listener, value, itemInProcess, contentType, Executor.SUCCESS_RESULT_RESULT_ERROR_CODE)){


                                            sendResultForPut(itemInProcess.getName(), itemInProcess.contentType, listener, callId);
                                            return;
                                        }
                                        listener.error(callId,"Can not save value", ModulesList.SQL_ERROR);
                                    }
                                } else {
                                    listener.error(callId, "Value can not be null or empty", Executor.PARAMETERS_ERROR);
                                }
                            } else {
                                listener.error(callId, "Key must be a key!!!", Executor.PARAMETERS_ERROR);
                            }
                        } catch (JSONException e) {
                            parametersError(callId, listener);
                            e.printStackTrace();
                        }
                    } else if (AppStorageNamespace.PUTMULTIPLE.equalsIgnoreCase(functionName)) {

                        try {
                            JSONObject paramsObj = new JSONObject(jsonParameters);
                            JSONArray items = null;
                            JSONObject options = null;
                            String strItems = null;
                            // data is read twice, as an array and as raw text, so the error branch
                            // below can tell a data member that is not an array from a missing
                            // one.
                            if (paramsObj.has("options")) {
                                options = paramsObj.optJSONObject("options");
                            }
                            if (paramsObj.has("data")) {
                                items = paramsObj.optJSONArray("data");
                                strItems = paramsObj.optString("data");
                            }
                            // An empty data array passes this test; the loop then does nothing and
                            // the reply is true.
                            if (items != null &&!TextUtils.isEmpty(strItems)) {
                                JSONObject itemJson = null;
                                String key = null;
                                String value = null;
                                String contentType = null;
                                boolean add = true;
                                // Cancellation through rbc.isCallDisabled is checked once, before
                                // any item is written, and not between items.
                                if (rbc.isCallDisabled(callId)) {
                                    listener.error(callId, "Execution interrupted", JSExecutor.EXECUTION_CANCELLED);
                                    return;
                                }
                                boolean putMultipleOk = true;
                                // Each data entry must be a JSON object; otherwise getJSONObject
                                // throws and the whole call fails as wrong parameters, after the
                                // earlier entries were saved.
                                for (int i = 0; i < items.length(); i++) {
                                    add = true;
                                    itemJson = items.getJSONObject(i);
                                    if (itemJson != null) {
                                        // Entries name their key in the name member, not in key as
                                        // put does.
                                        key = itemJson.optString("name");
                                        if (!TextUtils.isEmpty(key)) {
                                            KeyValueItem item = new KeyValueItem(rbc.getStorageId(), key);
                                            // Only keys that already have a row are written; an
                                            // entry for a new key is skipped without any reply.
                                            if (item._id > -1) {
                                                if (options != null) {
                                                    // A non-empty add array switches writing off unless
                                                    // it holds ifexists, or holds ifnotempty while the
                                                    // stored value is non-empty. For example, an add
                                                    // array of [ifnotempty] over a stored empty value
                                                    // skips the entry. Matching here is case-sensitive.
                                                    if (options.has("add")) {
                                                        JSONArray addOptions = options.optJSONArray("add");
                                                        if (addOptions != null && addOptions.length() > 0) {
                                                            add = false;
                                                            String addVal;
                                                            for (int j = 0; j < addOptions.length(); j++) {
                                                                addVal = addOptions.getString(j);
                                                                if ("ifexists".equals(addVal)) {
                                                                    add = true;
                                                                } else {
                                                                    if ("ifnotempty".equals(addVal) && !TextUtils.isEmpty(item.value)) {
                                                                        add = true;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                if (add) {
                                                    value = itemJson.optString("value");
                                                    if (value == null) {
                                                        value = "";
                                                    }
                                                    contentType = null;
                                                    // An empty value is stored as an empty string with
                                                    // content type text/plain, instead of being rejected
                                                    // as in put.
                                                    if (TextUtils.isEmpty(value)) {
                                                        value = "";
                                                        contentType = TEXT_PLAIN;
                                                    } else if (KeyValidator.isBase64AndFixImage(value)) {
                                                        final long userId = -1;
                                                        String hash = DBHelper.getSHA256(value);
                                                        BinaryItem binaryItem = new BinaryItem(rbc.getStorageId(),hash, System.currentTimeMillis(), value, userId);
                                                        value = String.valueOf(binaryItem._id);
                                                        contentType = ModulesList.BINARY_DATA;
                                                    }

                                                    // A fresh item for the same key is saved, separate
                                                    // from the one used above for the existence and add
                                                    // checks.
                                                    KeyValueItem itemToSave = new KeyValueItem(rbc.getStorageId(), key);

                                                    if (ModulesList.BINARY_DATA.equals(contentType) ) {
                                                        if (!(KeyValidator.isUuid(value) || KeyValidator.isInt(value))){
                                                            contentType = TEXT_PLAIN;
                                                            value = "";
                                                        }
                                                    }
                                                    // The first failed save stops the loop; entries
                                                    // saved before it stay stored, and the call answers
                                                    // DB insert error.
                                                    putMultipleOk = saveValue(context, callId,
                                                            listener, value, itemToSave, contentType, Executor.SUCCESS_RESULT_RESULT_ERROR_CODE);
                                                    if (!putMultipleOk) {
                                                        break;
                                                    }
                                                    // A null listener makes sendResultForPut do nothing,
                                                    // so the batch gets a single reply at the end.
                                                    sendResultForPut(key, itemToSave.contentType, null, callId);
                                                }
                                            }
                                        } else {
                                            // An entry with an empty name ends the call at once,
                                            // after the earlier entries have been saved.
                                            listener.error(callId, "Key must be cannot be null or empty", Executor.PARAMETERS_ERROR);
                                            return;
                                        }
                                    }
                                }
                                if (putMultipleOk) {
                                    listener.result(callId, "true", null);
                                } else {
                                    listener.error(callId, "DB insert error", ModulesList.SQL_ERROR);
                                }
                            } else {
                                // Here data is absent, or present but not an array. The text []
                                // can reach this point only as a string member, for example data
                                // set to the string [] rather than an empty array, and it answers
                                // EMPTY_INPUT; other non-array data answers INVALID_ARRAY, and a
                                // missing data member answers PARAMETERS_ERROR.
                                if (items == null && !TextUtils.isEmpty(strItems)) {
                                    if ("[]".equals(strItems)) {
                                        listener.error(callId, "No items to store", AppStorageNamespace.EMPTY_INPUT);
                                        return;
                                    } else {
                                        listener.error(callId, "Wrong parameters", Executor.INVALID_ARRAY);
                                        return;
                                    }
                                }
                                listener.error(callId, "Wrong parameters", Executor.PARAMETERS_ERROR);
                                return;
                            }
                        } catch (JSONException e) {
                            parametersError(callId, listener);
                            e.printStackTrace();
                        }

                    } else if (AppStorageNamespace.REMOVE.equalsIgnoreCase(functionName)) {
                        // Stays true unless the parameters are empty or do not parse; both cases
                        // are answered as wrong parameters at the end.
                        boolean jsonParametersFound = true;
                        JSONObject options = null;
                        if (!TextUtils.isEmpty(jsonParameters)) {
                            try {
                                JSONObject json = new JSONObject(jsonParameters);
                                String key = json.optString("key");
                                if (TextUtils.isEmpty(key)) {
                                    if (listener != null) {
                                        listener.error(callId, "Key cannot be null or empty", Executor.PARAMETERS_ERROR);
                                        return;
                                    }
                                }
                                if (json.has("options")) {
                                    options = json.optJSONObject("options");
                                }
                                boolean originUrlItemRemove = false;
                                boolean valueIsNotNullOrEmpty = false;
                                if (options != null) {
                                    // Recognised remove options, matched case-sensitively:
                                    // originStorageItem also deletes the related origin URL items,
                                    // and ifnotempty keeps an item whose value is empty.
                                    JSONArray removeOptions = options.optJSONArray("remove");

                                    if (removeOptions != null && removeOptions.length() > 0) {
                                        String currentOption;
                                        for (int i = 0; i < removeOptions.length(); i++) {
                                            currentOption = removeOptions.getString(i);
                                            if ("originStorageItem".equals(currentOption)) {
                                                originUrlItemRemove = true;
                                            } else if ("ifnotempty".equals(currentOption)) {
                                                valueIsNotNullOrEmpty = true;
                                            }
                                        }
                                    }
                                }


                                itemInProcess = new KeyValueItem(rbc.getStorageId(), key);
                                // An item whose userId is -1 is deleted and answered true at once,
                                // without the options or the existence check.
                                if (itemInProcess.userId == -1) {
                                    itemInProcess.delete();
                                    if (listener != null) {
                                        listener.result(callId, "true", null);
                                    }
                                } else {
                                    if (itemInProcess._id > -1) {

                                        // The origin URL items are deleted before the ifnotempty
                                        // test, so they are removed even when the item itself is
                                        // kept.
                                        if (originUrlItemRemove) {
                                            KeyValueItem.deleteOriginUrlItems(DBHelper.getInstance(context), rbc.getStorageId(), key);
                                        }
                                        boolean delete = true;
                                        // For example, a remove array of [ifnotempty] on a stored
                                        // empty value leaves the item in place and answers
                                        // NOT_REMOVED.
                                        if (valueIsNotNullOrEmpty && TextUtils.isEmpty(itemInProcess.value)) {
                                            delete = false;
                                        }
                                        if (delete) {
                                            itemInProcess.delete();
                                            if (listener != null) {
                                                listener.result(callId, "true", null);
                                            }
                                        } else {
                                            if (listener != null) {
                                                listener.error(callId, "Not removed", AppStorageNamespace.NOT_REMOVED);
                                            }
                                        }
                                    } else {
                                        // A key with no row is answered with the no-values code
                                        // rather than true.
                                        if (listener != null) {
                                            listener.error(callId, "Nothing to remove", Executor.SUCCESS_BUT_NO_VALUES_ERROR_CODE);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                jsonParametersFound = false;
                                e.printStackTrace();
                            }
                        } else {
                            jsonParametersFound = false;
                        }
                        if (!jsonParametersFound) {
                            if (listener != null) {
                                listener.error(callId, "Wrong parameters", Executor.PARAMETERS_ERROR);
                            }

                        }
                    } else if (AppStorageNamespace.REMOVEMULTIPLE.equalsIgnoreCase(functionName)) {
                        if (!TextUtils.isEmpty(jsonParameters)) {

                            try {
                                JSONObject jsonObject = new JSONObject(jsonParameters);
                                JSONArray items = null;
                                String key = null;
                                boolean removeExecuted = false;
                                // Unlike getMultiple, keys here is an array of objects, each
                                // carrying a key member.
                                if (jsonObject.has("keys")) {
                                    items = jsonObject.optJSONArray("keys");
                                }

                                if (items != null) {
                                    removeExecuted = true;
                                    JSONObject paramsObject;

                                    int size = items.length();
                                    boolean parseError = false;
                                    // Every entry is processed even after an empty key; the empty
                                    // key only turns the final reply into JSON_PARSE_ERROR. For an
                                    // entry with key a followed by one with an empty key, item a
                                    // is deleted and the call still answers parse error. Keys
                                    // without a row are skipped.
                                    for (int i = 0; i < size; i++) {
                                        paramsObject = items.getJSONObject(i);

                                        key = paramsObject.optString("key");

                                        if (!TextUtils.isEmpty(key)) {
                                            itemInProcess = new KeyValueItem(rbc.getStorageId(), key);
                                            if (itemInProcess._id > -1) {
                                                itemInProcess.delete();
                                            }
                                        } else {
                                            parseError = true;
                                        }
                                    }
                                    if (!parseError) {
                                        if (listener != null) {
                                            listener.result(callId, "true", null);
                                        }
                                    } else {
                                        if (listener != null) {
                                            listener.error(callId, "parse error", AppStorageNamespace.JSON_PARSE_ERROR);
                                        }
                                    }

                                }

                                // Reached when keys is missing or is not an array.
                                if (!removeExecuted) {
                                    if (listener != null) {
                                        listener.error(callId, "Wrong parameters", Executor.PARAMETERS_ERROR);
                                    }
                                }
                            } catch (JSONException e) {
                                parametersError(callId, listener);
                                e.printStackTrace();
                            }
                        } else {
                            parametersError(callId, listener);
                        }
                    } else if (AppStorageNamespace.REMOVEALL.equalsIgnoreCase(functionName)) {
                        if (!TextUtils.isEmpty(jsonParameters)) {
                            try {
                                JSONObject options = null;
                                JSONObject paramsObj = new JSONObject(jsonParameters);
                                // Defaults to the current storage id; keyNamespaceDependent false
                                // passes null in place of the storage id to the delete, with the
                                // current user still given.
                                boolean keyNameSpaceDependent = true;
                                if (paramsObj.has("options")) {
                                    options = paramsObj.optJSONObject("options");
                                }
                                if (options != null) {
                                    if (options.has("keyNamespaceDependent")) {
                                        keyNameSpaceDependent = options.optBoolean("keyNamespaceDependent");
                                    }
                                }
                                KeyValueItem.deleteAllKeyValueItemsForPrefixAndContentType(DBHelper.getInstance(context), UserItem.getCurrentUser(context, DBHelper.getInstance(context)),
                                        keyNameSpaceDependent ? rbc.getStorageId() : null, null, null, false);
                            } catch (JSONException e) {
                                parametersError(callId, listener);
                                e.printStackTrace();
                                return;
                            }
                        } else {
                            KeyValueItem.deleteAllKeyValueItemsForPrefixAndContentType(DBHelper.getInstance(context), UserItem.getCurrentUser(context, DBHelper.getInstance(context)),
                                    rbc.getStorageId(), null, null, false);
                        }
                        // The delete's outcome is not inspected, so any request that parses is
                        // answered true.
                        if (listener != null) {
                            listener.result(callId, "true", null);
                        }
                    } else if (AppStorageNamespace.GET.equalsIgnoreCase(functionName)) {
                        if (!TextUtils.isEmpty(jsonParameters)) {
                            boolean dataParameterFound = false;
                            try {
                                JSONObject json = new JSONObject(jsonParameters);
                                String key = json.optString("key");
                                if (TextUtils.isEmpty(key)) {
                                    if (listener != null) {
                                        listener.error(callId, "Key cannot be null or empty", Executor.PARAMETERS_ERROR);
                                    }
                                    return;
                                }

                                // Besides key, a data member must be present, with any value; the
                                // lookup and the reply are left to rbc.returnFound.
                                if (json.has("data")) {
                                    dataParameterFound = true;
                                    KeyValueItem itemInProgress = new KeyValueItem(rbc.getStorageId(), key);
                                    rbc.returnFound(context, callId, itemInProgress, listener);
                                }
                            } catch (JSONException e) {
                                // A parse error leaves dataParameterFound false, so it is answered
                                // as wrong parameters just below.
                                e.printStackTrace();
                            }
                            if (!dataParameterFound) {
                                if (listener != null) {
                                    listener.error(callId, "Wrong parameters", Executor.PARAMETERS_ERROR);
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.error(callId, "Wrong parameters", Executor.PARAMETERS_ERROR);
                            }
                        }
                    } else if (AppStorageNamespace.GETMULTIPLE.equalsIgnoreCase(functionName)) {
                        if (!TextUtils.isEmpty(jsonParameters)) {
                            JSONObject json = null;

                            try {
                                json = new JSONObject(jsonParameters);
                                JSONArray keys = null;
                                String data = null;
                                boolean hasDataParameter = false;
                                // optString returns a string for any member that is present, so
                                // any data member counts, whatever its value.
                                if (json.has("data")) {
                                    data = json.optString("data");
                                    if (data != null) {
                                        hasDataParameter = true;
                                    }
                                }
                                if (json.has("keys")) {
                                    keys = json.optJSONArray("keys");
                                }

                                if (keys != null && keys.length() > 0) {
                                    if (hasDataParameter) {
                                        JSONArray result = null;
                                        List<KeyValueItem> items = new ArrayList<KeyValueItem>();
                                        int size = keys.length();
                                        boolean executedCorrectly = true;
                                        String key = null;

                                        // Keys are plain strings; the first empty one stops the
                                        // loop and the call answers PARAMETERS_ERROR, while keys
                                        // without a row are skipped.
                                        for (int i = 0; i < size; i++) {
                                            key = keys.optString(i);
                                            if (TextUtils.isEmpty(key)) {
                                                executedCorrectly = false;
                                                break;
                                            }
                                            KeyValueItem item = new KeyValueItem(rbc.getStorageId(), key);
                                            if (item._id > -1) {
                                                items.add(item);
                                            }
                                        }
                                        if (executedCorrectly) {
                                            result = KeyValueItem.fillJsonArrayFrom(items, context, true);
                                            // An empty result counts as a success unless the
                                            // request has an options member, in which case it
                                            // answers Found nothing; a null result always answers
                                            // Found nothing.
                                            if (result != null && (result.length() > 0 || (!json.has("options")))) {
                                                if (listener != null) {
                                                    listener.result(callId, "'progress'", result.toString());
                                                }
                                            } else {
                                                if (listener != null) {
                                                    listener.error(callId, "Found nothing", Executor.SUCCESS_BUT_NO_VALUES_ERROR_CODE);
                                                }
                                            }
                                        } else if (listener != null) {
                                            listener.error(callId, "Key cannot be null or empty", Executor.PARAMETERS_ERROR);
                                        }
                                    } else {
                                        parametersError(callId, listener);
                                    }

                                } else {
                                    parametersError(callId, listener);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                listener.error(callId, null, Executor.PARAMETERS_ERROR);
                            }
                        } else {
                            parametersError(callId, listener);
                        }
                    } else if (AppStorageNamespace.GETALL.equalsIgnoreCase(functionName)) {
                        // getAll needs the DeviceItem for the storage id, which saveValue creates
                        // with the first stored value; before that, the call answers
                        // NOT_FOUND_USER.
                        DeviceItem deviceItem = DBHelper.getInstance(context).getDeviceItemByUUID(rbc.getStorageId());
                        if (deviceItem != null) {
                            if (!TextUtils.isEmpty(jsonParameters)) {
                                String data = null;
                                boolean hasDataParameter = false;
                                JSONObject json = null;
                                try {
                                    json = new JSONObject(jsonParameters);
                                    if (json.has(DATA)) {
                                        data = json.optString(DATA);
                                        if (data != null) {
                                            hasDataParameter = true;
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (hasDataParameter) {

                                    // temp is found by a substring search over the whole
                                    // lowercased parameter text. So options naming temp select the
                                    // temp query (last argument true), and so does any other text
                                    // holding those letters, such as a data value of attempt.
                                    if (jsonParameters.toLowerCase().contains("temp")) {
                                        List<KeyValueItem> items = KeyValueItem.getKeyValueItemsWithPrefixAndType(DBHelper.getInstance(context),
                                                UserItem.getCurrentUser(context, DBHelper.getInstance(context)), rbc.getStorageId(), null, null, false, true);
                                        JSONArray result = null;
                                        result = KeyValueItem.fillJsonArrayFrom(items, context, true);
                                        // json is non-null here, because hasDataParameter can only
                                        // be set after a successful parse. An empty list is
                                        // answered with no values only when options is present.
                                        if (result != null && (result.length() > 0 || (!json.has(OPTIONS)))) {
                                            if (listener != null) {
                                                listener.result(callId, "'progress'", result.toString());
                                            }
                                        } else {
                                            if (listener != null) {
                                                listener.error(callId, "No values", Executor.SUCCESS_BUT_NO_VALUES_ERROR_CODE);
                                            }
                                        }
                                    } else {
                                        List<KeyValueItem> items = KeyValueItem.getKeyValueItemsWithPrefixAndType(DBHelper.getInstance(context),
                                                UserItem.getCurrentUser(context, DBHelper.getInstance(context)), rbc.getStorageId(), null, null, false, false);
                                        JSONArray result = null;
                                        result = KeyValueItem.fillJsonArrayFrom(items, context, true);
                                        if (result != null && (result.length() > 0 || (!json.has(OPTIONS)))) {
                                            if (listener != null) {
                                                listener.result(callId, "'progress'", result.toString());
                                            }
                                        } else {
                                            if (listener != null) {
                                                listener.error(callId, "No values", Executor.SUCCESS_BUT_NO_VALUES_ERROR_CODE);
                                            }
                                        }
                                    }


                                } else {
                                    if (listener != null) {
                                        listener.error(callId, "Wrong parameters", Executor.PARAMETERS_ERROR);
                                    }
                                }
                            } else {
                                parametersError(callId, listener);
                            }
                        } else {
                            listener.error(callId, "DeviceItem not found", AppStorageNamespace.NOT_FOUND_USER);
                        }
                    }
                }
            }
        });
    }

    /**
     * Replies to put with an object holding key and contentType and with status true. A null
     * contentType leaves that member out, since put with a null value removes it. A null listener
     * makes the method do nothing.
     */
    final void sendResultForPut(final String key, final String contentType, final RBCAndroidBridgeInterface.ResultExecutionListener listener, final String callId) {
        if (listener != null) {
            JSONObject itemObject = new JSONObject();
            try {
                itemObject.put(KEY, key);
                itemObject.put(CONTENT_TYPE, contentType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            listener.result(callId, true, itemObject.toString());
        }
    }

    /**
     * Builds the same key and contentType object as sendResultForPut, but returns it instead of
     * sending it and skips contentType when it is empty.
     */
    private JSONObject getResultObject(String key, String contentType) {
        JSONObject itemObject = new JSONObject();
        try {
            itemObject.put("key", key);

            if (!TextUtils.isEmpty(contentType)) {
                itemObject.put(CONTENT_TYPE, contentType);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return itemObject;
    }

    /**
     * Writes value into item for the current user, or user id -1 when there is none, and reports
     * success as item._id above -1. A null value writes nothing, so the result just says whether
     * the row already existed. A 5000-char value is stored as LARGE_STRING with a file path and no
     * inline value; a 100-char value is stored inline as STRING with the path cleared.
     */
    final boolean saveValue(Context context, String callId, RBCAndroidBridgeInterface.ResultExecutionListener listener, String value,
                            KeyValueItem item, String contentType, int valueType) {
        String path = null;
        if (value != null) {
            UserItem user = UserItem.getCurrentUser(context, DBHelper.getInstance(context));
            long userId = -1;
            if (user != null) {
                userId = user.getId();
            }
            if (value.length() > MAX_VALUE_SIZE_IN_DB) {
                // A new item is inserted first, so its file is named after its own _id.
                if (item._id <= 0) {
                    item.insertOrUpdate();
                }
                // If the file write gives no path, the row is deleted, even one that existed
                // before this call, and INTERNAL is reported.
                path = FileStorageHelper.getInstance().putKeyValueItem(context, user, item._id, value);
                if (path != null) {
                    item.valueType = KeyValueItem.ContentType.LARGE_STRING;
                    item.path = path;
                    item.userId = userId;
                    item.value = null;
                } else {
                    item.delete();
                    if (listener != null) {
                        listener.error(callId, "Key not saved", ErrorCodes.INTERNAL);
                    }
                    return false;
                }
            } else {
                item.valueType = KeyValueItem.ContentType.STRING;
                item.value = value;
                item.userId = userId;
                item.path = null;
            }

            // Content type and storage id are set on both paths before the final write, so a
            // file-backed row also records them.
            item.contentType = contentType;

            item.uuid = rbc.getStorageId();

            item.insertOrUpdate();
            // A storage gets its DeviceItem with its first value, so that getAll answers for it.
            if (item._id > -1 && DBHelper.getInstance(context).getDeviceItemByUUID(item.uuid) == null) {
                DeviceItem deviceItem = new DeviceItem(DBHelper.getInstance(context));
                deviceItem.uuid = item.uuid;
                deviceItem.insertOrUpdate();
            }
        }
        return item._id > -1;
    }

    /**
     * Error code 4 is the wrong-parameters code used across the modules.
     */
    final void parametersError(String callId, RBCAndroidBridgeInterface.ResultExecutionListener listener) {
        if (listener != null) {
            listener.error(callId, "Wrong parameters", ErrorCodes.WRONG_PARAMETERS);
        }
    }

    /**
     * The lifecycle hooks do nothing; the module keeps no state of its own beyond the bridge
     * reference.
     */
    @Override
    public void onStopActivity(Context context) {

    }

    @Override
    public void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onResumeActivity(Context context) {

    }

    @Override
    public void onPauseActivity(Context context) {

    }

    @Override
    public void onDestroy(Context context) {

    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {

    }

    @Override
    public void stopTasks(Context context) {

    }

}
