/*
 * Decides whether a login name and password grant access by asking SSOManager.validate for a
 * token. An invalid password, an unknown user or a null token each yields false.
 */
package com.quaretec.asu.server;

import com.quaretec.shr.ui.login.PasswordInvalidException;
import com.quaretec.shr.ui.login.SSOManager;
import com.quaretec.shr.ui.login.UserDoesNotExistException;

public class ASUAuthenticator 
{
    /**
     * Does nothing, so isAccessAllowed relies on no earlier setup from it.
     */
    public static void init()
    {
    }

    public static boolean isAccessAllowed(String loginName, String password)
    {
		String ssoToken;
		try
		{
			ssoToken = SSOManager.validate(loginName, password);
		}
		catch (PasswordInvalidException pie)
		{
			return false;
		}
	    catch (UserDoesNotExistException udnee)
		{
	        return false;
	    }

    	if (ssoToken == null)
    		return false;

		return true;
    }
}
