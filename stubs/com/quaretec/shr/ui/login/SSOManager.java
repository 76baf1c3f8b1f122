// Stand-in for the maker's platform class com.quaretec.shr.ui.login.SSOManager: signs in the users of the settings (asu.user.*) and keeps their tokens.
package com.quaretec.shr.ui.login;

import com.quaretec.shr.sso.client.ComponentRegistry;
import com.quaretec.shr.util.config.ConfigService;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

public class SSOManager {
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<String, String>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final ComponentRegistry REGISTRY = new ComponentRegistry();

    /** Signs the user in; returns a new sign-in token. */
    public static String validate(String login, String password) throws PasswordInvalidException, UserDoesNotExistException {
        String expected = ConfigService.getInstance().getString("asu.user." + login + ".password");
        if (login == null || expected == null) throw new UserDoesNotExistException(login);
        if (!expected.equals(password)) throw new PasswordInvalidException(login);
        String token = new BigInteger(130, RANDOM).toString(32);
        TOKENS.put(token, login);
        return token;
    }

    /** As validate(login, password); the flag makes no difference here. */
    public static String validate(String login, String password, boolean flag) throws PasswordInvalidException,
            UserDoesNotExistException {
        return validate(login, password);
    }

    /** The login signed in with this token, or null. */
    public static String getUserID(String token) { return token == null ? null : TOKENS.get(token); }

    /** The valid sign-in token the request carries as parameter or attribute, or null. */
    public static String validateSession(HttpServletRequest request) {
        String name = REGISTRY.getSessionID().getEpiSessionName();
        Object token = request.getParameter(name);
        if (token == null) token = request.getAttribute(name);
        return token != null && getUserID(token.toString()) != null ? token.toString() : null;
    }

    public static ComponentRegistry getComponentRegistry() { return REGISTRY; }
}
