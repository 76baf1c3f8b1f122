package com.quaretec.asu.jsp;

import com.quaretec.asu.metadata.Chain;
import com.quaretec.asu.metadata.ChainManager;
import com.quaretec.asu.server.IDialogConstants;
import com.quaretec.asu.util.DialogUtil;
import com.quaretec.shr.metadata.Metadata;
import com.quaretec.shr.ui.login.SSOManager;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

public class JSPUtil implements IDialogConstants
{
    // Use this method to retrieve information about the Chain, so that the 
    // Tag library can use these values for display, logic and formatting purposes
    //
    // Note that this code will not fail under any exception conditions, it will 
    // just return a ChainInfo holding whatever could be found.
    public static ChainInfo getChainInfo(ServletRequest req)
    {
        // Defaults returned for any command other than start or unpark: an empty title and a
        // completion time of 0.
        ChainInfo ci = new ChainInfo();
        ci.chainTitle = "";
        ci.completionTime = 0;
        String chainName = null;
        
        String userId = null;
        try
        {
            String deploymentDomain=null;
            // With no cmd parameter this comparison throws, and the catch below returns the
            // defaults with chainTitle null.
            if(DialogUtil.getParameter((HttpServletRequest)req,"cmd").equals("start"))
            {
                chainName = DialogUtil.getParameter((HttpServletRequest)req,"chain");
                if(chainName == null)
                    chainName = DialogUtil.getParameter((HttpServletRequest)req,"dialog");
                
                deploymentDomain = DialogUtil.getParameter((HttpServletRequest)req,"deployment");
                
                // The domain falls back to the user's preference only when the request carries a
                // session token that resolves to a user; otherwise it stays null.
                if(deploymentDomain == null)
                {
                    String newSessionToken = DialogUtil.validateRequest((HttpServletRequest)req);
                    if(newSessionToken!=null)
                    {
                        userId = SSOManager.getUserID(newSessionToken);
                        if(userId != null)
                        {
                            deploymentDomain = DialogUtil.getUserPreference(userId,"ref-code-Dialog-Depl-Domain");
                        
                        }
                    }
                }
            }
            else if(DialogUtil.getParameter((HttpServletRequest)req,"cmd").equals("unpark"))
            {
                // nothing to do when you are unparking, since we have not enough information
                // about the specific chain we are unparking. We could find this out, but 
                // at the expense of extra processing time. For now, just let this fall through.
            }
            else
            {
                // Only start and unpark go on to the chain lookup.
                return ci;
            }
            
            // On unpark, chainName and deploymentDomain are both still null when this lookup runs.
            ChainManager cm = (ChainManager)Metadata.getInstance(System.getProperty("application.name")).getManager("ChainManager");
            Chain chain = cm.getChain(chainName,deploymentDomain);
            // The title shown is the requested chain name, not a value read from the chain.
            ci.chainTitle = chainName;
            ci.completionTime = chain.completion_time;
        }
        catch(Exception ex)
        { 
            // Any failure keeps whatever name was found so far, which may be null, and leaves
            // completionTime at 0.
            ci.chainTitle = chainName;
        }
        return ci;
    }
    
    //----------------------------------------------------------------------------
    /**
     * ChainInfo is a structure (not a class) that is returned by getChainInfo 
     * with information about the chain (in order to simplify display, logic and 
     * formatting)
     */ 
    //----------------------------------------------------------------------------
    public static class ChainInfo
    {
        public String chainTitle;
        public int completionTime;
    }    
}
