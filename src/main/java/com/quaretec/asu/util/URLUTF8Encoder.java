package com.quaretec.asu.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Encodes a string for a URL query: UTF-8 bytes as %XX, a space as '+'.
 */
public class URLUTF8Encoder {

  public static String encode(String s) {
    if (s == null) {
      return null;
    }
    try {
      return URLEncoder.encode(s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
