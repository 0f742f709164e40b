package com.cyvodex.messaging;

import com.google.gson.Gson;

/**
 * Base of every settings class. Settings are read from JSON; fields absent from the JSON keep the
 * defaults that their class gives them.
 */
public class Settings {

  public static <T extends Settings> T fromJson(String json, Class<T> type) {
    return new Gson().fromJson(json, type);
  }
}
