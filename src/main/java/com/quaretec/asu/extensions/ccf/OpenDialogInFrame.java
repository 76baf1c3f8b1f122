/*
 * Computes the dialog viewer URL for the dialog picked in a dropdown and stores it as the result
 * named by the target_frame_name parameter, so that frame can show the dialog. The URL is built in
 * the same way as in the window variants: getScheme supplies the scheme, and system properties
 * supply the host, port and optional app.url. Query parameters follow for the bio reference,
 * dialog, deployment, encoding and, on request, refreshCode. When no dialog was picked, the frame
 * is given about:blank instead.
 */
package com.quaretec.asu.extensions.ccf;

import com.quaretec.asu.util.URLUTF8Encoder;
import com.quaretec.shr.ui.action.ccf.JSCommandExtensionBase;
import com.quaretec.shr.ui.controller.field.ActionField;
import com.quaretec.shr.ui.model.data.BioBean;
import com.quaretec.shr.ui.view.RuntimeForm;
import com.quaretec.shr.ui.view.RuntimeFormInterface;
import com.quaretec.shr.ui.view.RuntimeFormWidgetInterface;
import com.quaretec.shr.ui.view.RuntimeWidget;
import com.quaretec.shr.util.GUID;
import com.quaretec.shr.util.algorithm.JavaScriptUtil;
import com.quaretec.shr.util.algorithm.URIEncoder;
import com.quaretec.shr.util.config.ConfigService;
import com.quaretec.shr.util.exceptions.EpiException;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class OpenDialogInFrame extends JSCommandExtensionBase {

    public OpenDialogInFrame() {
        super();
    }

  protected int execute(RuntimeFormInterface form, RuntimeFormWidgetInterface formWidget, HashMap params) throws EpiException
  {
    // The dialog comes from the triggering field's value in params, not from the command
    // parameters.
    String dialogName = (String)params.get("fieldValue"); // name of dialog from dropdown box
    String frame_widget_name = (String)getParameter("target_frame_name");  
    String deplDomain = (String)getParameter("deployment");
    String startPage = (String)getParameter("dialog_viewer_page");
    String encoding = (String)getParameter("encoding");
    String refreshScreen = (String)getParameter("refresh_screen");

    String relatedBioRefStr = null;
    // Any exception leaves relatedBioRefStr null, and the Inscope_BioRef parameter is then left
    // out.
    try {
        relatedBioRefStr = ((BioBean)form.getFocus()).getBioRef().getBioRefString();
    } catch (Exception ex) {}

    StringBuffer sb = new StringBuffer();
    
    // Add optional Application Context URL prefix into dialog viewer URL
    String appUrl = System.getProperty("app.url");
    // A non-empty app.url becomes a path segment; "app" gives ".../app/DialogViewer/...".
    if (appUrl != null && !"".equals(appUrl))
    	appUrl = appUrl + "/";
    else
    	appUrl = "";
    
    if(startPage == null)
        sb.append(getScheme()).append("://").append(System.getProperty("web.server")).append(":").append(System.getProperty("web.port")).append("/").append(appUrl).append("DialogViewer/InvokeDialog.jsp");
    else
        sb.append(getScheme()).append("://").append(System.getProperty("web.server")).append(":").append(System.getProperty("web.port")).append("/").append(appUrl).append("DialogViewer/").append(startPage);
    // cmd=start always comes first, so later parameters can begin with "&".
    sb.append("?cmd=start");
    if(relatedBioRefStr != null)
        sb.append("&").append("Inscope_BioRef").append("=").append(relatedBioRefStr);
    sb.append("&").append("dialog").append("=").append(URLUTF8Encoder.encode(dialogName));
	// Unlike the window variants, this skips an empty deployment as well as a null one.
	if(deplDomain != null && !deplDomain.equals(""))
		sb.append("&").append("deployment").append("=").append(deplDomain);
    if(encoding != null)
        sb.append("&").append("encoding").append("=").append(encoding);
             
    StringBuffer refreshBuffer = new StringBuffer();
    // Only the exact string "true" enables this block. form must be a RuntimeForm and formWidget a
    // RuntimeWidget, or the casts throw. The flat name/value list and the ActionField name are
    // rendered as dialogCallbackArgs script and URI-encoded into refreshCode.
    if("true".equals(refreshScreen)) { 
		String targetSlotId = ((RuntimeForm)form).getContainingSlot().getRuntimeId();
		GUID objectId = ((RuntimeWidget)formWidget).getID();
		ActionField af = new ActionField(((RuntimeForm)form).getContainingSlot(), ((RuntimeForm)form).getFormNumberInContainingSlot(), objectId, 9, null);
		ArrayList actionArgs = new ArrayList();
		actionArgs.add("SlotId");
		actionArgs.add(targetSlotId);
		actionArgs.add("FormNumber");
		actionArgs.add(String.valueOf(((RuntimeForm)form).getFormNumberInContainingSlot()) );
		actionArgs.add("StateHandling");
		actionArgs.add("Send This");
		HashMap dialogArgs = new HashMap(2);
		dialogArgs.put("targetTriggerArguments",actionArgs);
		dialogArgs.put("targetActionField", af.getName());
		refreshBuffer.append(URIEncoder.encodeURI(JavaScriptUtil.javaObjectToJavaScriptConstructorInScript("dialogCallbackArgs", dialogArgs )));
		sb.append("&").append("refreshCode").append("=").append(refreshBuffer.toString());
    }

    // The URL is built even when dialogName is null, but in that case the frame receives
    // about:blank.
    if(dialogName == null) setResult(frame_widget_name, "about:blank"); 
    else setResult(frame_widget_name, sb.toString());

    setStatus(STATUS_SUCCESS);

    return 0;
  }

  /**
   * Read once at class initialisation and shared by all instances.
   */
  private static boolean forceSSL = ConfigService.getInstance().safeGetBoolean( "FrontEnd", "forceSSL" );
	/**
	 * Determine scheme based on security context and/or forceSSL flag 
	 */
 	private String getScheme() {
	// Chooses https if the current request is secure or forceSSL is set; without state or a
	// request, only forceSSL counts.
	HttpServletRequest request =
		state != null ? state.getRequest() : null;
	boolean isSecure =
		(request != null && request.isSecure()) || forceSSL;
	return (isSecure) ? "https" : "http";
 }
}
