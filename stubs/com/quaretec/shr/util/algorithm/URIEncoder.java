// Stand-in for the maker's platform class com.quaretec.shr.util.algorithm.URIEncoder: percent-encodes a URI component (UTF-8).
package com.quaretec.shr.util.algorithm;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class URIEncoder {
    public static String encodeURI(String text) {
        if (text == null) return null;
        try {
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
