// Stand-in for the maker's platform class com.quaretec.shr.ui.login.UserDoesNotExistException: unknown user at sign-in.
package com.quaretec.shr.ui.login;

import com.quaretec.shr.util.exceptions.EpiException;

public class UserDoesNotExistException extends EpiException {
    public UserDoesNotExistException(String login) {
        super("EXP_SSO_USER_DOES_NOT_EXIST", "User {0} does not exist", new Object[] {login});
    }
}
