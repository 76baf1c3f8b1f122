/*
 * Static helpers for the dialog server. They read request parameters and can re-decode them with a
 * charset, look up localized messages, and read a user's locale, preferences and dialog
 * definitions through BioService units of work. They also validate a request's session. Most data
 * lookups first make sure a user context exists, anonymous if need be, and then open a unit of
 * work. They close it and clean up the service in finally, and any failure becomes null or false.
 * validateRequest tries SSO validation, then the session attribute, then the anonymous-dialog
 * check, in that order.
 */
package com.quaretec.asu.util;

import com.quaretec.asu.exception.EpiDialogException;
import com.quaretec.asu.metadata.Chain;
import com.quaretec.asu.metadata.ChainManager;
import com.quaretec.asu.server.ASUGlobal;
import com.quaretec.asu.server.DialogServiceBean;
import com.quaretec.asu.server.IDialogConstants;
import com.quaretec.shr.data.beans.BioService;
import com.quaretec.shr.data.beans.ejb.BioServiceUtil;
import com.quaretec.shr.data.bio.Bio;
import com.quaretec.shr.data.bio.BioCollection;
import com.quaretec.shr.data.bio.BioRef;
import com.quaretec.shr.data.bio.HelperBio;
import com.quaretec.shr.data.bio.Query;
import com.quaretec.shr.data.bio.UnitOfWork;
import com.quaretec.shr.metadata.Metadata;
import com.quaretec.shr.metadata.objects.EpnyLocale;
import com.quaretec.shr.metadata.objects.bio.AttributeType;
import com.quaretec.shr.metadata.objects.bio.BioType;
import com.quaretec.shr.sf.EpnyServiceManager;
import com.quaretec.shr.sf.EpnyServiceManagerFactory;
import com.quaretec.shr.sf.util.EpnyServiceManagerServer;
import com.quaretec.shr.sf.util.EpnyUserContext;
import com.quaretec.shr.sf.util.EpnyUserContextImpl;
import com.quaretec.shr.sso.SessionID;
import com.quaretec.shr.sso.client.ComponentRegistry;
import com.quaretec.shr.ui.login.SSOManager;
import com.quaretec.shr.util.exceptions.EpiException;
import com.quaretec.shr.util.logging.ILoggerCategory;
import com.quaretec.shr.util.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringBufferInputStream;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/*
* DialogUtil.java
* Util class that does the behind the scene job.
*/

public class DialogUtil implements IDialogConstants
{
  private static ILoggerCategory _log = LoggerFactory.getInstance(DialogServiceBean.class);
  public static String getParameter(HttpServletRequest request,String paramName) throws EpiDialogException
  {
    // If the request carries an "encoding" parameter, every parameter read through this method is
    // re-decoded with that charset. The "encoding" value itself is always read raw.
    String encoding=request.getParameter("encoding");
    if(encoding!=null)
      return getDecodedString(request.getParameter(paramName),encoding);
   
    return request.getParameter(paramName);

  }

  public static String getDecodedString(String encodedStr) throws EpiDialogException
  {
     return getDecodedString(encodedStr,null);
  }

  /**
   * Returns the input unchanged when it or the encoding is null. Otherwise StringBufferInputStream
   * keeps only the low 8 bits of each char, so each char acts as one byte that is decoded in the
   * given charset. With "UTF-8", the chars 0xC3 0xA9 become "é". An unknown charset or a read
   * error is wrapped in EpiDialogException.
   */
  public static String getDecodedString(String encodedStr, String encoding) throws EpiDialogException
  {
    if(encodedStr==null)
      return null;
    if(encoding==null)
      return encodedStr;
    BufferedReader reader=null;
    StringBuffer sb=new StringBuffer();
    try
    {
      reader=new BufferedReader(new InputStreamReader(new StringBufferInputStream(encodedStr), encoding));
      // Reads in 64-char chunks until read returns -1.
      char[] buf = new char[64];
      int numRead = 0;
      numRead = reader.read(buf);
      while (numRead != -1) {
           sb.append(buf,0, numRead);
           numRead = reader.read(buf);
      }
    }
    catch(Exception e)
    {
       throw new EpiDialogException( "EXP_DIALOGS_ERROR_DECODING_STRING", "Error while decoding string", e);
    }
    return sb.toString();
  }


  /**
   * A null locale falls back to ASUGlobal.getLocale(). A missing message or any exception returns
   * msgId itself, so the result is null only when msgId is null.
   */
  public static String getLocalizedText(String loc, String msgId)
  {
    String msgLocale=loc;
    try
    {
      if(msgLocale==null)
        msgLocale=ASUGlobal.getLocale().toString();
      Metadata md = Metadata.getInstance(System.getProperty("application.name"));
      String msg = md.getLabelLookup().getTextMessage(msgId, md.getLocale(msgLocale));
      if(msg==null)
        msg=msgId;
      return msg;
    }
    catch(Exception ex)
    {
      return msgId;
    }
  }

  public static String getLocalizedFormattedText(String loc, String msgId, Object[] args)
  {
    String msgText = getLocalizedText(loc, msgId);
    // getLocalizedText falls back to msgId, so the else branch runs only when msgId is null.
    if(msgText != null)
    {
      MessageFormat mf = new MessageFormat(msgText);
      if(loc != null)
      mf.setLocale(localeFromString(loc));
      else
        mf.setLocale(ASUGlobal.getLocale());
      // the subformats take the locale only when the pattern is applied
      mf.applyPattern(msgText);
      StringBuffer result = new StringBuffer();
      // Fills the placeholders into a new buffer, with no field position tracked. For example, the
      // text "{0} items" with args {3} gives "3 items".
      result = mf.format(args, result, null);
      return result.toString();
    }
    else
    {
      return msgId;
    }
  }

  public static String getLocalizedText(Locale loc, String msgId)
  {
    // A typed null String makes the call below resolve to the String overload. A bare null would
    // be ambiguous between the two overloads.
    String nullStr =  null;
    if(loc!=null)
      return getLocalizedText(loc.toString(), msgId);
    else
      return getLocalizedText(nullStr, msgId);
  }

  /**
   * Installs the anonymous context in two cases: when there is no context, and when the existing
   * context has no security handle. The cast requires the factory to return a server-side manager.
   */
  private static void setUserContextIfNoneExists()
  {
    EpnyServiceManager esm = EpnyServiceManagerFactory.getInstance();
    EpnyUserContext euc = esm.getUserContext();

    if (euc != null){
      Object securityHandle = euc.getSecurityHandle();
      if (securityHandle == null)
        ((EpnyServiceManagerServer)esm).setAnonymousUserContext();
    }
    else 
      ((EpnyServiceManagerServer)esm).setAnonymousUserContext();
  }
 

  /**
   * Finds the user_data record whose user_name matches and returns the locale attribute of the
   * first match. Returns null for a null user, when there is no match, or on any exception.
   */
  public static String getUserLocale(String userId)
  {
    if ( userId == null)
      return null;

    BioService bioService = null;
    UnitOfWork uow = null;
    Bio userDataBio = null;
    
    try
    {
      setUserContextIfNoneExists();
      bioService = BioServiceUtil.getBioService(System.getProperty("application.name"));
      uow = bioService.getUnitOfWork();

      HelperBio hBio = uow.createHelperBio("user_data");
      hBio.set("user_name", userId);
      BioCollection userBios = uow.findByQuery(hBio.getQuery());

      if(userBios!=null && userBios.size() > 0)
      {
        userDataBio = userBios.elementAt(0);
        return userDataBio.getString(IDialogConstants.USER_LOCALE);
      }
    }
    catch (Exception e)
    {
      return null;
    }
    finally
    {
      // The unit of work is closed before the service is cleaned up. Errors here are suppressed,
      // so they cannot replace the value already being returned.
      try 
      {
       if (uow != null)
         uow.close();
       if (bioService != null)
         bioService.cleanup();
      } 
      catch (Exception ex) {}
    }

    return null;
  }

  
  public static String getUserPreferredDeployment(String userId)
  {
    // A null user reads the global deployment-domain preference instead of a per-user one.
    if(userId == null)
      return getPreference("ref-code-Dialog-Depl-Domain");
    return getUserPreference(userId, "ref-code-Dialog-Depl-Domain");
  }
  
  
  /**
   * Scans the user_pref_instance rows with this reference code. Returns the value of the first row
   * whose user_data_id is null or empty, meaning it is not tied to a user. Returns null if there
   * is no such row or if an exception occurs.
   */
  public static String getPreference(String preferenceRefCode) 
  {
    String userPrefFromInst = null;
    BioService bioService = null;
    UnitOfWork uow = null;
    Bio userPref = null;

    try
    {
      setUserContextIfNoneExists();
      bioService = BioServiceUtil.getBioService(System.getProperty("application.name"));
      uow = bioService.getUnitOfWork();

      HelperBio hBio = uow.createHelperBio("user_pref_instance");
      hBio.set("reference_code", preferenceRefCode);
      BioCollection userPrefInsts = uow.findByQuery(hBio.getQuery());
      if(userPrefInsts!=null && userPrefInsts.size() > 0)
      {
        for(int i=0; i < userPrefInsts.size(); i++)
        {
          userPref = userPrefInsts.elementAt(i);
          if(userPref.getString("user_data_id") == null || userPref.getString("user_data_id").equals("")) {
            userPrefFromInst = userPref.getString("user_pref_value");
            break;
          }
        }
      }
      return userPrefFromInst;
    }
    catch (Exception e)
    {
      return null;
    }
    finally
    {
      try 
      {
       if (uow != null)
         uow.close();
       if (bioService != null)
         bioService.cleanup();
      } 
      catch (Exception ex) {}
    }
  }

  
  public static String getUserPreference(String userId, String preferenceRefCode)
  {
    String userPrefFromInst = null;
    BioService bioService = null;
    UnitOfWork uow = null;
    Bio userDataBio = null;
    
    // A null or empty user id goes straight to the global preference.
    if((userId == null) || userId.equals(""))
      return getPreference(preferenceRefCode);
    
    try
    {
      setUserContextIfNoneExists();
      bioService = BioServiceUtil.getBioService(System.getProperty("application.name"));
      uow = bioService.getUnitOfWork();
      
      HelperBio hBio = uow.createHelperBio("user_data");
      hBio.set("user_name", userId);
      BioCollection userBios = uow.findByQuery(hBio.getQuery());
      // Only the first user_data match is used. If the user exists but has no preference with this
      // code, the result is null; there is no fallback to the global value.
      if(userBios!=null && userBios.size() > 0)
      {
        userDataBio = userBios.elementAt(0);
        BioCollection userPrefs = userDataBio.getBioCollection("Preferences");
        if(userPrefs != null)
        {
          for(int i=0; i <userPrefs.size(); i++)
          {
            Bio elemBio = userPrefs.elementAt(i);
            if(elemBio.getString("reference_code").equals(preferenceRefCode))
            {
              userPrefFromInst = elemBio.getString("user_pref_value");
              break;
            }
          }
        }
      }
      return userPrefFromInst;
    }
    catch (Exception e)
    {
      return null;
    }
    finally
    {
      try 
      {
        if (uow != null)
          uow.close();
        if (bioService != null)
          bioService.cleanup();
      } 
      catch (Exception ex) {}
    }
  }

  /**
   * Reads the anonymous flag from the Chain stored in metadata for this name and domain. Returns
   * false when no chain is defined.
   */
  public static boolean isDialogAnonymousUserEnabled(String dialogName, String dialogDepl)
  {
    String appName = System.getProperty("application.name");
    Chain ch = ((ChainManager)Metadata.getInstance(appName).getManager("ChainManager")).getChain(dialogName,dialogDepl);
    if(ch != null)
    {
      return ch.anonymous_user_enabled;
    }
    return false;
  }
 
  /**
   * Queries asu_dialog, filtered by deployment domain unless it is null, in which case all domains
   * are returned. Builds one DialogInfo per distinct name/domain pair. Rows (A,d1),(A,d1),(B,d1)
   * give [(A,d1),(B,d1)]. Returns null when there are no rows or on any failure.
   */
  public static ArrayList getDialogs(String deplDomain)
  {
    ArrayList al=null;
    BioService bioService = null;
    UnitOfWork uow = null;
    Bio dialogBio = null;

    try
    {
      setUserContextIfNoneExists();
      bioService = BioServiceUtil.getBioService(System.getProperty("application.name"));
      uow = bioService.getUnitOfWork();

      HelperBio hBio = uow.createHelperBio("asu_dialog");
      if (deplDomain != null)
        hBio.set("asu_deployment_domain",deplDomain);

      BioCollection dialogBios = uow.findByQuery(hBio.getQuery());
      if((dialogBios == null) || (dialogBios.size()==0))
        return al;

      al=new ArrayList();
      for(int i=0;i<dialogBios.size();i++)
      {
        dialogBio=dialogBios.elementAt(i);
        String dialogName=dialogBio.getString("asu_chain_name");
        String depl=dialogBio.getString("asu_deployment_domain");
        DialogInfo dd=new DialogInfo();
        dd.deplDomain=depl;
        dd.dialogName=dialogName;
        // contains() uses DialogInfo.equals, so the duplicate check scans the whole list for each
        // row.
        if(!al.contains(dd))
          al.add(dd);
      }

    }
    catch (EpiException epex) 
    {
      return null;
    }
    catch (Exception ex) 
    {
      return null;
    }
    finally 
    {
      try 
      {
       if (uow != null)
         uow.close();
       if (bioService != null)
         bioService.cleanup();
      } 
      catch (Exception e) 
      {
      }
    }

    
    return al;

  }

  // Doubles single quotes so a value can be placed inside a quoted query literal.
  private static String escapeQuotes(String value)
  {
    if(value == null)
      return null;
    return value.replace("'", "''");
  }

  /**
   * Uses the most recent deployment: rows are sorted by deployment_time descending and the first
   * is taken. Every parameter bound to a bio attribute is folded into one "Inscope_BioRef" entry,
   * placed where the first such parameter occurs. Parameters p1, q(bio), p2, r(bio) give [p1,
   * Inscope_BioRef, p2]. Returns null when depl is null, when no dialog row exists, or when there
   * are no parameters.
   */
  public static ArrayList getDialogParameterNames(String dialog, String depl)
  {
    BioService bioService = null;
    UnitOfWork uow = null;
    Bio dialogParam = null;
    Bio dialogBio=null;
    ArrayList al=null;
    String deployment=null;

    try
    {
      if(depl==null)
      {
        return al;
      }
      setUserContextIfNoneExists();
      bioService = BioServiceUtil.getBioService(System.getProperty("application.name"));
      uow = bioService.getUnitOfWork();
      // The name and domain go into quoted literals with single quotes doubled, so "O'Hara"
      // becomes 'O''Hara'.
      Query qry=new Query( "asu_dialog", new StringBuffer().append("asu_dialog.asu_chain_name='")
                                            .append(escapeQuotes(dialog)).append("' AND ")
                                            .append("asu_dialog").append(".asu_deployment_domain='")
                                            .append(escapeQuotes(depl)).append("'").toString(),"asu_dialog.deployment_time DESC");
       
      BioCollection dialogBios = uow.findByQuery(qry);
      if(dialogBios.size()<=0)
        return al;
      dialogBio=dialogBios.elementAt(0);
      BioCollection dialogParams = dialogBio.getBioCollection("asu_chain_params");
      boolean bioReq=false;
      if(dialogParams!=null && dialogParams.size() > 0)
      {
        al=new ArrayList();
        for(int i=0; i < dialogParams.size(); i++)
        {
          dialogParam = dialogParams.elementAt(i);
          String dialogParamName = dialogParam.getString("param_name");
          String bioAttrName = dialogParam.getString("bio_attr_name");
          if(bioAttrName != null)
          {
            if(!bioReq)
            {
              al.add("Inscope_BioRef");
              bioReq=true;
            }
            continue;
          }
          al.add(dialogParamName);
        }
      }
    }
    catch (Exception ex)
    {
      // A failure after the list was created returns the entries collected so far.
      return al;
    }
    finally
    {
      try 
      {
       if (uow != null)
         uow.close();
       if (bioService != null)
         bioService.cleanup();
      } 
      catch (Exception e) 
      {
      }
    }
    return al;
  }

  public static String getDialogName(HttpServletRequest req)
  {
    try
    {
      // "dialog" wins over "chain" here. isAnonymousUserEnabled checks them in the reverse order.
      String dialogName = getParameter(req,"dialog");
      if(dialogName == null)
        dialogName = getParameter(req,"chain");
      return dialogName; 
    }
    catch (Exception ex)
    {
      return null;
     }
  }

  /**
   * Splits on "_". "en" gives Locale("en",""), "en_US" gives a language and country, and
   * "de_DE_EURO" adds a variant. Any other token count, such as zero or four, gives null.
   */
  public static Locale localeFromString(String string)
  {
    StringTokenizer tok = new StringTokenizer(string, "_");
    int cnt = tok.countTokens();
    if(cnt == 2)
    {
      return new Locale(tok.nextToken(), tok.nextToken());
    }
    else if(cnt == 3)
    {
      return new Locale(tok.nextToken(), tok.nextToken(), tok.nextToken());
    }
    else if(cnt == 1)
    {
      return new Locale(string, "");
    }
    return null;
  }

  public static Timestamp getSqlTimeNow()
  {
    return new Timestamp(Calendar.getInstance().getTime().getTime());
  }

  public static boolean isAnonymousUserEnabled(HttpServletRequest req)
  {
    try
    {
      // A dialog name is required. A missing deployment falls back to the global preference. The
      // result is false if either cannot be found or on any exception.
      String dialogName = getParameter(req,"chain");
      if(dialogName == null)
        dialogName = getParameter(req,"dialog");
      String deplDomain = getParameter(req,"deployment");
      if(dialogName == null)
        return false;
      if(deplDomain == null)
      {
        deplDomain = getPreference("ref-code-Dialog-Depl-Domain");
        if(deplDomain == null)
          return false;
      }
      return isDialogAnonymousUserEnabled(dialogName, deplDomain);
    }
    catch (Exception ex)
    {
      return false;
    }
  }
  

  

  /**
   * If SSO validation returns without throwing, its result is returned as is, even null, and the
   * fallbacks do not run. Only an exception leads to the attribute-based check and then the
   * anonymous-start check.
   */
  public static String validateRequest(HttpServletRequest req) 
  {
    String sessionToken = null;
    try 
    {
      sessionToken = SSOManager.validateSession(req);
      return sessionToken;
    } catch (Exception ex) {

      sessionToken = DialogUtil.validateSessionUsingAttribute(req);
      if (sessionToken != null)
        return sessionToken;
      try {				
        String cmd = getParameter(req,"cmd");
        // A dialog start is only allowed without a session if the dialog permits anonymous users.
        if ((cmd != null) && (cmd.equals("start"))) 
        {
          if (!(isAnonymousUserEnabled(req)))
            return null;
        } 
      } 
      catch (Exception encodeEx) 
      {
          return null;
      }

     // Any command other than "start", and a start of an anonymous-enabled dialog, continue as
     // "unknown_user".
     return "unknown_user";
    }
  }

 /**
 * Validate the sessionID stored as a request attribute.
 * @param request the request.
 * @return String the sessionID
 */
  public static String validateSessionUsingAttribute( HttpServletRequest request) 
  {
    String newSession="";
    // The SessionID taken from the registry is released in finally on every path, early returns
    // included.
    ComponentRegistry cr = SSOManager.getComponentRegistry();
    SessionID sid=cr.getSessionID();

    try
    {
      String oldSession = (String)request.getAttribute(sid.getEpiSessionName());
      if((oldSession == null) || (oldSession.equals("")))
        return null;
      // Strips one pair of surrounding double quotes, so "\"abc\"" becomes "abc". A value that is
      // a single quote character makes substring(1,0) throw, and the catch turns that into null.
      if((oldSession.charAt(0) == '"') && (oldSession.charAt(oldSession.length()-1) == '"'))
      {
        oldSession=oldSession.substring(1,oldSession.length()-1);
      }
      // Whatever isSessionValid returns is passed back as the session.
      newSession = sid.isSessionValid( oldSession); 
      return newSession;
    } 
    catch(Exception ex) 
    {
      return null;	
    }   
    finally
    {
      cr.releaseSessionID(sid);
    }
  }

  /**
   * Returns a two-element list. Element 0 holds the labels in the order the request lists its
   * parameters. Element 1 maps each label to its value. Both stay empty when no security handle is
   * set after setUserContext.
   */
  public static List getHeaderData(HttpServletRequest request)
  {
    setUserContext(request);
    ArrayList al = new ArrayListStack();
    ArrayList paramLabels = new ArrayList();
    HashMap paramValues = new HashMap();
    al.add(paramLabels);
    al.add(paramValues);
    EpnyServiceManager esm = EpnyServiceManagerFactory.getInstance();
    if(esm.getSecurityHandle() == null)
    {
      return al;
    }

    BioService bioService = null;
    Bio bio = null;
    UnitOfWork uow = null;

    try
    {
      bioService = BioServiceUtil.getBioService(System.getProperty("application.name"));
      uow = bioService.getUnitOfWork();
      // Only "c_" parameters are read, and only when Inscope_BioRef names a bio. The prefix is
      // stripped to get the attribute, so "c_status" reads attribute "status" of that bio.
      String biorefstring = request.getParameter("Inscope_BioRef");
      if(biorefstring != null)
      {
        bio = uow.fetchBio(BioRef.createBioRefFromString(biorefstring));
        Enumeration e = request.getParameterNames();
        while(e.hasMoreElements() == true)
        {
          String paramName = (String)e.nextElement();
          if(paramName.startsWith("c_") == true)
          {
            String bioAttrName = paramName.substring("c_".length());
            if(bio != null)
            {
              Metadata md = Metadata.getInstance(System.getProperty("application.name"));
              BioType bt = md.getBioType(bio.getActualTypeName());
              AttributeType at = bt.getAttributeType(bioAttrName);
              // The label is localized with the user context's locale, and a null label falls back
              // to the attribute name. If two attributes share a label, the list holds both
              // entries but the map keeps only the last value.
              EpnyLocale el = md.getLocale(esm.getUserContext().getLocale());
              String bioAttrLabel = at.getAttributeTypeLabel(el);
              if(bioAttrLabel == null) { bioAttrLabel = bioAttrName;};
              paramLabels.add(bioAttrLabel);
              paramValues.put(bioAttrLabel, bio.get(bioAttrName));
            }
          }
        }
      }


    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      // On failure, whatever labels and values were gathered so far are returned.
      return al;
    }
    finally
    {
       if (uow != null)
         uow.close();
       if (bioService != null)
         bioService.cleanup();
    }
    return al;
  }

  /**
   * A new user context carrying the validated handle is installed only when SSO validation
   * succeeds with a non-null handle. If validation fails or returns null, the current context is
   * left as it is.
   */
  public static void setUserContext(HttpServletRequest request)
  {
    EpnyServiceManager esm = EpnyServiceManagerFactory.getInstance();
    String securityHandle = null;
    try 
    {
      securityHandle = SSOManager.validateSession(request);
    }
    catch(Exception ex){
      return;
    }

    if(securityHandle != null)
    {
      EpnyUserContext euc = new EpnyUserContextImpl();
      ((EpnyServiceManagerServer)esm).setUserContext(euc);
      esm.setSecurityHandle(securityHandle);
    }
  }
}
