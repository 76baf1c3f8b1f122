/*
 * Runs one dialog command per JSP request and leaves the result in a page attribute named
 * "content", which the ifdef, ifndef and output tags later read. doEndTag reads the "cmd"
 * parameter and resolves a security handle, which sets either a user context or an anonymous one
 * on the service manager. It then derives the locale, dialog name, deployment domain and related
 * object reference, and calls the matching DialogService method. For commands that return a form,
 * it wraps the returned form pieces and hidden fields into one "page" string. Dialog errors become
 * "terminate" and "error" entries instead of exceptions, and the user context is cleared on every
 * exit.
 */
package com.quaretec.asu.jsp;

import com.quaretec.asu.exception.EpiDialogException;
import com.quaretec.asu.metadata.Chain;
import com.quaretec.asu.metadata.ChainManager;
import com.quaretec.asu.metadata.ChainParam;
import com.quaretec.asu.server.ASUGlobal;
import com.quaretec.asu.server.DialogService;
import com.quaretec.asu.server.DialogServiceBean;
import com.quaretec.asu.server.IDialogConstants;
import com.quaretec.asu.util.DialogUtil;
import com.quaretec.asu.util.TextUtil;
import com.quaretec.shr.data.bio.BioRef;
import com.quaretec.shr.metadata.Metadata;
import com.quaretec.shr.sf.EpnyServiceManager;
import com.quaretec.shr.sf.EpnyServiceManagerFactory;
import com.quaretec.shr.sf.util.EpnyServiceManagerServer;
import com.quaretec.shr.sf.util.EpnyUserContext;
import com.quaretec.shr.sf.util.EpnyUserContextImpl;
import com.quaretec.shr.ui.login.SSOManager;
import com.quaretec.shr.util.algorithm.URIEncoder;
import com.quaretec.shr.util.logging.ILoggerCategory;
import com.quaretec.shr.util.logging.LoggerFactory;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

//----------------------------------------------------------------------------
/**
 * This is the main execute tag. It will act as a dispatching
 * tag for all the individual commands.
 */ 
//----------------------------------------------------------------------------
public class TagExecute extends TagSupport implements IDialogConstants{

    //----------------------------------------------------------------------------
    /**
     * just skip the body and let doEndTag() do the real work
     */ 
    //----------------------------------------------------------------------------
    public int doStartTag() throws JspException
    {
        // Any tag body is ignored; every result is produced in doEndTag after the whole tag has
        // been parsed.
        return SKIP_BODY;
    }

    //----------------------------------------------------------------------------
    /**
     * Process body, substitute parameters and assemble final output string
     */ 
    //----------------------------------------------------------------------------
	public int doEndTag() throws JspException 
	{
        // These are declared outside the try so the EpiDialogException handler can still reach
        // content and locale; if the failure comes before they are set (for example, a missing
        // cmd), locale is still null there.
        String securityHandle            = null;
        String userId					 = null;
        String locale				     = null;
        HashMap content                  = null;
        String dialogName                = null;
        String convBioRef                = null;
        String deploymentDomain          = null;
        BioRef relatedBiosRef            = null;
        HashMap questionAnswers          = null;
        String startPage                 = null;
        int responseID                   = 0;
        String toNode                    = null;
        EpnyServiceManager esm           = null;
        try 
        {  
        	HttpServletRequest req     = (HttpServletRequest)pageContext.getRequest();
        	HttpServletResponse resp   = (HttpServletResponse)pageContext.getResponse();
        	
            //Validate the command that has been passed in.
            String cmd = DialogUtil.getParameter(req,"cmd");
            // Throwing EpiDialogException instead of returning early sends the problem to the
            // handler below, so the page renders an "error" entry rather than failing with a
            // JspException.
            if(cmd==null)
                throw new EpiDialogException("EXP_DIALOGS_CMD_MISSING","Command argument missing");
            if(!isValidCommand(cmd))
                throw new EpiDialogException("EXP_DIALOGS_INVALID_COMMAND","Invalid Dialogs command {0}",new Object[]{cmd});
 
            //Get the EpnyServiceManager instance and try to validate the session.
            esm = EpnyServiceManagerFactory.getInstance();
            // Session resolution order: ListParkedDialogs uses only the session held in the
            // HTTPSession attribute, while every other command tries SSO first and falls back to
            // the attribute when SSO returns null.
            try{
            	//For ListParkedDialogs, don't try to get an SSO session. Just use
            	//the session in the HTTPSession atrribute. For other commands, the
            	//SSO session is tried first.
            	if(!cmd.equals("ListParkedDialogs")){
            		securityHandle = SSOManager.validateSession(req);
                } 
                
                if(securityHandle==null)
                	securityHandle = DialogUtil.validateSessionUsingAttribute(req);	
            }
            catch(Exception ex){ //fall back to the session in the HTTPSession attribute
            	// If SSO threw, securityHandle is still null here, so the attribute lookup runs;
            	// if the attribute lookup itself threw at the line above, it is called once more
            	// here.
            	if(securityHandle==null)
            		securityHandle = DialogUtil.validateSessionUsingAttribute(req);
            }
            // With a handle, a fresh user context and the handle are placed on the service manager
            // and the user id is looked up from it; without one, the anonymous context is used and
            // userId stays null, which later steers locale and domain defaults.
            if(securityHandle!=null)
            {
                EpnyUserContext euc = new EpnyUserContextImpl();
                ((EpnyServiceManagerServer)esm).setUserContext(euc);
                
                esm.setSecurityHandle(securityHandle);
                userId = SSOManager.getUserID(securityHandle);
            }
            else
            {
                ((EpnyServiceManagerServer)esm).setAnonymousUserContext();
            }
    
            //Get a reference to the DialogService
            DialogService ds = (DialogService)esm.getLocalService("DialogService");

            // Set the response headers to be sure the response is not cached
            resp.setHeader("Expires","-1");
            // Together with the Expires header, these stop browsers and proxies from reusing an
            // earlier step of a conversation.
            resp.setHeader("Pragma","no-cache");
            resp.setHeader("Cache-Control","no-cache");
   
            
            //Initialize some params for later use in the dialog execution methods.
        	String customerId = DialogUtil.getParameter(req,"customer_id");
        	String agentId    = DialogUtil.getParameter(req,"agent_id");
        	
        	//Initialize other params and bio ref for all commands except ListParkedDialogs.
            if(!cmd.equals("ListParkedDialogs")){
                // Locale falls back in this order: the "locale" parameter, then the stored locale
                // of a known user, then the request Locale, then ASUGlobal.loc; an anonymous
                // request with no parameter and a browser locale of en_US gives "en_US".
                locale = DialogUtil.getParameter(req,"locale");
                if (locale == null) 
                {
                    if (userId != null)
                    {
                        locale = DialogUtil.getUserLocale(userId);
                        if(locale == null)
                        {
                            if(req.getLocale()!=null)
                            	locale = req.getLocale().toString();
                            else
                            	locale = ASUGlobal.loc.toString();
                        }
                    }
                    else
                    {
                    	if(req.getLocale()!=null)
                        	locale = req.getLocale().toString();
                        else
                        	locale = ASUGlobal.loc.toString();
                    }
                }
                // Kept as a page attribute so the hidden locale field below and TagString, when it
                // has no locale of its own, use the same value.
                pageContext.setAttribute("locale",locale);

            	
        	    dialogName            = DialogUtil.getParameter(req,"chain");
        	    convBioRef            = DialogUtil.getParameter(req,"ConversationBioRef");
        	    // "chain" takes precedence over "dialog" as the source of the dialog name.
        	    if(dialogName == null)
                    dialogName = DialogUtil.getParameter(req,"dialog");
                deploymentDomain = DialogUtil.getParameter(req,"deployment");
                // Without a "deployment" parameter, a known user's own preference is used,
                // otherwise the global preference; start fails below if both are null.
                if(deploymentDomain == null)
                {
                    if(userId != null)
                        deploymentDomain = DialogUtil.getUserPreference(userId,"ref-code-Dialog-Depl-Domain");
                    else
                        deploymentDomain = DialogUtil.getPreference("ref-code-Dialog-Depl-Domain");
                }     		 
        		 
        		String serializedBioRef		= DialogUtil.getParameter(req,"Inscope_BioRef");
        		relatedBiosRef				= null;
        		 
        		// An absent Inscope_BioRef leaves relatedBiosRef null, but a present and empty one
        		// is rejected as an error.
        		if(serializedBioRef != null)
        		{
        			if(serializedBioRef.equals(""))
        				throw new EpiDialogException("EXP_DIALOGS_INVALID_BIO_REF","Invalid application object provided for Dialog execution");
        			relatedBiosRef = BioRef.createBioRefFromString(serializedBioRef);
        		}

                // Keeps only the last path segment of the request URI, so "/app/dialogs/run.jsp"
                // gives "run.jsp"; it is substituted into the form's opening tag, so that the form
                // posts back to this page.
                StringTokenizer st = new StringTokenizer(req.getRequestURI(),"/");
                while(st.hasMoreTokens())
                    startPage = st.nextToken();

            }
            HashMap inputParams = null;
    
            // start and unpark open a conversation without a prior conversation reference; every
            // other command needs one.
            if(cmd.equals("start") || cmd.equals("unpark"))
            {
                if(cmd.equals("start"))
                {
                    // Start needs a dialog name, a deployment domain and an existing chain
                    // definition for that pair, each checked in turn with its own error.
                    if(dialogName == null)
                        throw new EpiDialogException("EXP_DIALOGS_NO_DIALOG_NAME", "Dialog name missing");
                    if(deploymentDomain == null)
                        throw new EpiDialogException("EXP_DIALOGS_NO_DEPL_DOMAIN_NAME","Deployment Domain name missing");
                    
                    Metadata md = Metadata.getInstance(System.getProperty("application.name"));
                    ChainManager cm = (ChainManager)md.getManager("ChainManager");
                    if(cm == null)
                        throw new EpiDialogException("EXP_DIALOGS_CANNOT_GET_CHAIN_MGR","Could not get Chain Manager from Metadata");
                    Chain chain = cm.getChain(dialogName,deploymentDomain);
                    if(chain == null)
                        throw new EpiDialogException("EXP_DIALOGS_NO_DIALOG_DEFINITION","Dialog definition not found  with name {0} and deployment domain {1}",new Object[]{dialogName,deploymentDomain});

                    // Only parameters that the chain declares are passed in, each read from a
                    // request parameter prefixed "param_"; for a chain parameter "acct", the value
                    // comes from "param_acct", and absent ones are left out of the map instead of
                    // being stored as null.
                    inputParams = new HashMap();
                    if(chain.asu_chain_params != null)
                    {
                        Iterator it = chain.asu_chain_params.iterator();
                        while(it.hasNext())
                        {
                            ChainParam cp = (ChainParam)it.next();
                            String value = DialogUtil.getParameter(req,"param_"+cp.asu_chain_param_name);
                            if(value != null)
                                inputParams.put(cp.asu_chain_param_name,value);
                        }
                    }

                    content = ds.start(dialogName,deploymentDomain,agentId,customerId,locale,inputParams, relatedBiosRef);
                }
                else
                {
                    //The conversation reference may also be passed as parkSessionKey.
        	        if(convBioRef == null)
        	            convBioRef = DialogUtil.getParameter(req,"parkSessionKey");
        	        // Unpark takes its reference from ConversationBioRef or, failing that, from
        	        // parkSessionKey.
        	        if(convBioRef == null)
        	            throw new EpiDialogException("EXP_DIALOGS_NO_CONVERSATION_ID", "Conversation ID Missing");

                    content = ds.unpark(BioRef.createBioRefFromString(convBioRef));
                }
            }
            else
            {
                if(!cmd.equals("ListParkedDialogs")){
                	// parseInt also throws NumberFormatException on a null value, so a missing or
                	// non-numeric response_id leaves responseID at 0.
                	try { responseID = Integer.parseInt(DialogUtil.getParameter(req,"response_id")); }
                	catch(NumberFormatException nfe) { /* park and navigate need none; a response with none is refused as a resubmit */ }
                	toNode          = DialogUtil.getParameter(req,"navNode");
              
                    // Every request parameter starting with "Q_" becomes an answer keyed without
                    // the prefix, so "Q_age=42" is stored as "age" mapped to "42".
                    questionAnswers = new HashMap();
                    Enumeration e = req.getParameterNames();
                    while(e.hasMoreElements())
                    {
                        String paramName = (String)e.nextElement();
                        if(paramName.startsWith("Q_"))
                            questionAnswers.put(paramName.substring("Q_".length()),DialogUtil.getParameter(req,paramName));
                    }

                	// Unlike unpark, these commands accept the reference only from
                	// ConversationBioRef.
                	if(convBioRef == null)
                        throw new EpiDialogException("EXP_DIALOGS_NO_CONVERSATION_ID", "Conversation ID Missing");
                }
                    
                // park and navigate ignore the collected answers and response id; response, back
                // and respondAndNavigate pass both on.
                if(cmd.equals("response"))
                {
                    content = ds.response(BioRef.createBioRefFromString(convBioRef),questionAnswers,responseID);
                }
                else if(cmd.equals("park"))
                {
                    content = ds.park(BioRef.createBioRefFromString(convBioRef));
                }
                else if(cmd.equals("navigate"))
                {
                    content = ds.navigate(BioRef.createBioRefFromString(convBioRef),toNode);
                }
                else if(cmd.equals("back"))
                {
                    content = ds.back(BioRef.createBioRefFromString(convBioRef),questionAnswers,responseID);
                }
                else if(cmd.equals("respondAndNavigate"))
                {
                    content = ds.respondAndNavigate(BioRef.createBioRefFromString(convBioRef),toNode,questionAnswers,responseID);
                }
                else if(cmd.equals("ListParkedDialogs"))
                {
                	content = ds.listParkedDialogs(customerId,agentId);
                }
                else 
                {
                   throw new EpiDialogException("EXP_DIALOGS_INVALID_COMMAND","Invalid Dialogs command {0}",new Object[]{cmd});
                }    
            }
            
            String refreshCode = null;
            String formTag;
            String formEndTag;
            
            //If command is ListParkedDialogs, no need to generate the form tag.
            if(!cmd.equals("ListParkedDialogs") && !content.containsKey("terminate")){
                  formTag = TextUtil.substFormat((String)content.get("frmScriptBegin"),startPage);
                  formEndTag = (String)content.get("frmScriptEnd");
                  StringBuffer formBody = new StringBuffer((String)content.get("frmScriptInputFields"));
                  StringBuffer sbPage = new StringBuffer( formTag );
                  sbPage.append(formBody);
                  
            	  // The session token is read from the page attribute named by the component
            	  // registry and posted back under the same name, so the next request can be
            	  // validated.
            	  String sessToken = (String)pageContext.getAttribute(SSOManager.getComponentRegistry().getSessionID().getEpiSessionName());
            	  sbPage.append("<input type=\"hidden\" name=\"").append(SSOManager.getComponentRegistry().getSessionID().getEpiSessionName()).append("\"").append(" value=\"").append(sessToken).append("\">").append("</input>");
            	  
            	  // Escaping keeps characters such as a double quote from ending the value
            	  // attribute early.
            	  sbPage.append("<input type=\"hidden\" name=\"").append("locale").append("\"").append(" value=\"").append(escapeAttribute((String)pageContext.getAttribute("locale"))).append("\">").append("</input>");
            	  
            	  // On commands other than start, the refresh code is HTML-escaped rather than
            	  // URI-encoded.
            	  if((refreshCode=DialogUtil.getParameter(req,"refreshCode"))!=null){
            		  // the refresh code is URI-encoded when a dialog is started
            		  if(cmd.equals("start"))
            		  	sbPage.append("<input type=\"hidden\" name=\"").append("refreshCode").append("\"").append(" value=\"").append(URIEncoder.encodeURI(refreshCode)).append("\">").append("</input>");
            		  else
            			sbPage.append("<input type=\"hidden\" name=\"").append("refreshCode").append("\"").append(" value=\"").append(escapeAttribute(refreshCode)).append("\">").append("</input>");
            	  }
            	  
            	  sbPage.append(formEndTag);
            	  content.put("page", sbPage.toString());

            	content.remove("frmScriptBegin");
                content.remove("frmScriptEnd");
                content.remove("frmScriptInputFields");               
            }
            		
            // Other tags find the result under this page attribute, and TeiExecute declares
            // "content" as a HashMap scripting variable available after the tag.
            pageContext.setAttribute("content",content);
            return EVAL_PAGE;
        }
        catch(EpiDialogException asuex)
        {
            // Need to return an error structurally to JSP
            if(content == null)
                content = new HashMap();
            // A dialog error still renders the page: "terminate" suppresses the form path, and
            // "error" holds localized text, or the bare error name if localization fails.
            pageContext.getResponse().setContentType("text/html");
            content.put("terminate","");
            try
            {
                content.put("error",DialogUtil.getLocalizedFormattedText(locale,asuex.getErrorName(),asuex.getErrorArguments()));
            }
            catch(Exception ex)
            {
            	// This is an unlikely condition.. put some text value
                content.put("error",asuex.getErrorName());
            }
            pageContext.setAttribute("content",content);
            return EVAL_PAGE;
        }
        catch(Exception ex)
        {
            // Any other failure is printed and rethrown as a JspException carrying the original
            // cause.
            ex.printStackTrace();
            throw new JspException(ex.getMessage(), ex);
        }
        finally
        {
        	// Runs on success, on dialog error and on failure, so the user context set above does
        	// not remain on the service manager after this request.
        	if(esm!=null)
        		((EpnyServiceManagerServer)esm).setUserContext(null);
        }
    }
    
	//----------------------------------------------------------------------------
    /**
     * The following code validates the command
     */ 
    //----------------------------------------------------------------------------
	public boolean isValidCommand(String cmd)
	{
		// Matching is exact and case-sensitive, so for example "Start" or "listParkedDialogs" is
		// rejected; the caller has already ruled out a null cmd.
		if( (cmd.equals("start")) ||
            (cmd.equals("park")) ||
            (cmd.equals("unpark")) ||
            (cmd.equals("response")) ||
            (cmd.equals("navigate")) ||
            (cmd.equals("back")) ||
            (cmd.equals("respondAndNavigate")) ||
            (cmd.equals("ListParkedDialogs")) )
            return true;
		else
		    return false;
	}

    // Escapes a value for use inside a double-quoted HTML attribute
    private static String escapeAttribute(String value)
    {
        // A null value comes back unchanged, so callers must expect null.
        if(value == null)
            return null;
        StringBuffer sb = new StringBuffer();
        for(int i=0;i<value.length();i++)
        {
            char c = value.charAt(i);
            // Only these five characters are replaced, so the value a"b<c becomes a&quot;b&lt;c
            // and all other characters pass through.
            switch(c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    //----------------------------------------------------------------------------
    ///////////////////////////// Logging utilities ////////////////
    // define a loggerCategory instance for this class 
    private static ILoggerCategory _log = LoggerFactory.getInstance(DialogServiceBean.class);
}
