/*
 * Filters a captured network record (a map of fields that includes request and response headers
 * and bodies) against a remote JSON config array. collectAttributes walks the config entries that
 * carry a conditions array and tests each condition with matchesConditions, which relies on
 * compareValues. On the first match it builds a copy in which headers are cut down by the map
 * version of filterObjectFields and bodies by the JSON-path version. When no condition matches,
 * the record copy comes back with the header and body fields removed. hasKey reports whether any
 * config entry names a key. All methods are static and share no state.
 */
package com.conviva.instrumentation.tracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {

    /**
     * This function was implemented basis conviva configuration provided from
     * dashboard for Network capture use cases and also handles multiple
     * conditions use cases Sample input Json- "collectattr": [ { "rsb":
     * ["car", "vehicleInfo.owner.userId"], "rsh": ["user-id"] }, { "rsb":
     * ["otherattr"], "rsh": ["otherheader"], "conditions": [ { "rqh":
     * [ ["otherheader", "equal"] ], "conditions": [ { "rqh": [
     * ["otherheader", "equal"] ], "rsh": [ ["*", "equal"] ], "rqav": [
     * ["*", "contains"] ], "rsav": [ ["*", "contains"] ] }, { "rqh": [
     * ["otherheader", "equal"] ], "rsh": [ ["user-id", "equal"] ], "rqav": [
     * ["*", "contains"] ], "rsav": [ ["*", "contains"] ] } ] }, { "rqh":
     * ["req_header_keyname"], "rqb": ["requestpayload.personinfo.level"],
     * "rsh": ["res_header_keyname1"], "rsb":
     * ["responsepayload.vehicleInfo"], "conditions": [ { "rqh": [
     * ["req_header_keyname", "equal"] ], "rqb": [
     * ["requestpayload.personinfo.level" ,"contains"] ], "conditions": [ {
     * "rqh": [ ["req_header_keyname, equal"] ], "rsh": [
     * ["res_header_keyname1", "equal"] ], "rqav": [ ["*", "equal"] ],
     * "rsav": [ [ "res_header_keyname2", "equal"] ] } ] } ] } ]
     * 
     * @param schemaObject
     *            - Schema data representing full Network capturing schema.
     * @param collectattr
     *            - Network capture config
     * @return Filtered network capture object that matches the configuration.
     */
    public static HashMap<String, Object> collectAttributes(HashMap<String, Object> schemaObject,
            JSONArray collectattr) {

        // These four fields are kept only in the filtered form a matching config entry asks for.
        // Every other record field passes through unchanged, both on a match and in the fallback.
        ArrayList<String> attrToFilter = new ArrayList<>(Arrays.asList(Constants.RESPONSE_BODY, Constants.REQUEST_BODY, Constants.RESPONSE_HEADERS, Constants.REQUEST_HEADERS)); 
        HashMap<String, Object> filteredObject = new HashMap<>();
        try {
            // Only entries that have a conditions array take part. An entry without one is skipped
            // entirely, even if it lists fields.
            if (collectattr != null && collectattr.length() > 0) {
                for (int i = 0; i < collectattr.length(); i++) {
                    JSONObject object = collectattr.getJSONObject(i);
                    if (object.has(Constants.REMOTE_CONFIG_NETWORK_REQUEST_CONDITIONS)) {
                        JSONArray conditions = object.getJSONArray(Constants.REMOTE_CONFIG_NETWORK_REQUEST_CONDITIONS);
                        for (int index = 0; index < conditions.length(); index++) {
                            JSONObject condition = conditions.getJSONObject(index);
                            // Conditions are alternatives. The first one that matches decides, its
                            // own entry's field lists shape the result, and the result is returned
                            // at once without looking at later conditions or entries.
                            if (matchesConditions(schemaObject, condition)) {
                                Iterator<Map.Entry<String, Object>> it = schemaObject.entrySet().iterator();
                                while (it.hasNext()) {
                                    Map.Entry<String, Object> set = it.next();
                                    String key = set.getKey();
                                    // Header and body fields are included only in filtered form. A
                                    // field that the entry doesn't list, or lists with an empty
                                    // array, is dropped rather than copied.
                                    if (attrToFilter.contains(key) && schemaObject.containsKey(key)) {
                                        try {
                                            // construct json based on conditions
                                            if (object.has(key) && object.get(key) instanceof JSONArray) {
                                                JSONArray jsonArray = (JSONArray) object.get(key);
                                                if (jsonArray.length() > 0) {
                                                    if (key.equals(Constants.RESPONSE_HEADERS) || key.equals(Constants.REQUEST_HEADERS)) {
                                                        Object value = schemaObject.get(key);

                                                        if(value instanceof  HashMap){
                                                            HashMap<?, ?> hashMapTemp = (HashMap) value;

                                                            // Copies into a String-keyed map so the typed filter
                                                            // can be called. A non-String key throws here, and
                                                            // the inner catch drops only this field.
                                                            HashMap<String, Object> hashMap  = new HashMap<String, Object>(hashMapTemp.size());
                                                            for (Map.Entry<?, ?> entry : hashMapTemp.entrySet()) {
                                                                // Header keys are strings, so each key
                                                                // can be cast to String.
                                                                hashMap.put((String)entry.getKey(), entry.getValue());
                                                            }

                                                            // The lookup ignores case on the config side: listed
                                                            // names are lowercased, so ["User-Id"] finds a
                                                            // stored "user-id" entry but not a stored "User-Id"
                                                            // one.
                                                            JSONObject filteredValue = filterObjectFields(hashMap,
                                                                    jsonArray, false);
                                                            // When no listed header is present, the field is
                                                            // left out altogether.
                                                            if (filteredValue.length() > 0) {
                                                                filteredObject.put(key, filteredValue);
                                                            }
                                                        }
                                                     } else if (key.equals(Constants.RESPONSE_BODY) || key.equals(Constants.REQUEST_BODY)) {
                                                        Object value = schemaObject.get(key);
                                                        if (value != null) {
                                                            // The body must be a String that holds JSON. Any
                                                            // other type throws at this cast, and the inner
                                                            // catch skips only this field, so the other fields
                                                            // are still filtered.
                                                            JSONObject filteredValue = filterObjectFields((String)value,
                                                                    jsonArray);

                                                            if(filteredValue != null && filteredValue.length() > 0){
                                                                filteredObject.put(key, filteredValue);
                                                            }
                                                           
                                                        }
                                                    }
                                                }
                                            }
                                         } catch (Exception e) {
                                                e.printStackTrace();
                                         }
                                    }
                                    else {
                                        // Fields that are not headers or bodies are put in as the
                                        // same objects the record holds.
                                        filteredObject.put(key, schemaObject.get(key));
                                    }
                                }
                                return filteredObject;
                            } 
                        }
                    }
                }

            }
        } catch (Exception e) {
             // A failure while reading the config, such as an element that is not an object, ends
             // the search and falls through to the fallback below.
             e.printStackTrace();
        }

        // Fallback when nothing matched: a shallow clone of the record with the four header and
        // body fields stripped, e.g. {"a":1, REQUEST_HEADERS:{...}} becomes {"a":1}.
        Object clonedValue = schemaObject.clone();
        if (clonedValue instanceof HashMap) {

            HashMap<?, ?> hashMapTemp = (HashMap) clonedValue;
               // Create a HashMap<String,Object> with initial capacity of the
               // map we're copying.
            if(!hashMapTemp.isEmpty()){
               HashMap<String, Object> hashMap = new HashMap<String, Object>(hashMapTemp.size());

               for (Map.Entry<?, ?> entry : hashMapTemp.entrySet()) {
                   // Schema keys are strings, so each key can be cast to String.
                   hashMap.put((String)entry.getKey(), entry.getValue());
               }

               if (!hashMap.isEmpty()) {
                   for (String field : attrToFilter) {
                       hashMap.remove(field);
                   }
                   return hashMap;
               }
            }

        }
        // This is reached only when the record is empty, and it returns an empty map.
        return filteredObject;
    }

    /**
     * Returns true only when every key of the condition matches (AND across keys) and, for each
     * key, at least one entry of its array matches (OR within a key). Each key is looked up
     * directly in the record, e.g. {"rqh":[["x","equal"]]} reads schemaObject.get("rqh"). An empty
     * condition or any failure gives false.
     */
    private static boolean matchesConditions(HashMap<String, Object> schemaObject, JSONObject condition) {
        try {
            boolean matchesConditions = false;

            Iterator<String> keys = condition.keys();
            while (keys.hasNext()) {
                String key = keys.next();

                Object values = condition.get(key);
                Object valueFromObject = schemaObject.get(key);

                // A key whose value is not a non-empty array runs no comparison and keeps the
                // previous key's result. As the first key, it therefore makes the whole condition
                // false.
                if (values instanceof JSONArray && ((JSONArray) values).length() > 0) {
                    JSONArray valuesArray = (JSONArray) values;

                    for (int index = 0; index < valuesArray.length(); index++) {
                        // Entries take three forms. A pair [value, operator] takes its operator
                        // from the second element, e.g. ["user-id","equal"] gives value "user-id"
                        // and operator "equal". A bare Boolean is compared with "equal", and any
                        // other bare value uses "contains".
                        String operator = "contains";
                        Object valueToCompare = valuesArray.get(index);

                        if (valueToCompare instanceof JSONArray && ((JSONArray) valueToCompare).length() >= 2) {
                            JSONArray valuesObject = (JSONArray) valueToCompare;
                            // If the second element is not a String, this cast throws and the
                            // catch below makes the whole condition false.
                            operator = (String) valuesObject.get(1);
                            valueToCompare = valuesObject.get(0);
                        }
                        else if(valueToCompare instanceof  Boolean){
                            operator = "equal";
                        }

                        // A map value is treated as headers: the condition value is tested against
                        // header names, not header values, and one matching name is enough. With
                        // an empty map no comparison runs and the previous result stands.
                        if (valueFromObject instanceof Map) {
                            // header conditions name a header: compare with each (lowercased) header name
                            Object headerName = valueToCompare instanceof String ? ((String) valueToCompare).toLowerCase() : valueToCompare;
                            for (Object name : ((Map<?, ?>) valueFromObject).keySet()) {
                                matchesConditions = compareValues(name, operator, headerName);
                                if (matchesConditions) {
                                    break;
                                }
                            }
                        } else {
                            matchesConditions = compareValues(valueFromObject, operator, valueToCompare);
                        }
                        if (matchesConditions) {
                            break;
                        }
                    }

                }
                // AND across keys: the first key with no matching entry ends the loop with false.
                if (!matchesConditions) {
                    break;
                }
            }

            return matchesConditions;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * This method reads the given list of field values from the input map and creates a new json containing the same
     * field values
     *
     * @param source        - input map containing fields
     * @param fieldsToCopy - list of fields whose values need to be copied to new json, the new json is expected to have
     *            the same field values as input map
     * @param caseSensitive - when false, field names are lowercased before lookup
     * @return json with the copied fields
     */
    private static JSONObject filterObjectFields(HashMap<String, Object> source, JSONArray fieldsToCopy, boolean caseSensitive) {
        JSONObject targetJSON = new JSONObject();
        HashMap<String, Object> target = new HashMap<>();
        try {
            for (int i = 0; i < fieldsToCopy.length(); i++) {
                String field = fieldsToCopy.getString(i);

                if (!caseSensitive) {
                    field = field.toLowerCase();
                }

                // Keys are looked up exactly as given after the optional lowercasing, and a listed
                // field that is absent from the source is skipped without notice.
                if (source.containsKey(field)) {
                    target.put(field, source.get(field));
                }
            }

            // The conversion happens only after the loop. A non-string entry in fieldsToCopy
            // throws before this point, so the method then returns an empty object even if earlier
            // fields matched.
            if (!target.isEmpty()) {
                targetJSON = new JSONObject(target);
                
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return targetJSON;
    }

    /**
     * This method reads the given list of field values from the input json and creates a new json containing the same
     * field values
     * 
     * @param jsonString
     *            - input json string containing fields
     * @param fieldsToCopy
     *            - list of dot-separated field paths whose values need to be copied to new json, the new json is
     *            expected to have the same field values as input json
     * @return json with the copied fields
     */
    private static JSONObject filterObjectFields(String jsonString, JSONArray fieldsToCopy) {

        // All paths are merged into this one target, so "a.b" and "a.c" applied to
        // {"a":{"b":1,"c":2,"d":3}} give {"a":{"b":1,"c":2}}.
        JSONObject target = new JSONObject();
        try {

            for (int i = 0; i < fieldsToCopy.length(); i++) {

                Object currentNode;
                JSONObject targetNode = target;
                try {
                    // The source is parsed again for every path because currentNode moves down the
                    // tree while walking. Text that is neither an object nor an array throws from
                    // the JSONArray parse into the outer catch, which returns what was built so
                    // far (nothing on the first path).
                    currentNode = new JSONObject(jsonString);
                } catch (Exception e) {
                    currentNode = new JSONArray(jsonString);
                }

                String field = fieldsToCopy.getString(i);

                // Each segment is an object key or, inside an array, a decimal index, e.g.
                // "vehicleInfo.owner.userId" or "cars.0".
                String[] keys = field.split("\\.");
                for (int index = 0; index < keys.length; index++) {
                    String key = keys[index];
                    // On the last segment, the leaf value is copied into the current target node,
                    // and that value may itself be an object or array.
                    if (index == keys.length - 1) {
                        if (targetNode != null) {

                            if (currentNode instanceof JSONArray) {
                                try {
                                    // A non-numeric segment on an array is ignored. An index out
                                    // of range makes opt return null, so nothing is stored under
                                    // the key.
                                    int keyIndex = Integer.parseInt(key);
                                    targetNode.put(key, ((JSONArray) currentNode).opt(keyIndex));
                                } catch (Exception e) {
                                }
                            } else if (currentNode instanceof JSONObject) {

                                // A missing leaf adds nothing, but the intermediate objects
                                // created for its path remain.
                                if (((JSONObject) currentNode).has(key)) {
                                    targetNode.put(key, ((JSONObject) currentNode).opt(key));
                                }
                            }

                        }
                    }
                    // otherwise keep diving in source and target JSONs
                    else {
                        // temp is the target child to descend into: either a fresh object or the
                        // one an earlier path already built under this key, which lets paths share
                        // prefixes.
                        Object temp = new JSONObject();
                        if (targetNode != null && targetNode.has(key)) {

                            if (targetNode.opt(key) instanceof JSONObject) {
                                temp = targetNode.optJSONObject(key);
                            } else if ((temp = targetNode.opt(key)) instanceof JSONArray) {
                                break;
                            }

                        }
                        Object el = null;
                        if (currentNode instanceof JSONArray) {

                            try {
                                int keyIndex = Integer.parseInt(key);
                                el = ((JSONArray) currentNode).opt(keyIndex);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {

                            el = ((JSONObject) currentNode).opt(key);
                        }

                        // Both object and array children are mirrored by an object in the target,
                        // so array positions become string keys: "cars.0" applied to
                        // {"cars":["a","b"]} yields {"cars":{"0":"a"}}.
                        if (el instanceof JSONObject) {
                            if (targetNode != null) {
                                targetNode.put(key, temp);
                                currentNode = el;
                                targetNode = targetNode.optJSONObject(key);

                            }

                        } else if (el instanceof JSONArray) {
                            if (targetNode != null) {
                                targetNode.put(key, temp);
                                currentNode = el;
                                targetNode = targetNode.optJSONObject(key);

                            }
                        } else {
                            // A missing or primitive intermediate value ends this path. Target
                            // objects already made for its prefix stay, so "a.b.c" applied to
                            // {"a":{"b":5}} leaves {"a":{}}.
                            break;
                        }

                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return target;
    }

    /**
     * Compares one record value with one condition value under the named operator. Any exception,
     * such as a null record value reaching equals or toString, yields false.
     */
    private static boolean compareValues(Object valueFromNetworkRequest, String operator, Object valueFromCondition) {
        try {
            // Wildcard: when both values are strings, a condition value of "*" (with spaces
            // allowed around it) matches under every operator, including "!=".
            if (valueFromNetworkRequest instanceof String && valueFromCondition instanceof String) {
                String value = (String) valueFromCondition;
                if (value != null && !value.trim().isEmpty() && value.trim().equals("*")) {
                    return true;
                }
            }
            switch (operator) {
            // "==" and "equal" both use Object.equals, so the types must agree: Integer 200 does
            // not equal String "200".
            case "==":
                return valueFromNetworkRequest.equals(valueFromCondition);
            case "!=":
                return !(valueFromNetworkRequest.equals(valueFromCondition));
            // This is a substring test that ignores case. Between two strings an empty condition
            // never matches, while other types are compared through toString, e.g. 200 contains
            // "20" is true.
            case "contains":
                if (valueFromNetworkRequest instanceof String && valueFromCondition instanceof String) {
                    return !((String) valueFromCondition).isEmpty()
                            && ((String) valueFromNetworkRequest)
                                    .toLowerCase()
                                    .contains(((String) valueFromCondition).toLowerCase());
                } else {
                    return
                            valueFromNetworkRequest.toString().toLowerCase().contains(valueFromCondition.toString().toLowerCase());
                }
            // The ordering operators apply only when both sides are Integer. Any other types, such
            // as Long, Double or String, fall through to the final false.
            case ">":
                if (valueFromNetworkRequest instanceof Integer && valueFromCondition instanceof Integer) {
                    return ((int)valueFromNetworkRequest) > (int)valueFromCondition;
                }
                break;
            case "<":
                if (valueFromNetworkRequest instanceof Integer && valueFromCondition instanceof Integer) {
                    return ((int)valueFromNetworkRequest) < (int)valueFromCondition;
                }
                break;
            case ">=":
                if (valueFromNetworkRequest instanceof Integer && valueFromCondition instanceof Integer) {
                    return ((int)valueFromNetworkRequest) >= (int)valueFromCondition;
                }
                break;
            case "<=":
                if (valueFromNetworkRequest instanceof Integer && valueFromCondition instanceof Integer) {
                    return ((int)valueFromNetworkRequest) <= (int)valueFromCondition;
                }
                break;
            case "equal":
                return valueFromNetworkRequest.equals(valueFromCondition);
            // Unknown operators never match.
            default:
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**Returns true if any object in the array has the given key
     * @param key
     * @param collectattr
     * @return boolean
     */
    public static  boolean hasKey(String key, JSONArray collectattr ) {
        // A non-object element throws out of the loop, so the result is false unless an earlier
        // element already had the key.
        try {
            if (collectattr != null && collectattr.length() > 0) {
                for (int i = 0; i < collectattr.length(); i++) {
                    JSONObject object = collectattr.getJSONObject(i);
                    if (object != null && object.has(key)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
