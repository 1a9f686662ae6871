/*
 * Makes deep copies of org.json arrays and objects in which every java.util.Date value becomes a
 * string in the pattern yyyy-MM-dd HH:mm:ss.SSS. Arrays and objects recurse into each other, so
 * Dates at any depth are converted, and all other values are copied as they are. The timezone
 * argument sets the formatter's zone; null leaves the device default. For example, a Date of epoch
 * 0 with a UTC timezone becomes "1970-01-01 00:00:00.000".
 */
package app.core;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonDateUtils {
   public static JSONArray convertDatesInArray(JSONArray jsonArray, TimeZone timezone) {
      JSONArray resultArray = new JSONArray();

      for(int i = 0; i < jsonArray.length(); ++i) {
         Object obj = jsonArray.opt(i);
         // opt returns null for a Java null element, which is dropped, so [a, null, b] becomes [a,
         // b] with b moved to index 1; JSONObject.NULL is not null and is copied.
         if (obj != null) {
            if (obj instanceof Date) {
               // A new formatter is built for each Date, so no formatter instance is shared
               // between calls.
               SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
               if (timezone != null) {
                  sdf.setTimeZone(timezone);
               }

               String dateString = sdf.format((Date)obj);
               resultArray.put(dateString);
            } else if (obj instanceof JSONArray) {
               JSONArray convertedArray = convertDatesInArray((JSONArray)obj, timezone);
               resultArray.put(convertedArray);
            } else if (obj instanceof JSONObject) {
               JSONObject convertedObject = convertDatesInObject((JSONObject)obj, timezone);
               resultArray.put(convertedObject);
            } else {
               resultArray.put(obj);
            }
         }
      }

      return resultArray;
   }

   public static JSONObject convertDatesInObject(JSONObject jsonObject, TimeZone timezone) {
      JSONObject result = new JSONObject();
      Iterator keys = jsonObject.keys();

      while(keys.hasNext()) {
         String key = (String)keys.next();

         try {
            Object value = jsonObject.get(key);
            if (value instanceof Date) {
               SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
               if (timezone != null) {
                  sdf.setTimeZone(timezone);
               }

               String dateString = sdf.format((Date)value);
               result.put(key, dateString);
            } else if (value instanceof JSONArray) {
               JSONArray convertedArray = convertDatesInArray((JSONArray)value, timezone);
               result.put(key, convertedArray);
            } else if (value instanceof JSONObject) {
               JSONObject convertedObject = convertDatesInObject((JSONObject)value, timezone);
               result.put(key, convertedObject);
            } else {
               result.put(key, value);
            }
         } catch (JSONException e) {
            e.printStackTrace();
         }
      }

      return result;
   }

   /**
    * Writes the converted entries into existingObject instead of a new object: keys in both are
    * overwritten and keys only in existingObject stay. A JSONException stops the loop and
    * propagates, with the earlier keys already written.
    */
   public static void convertDatesInto(JSONObject jsonObject, JSONObject existingObject, TimeZone timezone) throws JSONException {
      Iterator it = jsonObject.keys();

      while(it.hasNext()) {
         String key = (String)it.next();
         Object value = jsonObject.get(key);
         if (value instanceof Date) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
            if (timezone != null) {
               sdf.setTimeZone(timezone);
            }

            String dateString = sdf.format((Date)value);
            existingObject.put(key, dateString);
         } else if (value instanceof JSONArray) {
            JSONArray convertedArray = convertDatesInArray((JSONArray)value, timezone);
            existingObject.put(key, convertedArray);
         } else if (value instanceof JSONObject) {
            JSONObject convertedObject = convertDatesInObject((JSONObject)value, timezone);
            existingObject.put(key, convertedObject);
         } else {
            existingObject.put(key, value);
         }
      }

   }
}
