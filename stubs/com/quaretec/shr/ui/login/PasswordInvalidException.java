// Stand-in for the maker's platform class com.quaretec.shr.ui.login.PasswordInvalidException: wrong password at sign-in.
package com.quaretec.shr.ui.login;

import com.quaretec.shr.util.exceptions.EpiException;

public class PasswordInvalidException extends EpiException {
    public PasswordInvalidException(String login) {
        super("EXP_SSO_PASSWORD_INVALID", "Invalid password for user {0}", new Object[] {login});
    }
}
