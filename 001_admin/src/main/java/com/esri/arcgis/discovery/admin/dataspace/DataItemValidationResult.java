/*
 * Holds the outcome of validating one data item at one path, as a valid flag and a message, and
 * converts such outcomes to and from JSON and log text. A caller builds a result from item and
 * path, then calls putIsValid, which adds a default message only if none was set. fromJSON follows
 * the same order, so a non-empty message read from JSON replaces that default. convertToJSON and
 * convertFromJSON wrap results in a per-machine payload whose overall status is success only when
 * every result is valid, and convertToJSON1 and convertFromJSON1 do the same for a single result.
 * JSON keys and default message parts come from the strings table built once at class load.
 */
package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

import java.util.ArrayList;
import java.util.List;

public class DataItemValidationResult {

  public static final String STATUS_SUCCEESS = "success";
  public static final String STATUS_ERROR = "error";
  public static final String STATE_SUCCEEDED = "SUCCEEDED";
  public static final String STATE_FAILED = "FAILED";

  public static final String TAG_MACHINE = "machine";
  public static final String TAG_MACHINES = "machines";
  public static final String TAG_DATAITEMS = "dataItems";
  public static final String TAG_DATAITEM = "dataItem";
  public static final String TAG_PATH = "path";
  public static final String TAG_STATUS = "status";
  public static final String TAG_STATE = "validationState";
  public static final String TAG_MESSAGE = "message";

  private String message = null;
  private String dataItem = null;
  private String dataPath = null;
  private boolean valid = false;

  /**
   * Filled by the static block; code reads indexes 0 through 17, matching the 18 entries built
   * there.
   */
  private static final String[] strings;

  // decodes the XOR-encoded string table
  static {
    // One entry per index used by the class; adding, removing or reordering entries shifts every
    // strings[...] lookup below.
    String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
    String[] ss = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++) {
      char[] chars = encoded[n].toCharArray();
      int ix = 0;
      while (ix < chars.length) {
        int key;
        // The key cycles with the character position: position 7 gives 7 % 5 = 2 and key 99, and
        // position 10 gives 0 and key 55.
        switch (ix % 5) {
        case 0:
          key = 55;
          break;

        case 1:
          key = 119;
          break;

        case 2:
          key = 99;
          break;

        case 3:
          key = 1;
          break;

        default:
          key = 65;
          break;
        }
        chars[ix] = (char) (chars[ix] ^ key);
        ix++;
      }
      ss[n] = new String(chars).intern();
    }
    strings = ss;
  }

  /**
   * A new result starts invalid with no message; its state is set afterwards through putIsValid
   * and putMessage.
   */
  public DataItemValidationResult(String dataItem, String dataPath) throws Exception {
    this.dataItem = dataItem;
    this.dataPath = dataPath;
  }

  public String getDataPath() {
    return this.dataPath;
  }

  public String getDataItem() {
    return this.dataItem;
  }

  public String getMessage() {
    return this.message;
  }

  /**
   * Overwrites any message, including the default that putIsValid generated.
   */
  public void putMessage(String message) {
    this.message = message;
  }

  public boolean isValid() {
    return this.valid;
  }

  /**
   * The default message is built from table entries chosen by the flag, and only when no message
   * exists yet, so a second putIsValid call with the other flag keeps the first wording.
   */
  public void putIsValid(boolean isValid) {
    this.valid = isValid;
    if (this.message == null) {
      this.message = strings[16] + (isValid ? strings[17] : strings[15]);
    }
  }

  /**
   * The state is written as STATE_SUCCEEDED or STATE_FAILED, never as a boolean.
   */
  public JSONObject toJSON() {
    JSONObject jsonObj = new JSONObject();
    jsonObj.put(strings[8], this.dataItem);
    jsonObj.put(strings[7], this.dataPath);
    jsonObj.put(strings[9], valid ? STATE_SUCCEEDED : STATE_FAILED);
    jsonObj.put(strings[6], this.message);
    return jsonObj;
  }

  public static DataItemValidationResult fromJSON(JSONObject jsonObj) throws Exception {
    Args.checkForNull(new Object[] { jsonObj });
    DataItemValidationResult result =
        new DataItemValidationResult(jsonObj.getString(strings[2]), jsonObj.getString(strings[1]));
    
    // The state is compared case-insensitively with one table entry; any other value marks the
    // result invalid.
    if (jsonObj.getString(strings[5]).equalsIgnoreCase(strings[4])) {
      result.putIsValid(true);
    } else {
      result.putIsValid(false);
    }

    // putIsValid has already set a default message, so only a non-empty string from JSON replaces
    // it.
    String message = jsonObj.optString(strings[3]);
    if (!message.isEmpty()) {
      result.putMessage(message);
    }
    return result;
  }

  public static List<DataItemValidationResult> convertFromJSON(JSONObject jsonObj) throws Exception {
    Args.checkForNull(new Object[] { jsonObj });
    List<DataItemValidationResult> results = new ArrayList<DataItemValidationResult> ();
 
    // Each array element is parsed by fromJSON in order, and the first exception aborts the whole
    // list.
    JSONArray jsonArray = jsonObj.getJSONArray(strings[0]);
    
    for (int i=0; i<jsonArray.length(); i++) {
      results.add(fromJSON(jsonArray.getJSONObject(i)));
    }
    return results;
  }

  public static JSONObject convertToJSON(List<DataItemValidationResult> results, String machineName) {
      
    // Starts true, so an empty list yields the success status; a single invalid result turns it
    // false for the rest of the loop.
    boolean success = true;
    JSONObject jsonObj = null;
    JSONArray jsonArray = new JSONArray();
    
    for (DataItemValidationResult result : results) {
        jsonArray.put(result.toJSON());
        success &= result.isValid();
    }

    // construct the overall JSON payload
    jsonObj = new JSONObject();
    jsonObj.put(strings[13], machineName);
    jsonObj.put(strings[11], success ? strings[10] : strings[14]);
    jsonObj.put(strings[12], jsonArray);
    return jsonObj;
  }
  
  /**
   * Returns an empty string when the list is empty or all results are valid; otherwise each
   * invalid result's toString is joined with newlines and wrapped in the validation-failed message
   * for the machine.
   */
  public static String convertToString(List<DataItemValidationResult> results, String machineName) {

    String str = "";
    boolean success = true;
    
    for (DataItemValidationResult result : results) {
      if (!result.isValid()) {
        str += result.toString() + "\n";
        success = false;
      }
    }

    if (!success) {
        str = AgsadminLogCode.IMPORT_SITE_DATA_STORE_VALIDATION_FAILED.params(  machineName,
                                                                                str).message();
    }
    return str;
  }
  // converts JSON related to a single DataItemValidationResult
  public static DataItemValidationResult convertFromJSON1(JSONObject jsonObj) throws Exception {
      Args.checkForNull(new Object[] { jsonObj });
      // Reads only the first element; an empty array makes get(0) throw IndexOutOfBoundsException.
      return convertFromJSON(jsonObj).get(0);
  }

  /**
   * Wraps the single result in a one-element list so the payload has the same shape as for many
   * results.
   */
  public static JSONObject convertToJSON1(DataItemValidationResult result, String machineName) {
      List<DataItemValidationResult> results = new ArrayList<DataItemValidationResult> ();
      results.add(result);
      return convertToJSON(results, machineName);
  }

  /**
   * Returns a new list in input order; null or empty input gives an empty list rather than null.
   */
  public static List<DataItemValidationResult> getAllInvalid(List<DataItemValidationResult> results) {
      List<DataItemValidationResult> invalidResults = new ArrayList<DataItemValidationResult> ();
      
      if ((results != null) && (results.size() > 0)) {
          for (DataItemValidationResult result : results) {
              if (!result.isValid()) {
                  invalidResults.add(result);
              }
          }
      }
      return invalidResults;
  }
  
  @Override
  public String toString() {
    // Invalid results report item, path and message; valid ones report only the item.
    return !this.valid ? AgsadminLogCode.IMPORT_SITE_DATA_ITEM_VALIDATION_MSG.params(this.dataItem, this.dataPath, this.message).message() : 
      AgsadminLogCode.IMPORT_SITE_DATA_ITEM_VALDIATION_SUCCEEDED.params(this.dataItem).message();
  }
}
