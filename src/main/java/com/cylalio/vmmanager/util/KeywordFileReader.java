/*
 * Loads a file of keyword=value lines into a map from each keyword to all of its values in file
 * order, then answers lookups from memory. The typed getters all go through getValue, which
 * returns only the first value stored for a keyword.
 */
package com.cylalio.vmmanager.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeywordFileReader {
   private Map<String, List<String>> mMap;

   public KeywordFileReader(File keywordFile) throws Exception  {
      mMap = new HashMap<String, List<String>>();
      // The whole file is read and closed here, so close() has nothing left to do.
      BufferedReader reader = new BufferedReader(new FileReader(keywordFile));
      String keyword, value;
      int index;
      String line;
      try {
         while ((line = reader.readLine()) != null) {
            index = line.indexOf("=");
            // Lines without '=', or with it in first place, are skipped. The key is kept untrimmed
            // while the value is trimmed, so "a = 1" stores the key "a " with the value "1".
            if (index > 0) {
               keyword = line.substring(0, index);
               value = line.substring(index+1).trim();
               List<String> list = mMap.get(keyword);
               if (list == null) {
                  list = new ArrayList<String>();
                  mMap.put(keyword, list);
               }
               list.add(value);
            }
         }
      } finally {
         reader.close();
      }
   }
   public void close() {
   }

   public String getValue(String keyword) {
      List<String> list = mMap.get(keyword);
      if (list == null) {
         return null;
      }
      return list.get(0);
   }
   /**
    * A missing keyword yields null, which Integer.parseInt rejects with a NumberFormatException,
    * as it does non-numeric text.
    */
   public int getIntValue(String keyword) throws Exception {
      String value = getValue(keyword);
      return Integer.parseInt(value);
   }
   public long getLongValue(String keyword) throws Exception {
      String value = getValue(keyword);
      return Long.parseLong(value);
   }
   /**
    * Only a case-insensitive "true" gives true. A missing keyword or any other text gives false.
    */
   public boolean getBooleanValue(String keyword) {
      boolean returnValue = false;
      String value = getValue(keyword);
      if (value != null) {
         if (value.equalsIgnoreCase("true")) {
            returnValue = true;
         }
      }
      return returnValue;
   }
   public String[] getValueArray(String keyword) {
      List<String> list = mMap.get(keyword);
      if (list == null) {
         return null;
      }
      return list.toArray(new String[0]);
   }
}
