// Stand-in for the maker's platform interface com.quaretec.shr.util.message.MessageUtilContext: the values of a message template's tokens.
package com.quaretec.shr.util.message;

public interface MessageUtilContext {
    String get(String token);
}
