/*
 * Opens the dialog viewer in a new browser window for the dialog currently chosen in a dropdown,
 * and returns the window.open script as the "jsCode" result. execute first turns the "data" array
 * in params into a map from widget name to value. It then uses the source_dropdown parameter to
 * look up the chosen dialog. The viewer URL and script are then built as in the default-dialog
 * variant, with optional bio reference, deployment, encoding, refreshCode and "c_" attribute
 * parameters. getScheme picks http or https from the request and the shared forceSSL flag.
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
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

public class OpenDialogInWindow extends JSCommandExtensionBase {

    public OpenDialogInWindow() {
        super();
    }

    protected int execute(RuntimeFormInterface form, RuntimeFormWidgetInterface formWidget, HashMap params) throws EpiException
    {

        // params must hold "data" as a String array of alternating widget names and values. Pairs
        // are read two at a time, an unpaired last element is ignored, and a repeated name keeps
        // its last value. For length 5, elements 0–1 and 2–3 are stored and element 4 is dropped.
        String[] srcDataWidgets = (String[]) params.get("data");
        int i = 0;
        int length = srcDataWidgets.length;
        HashMap widgetValueMap = new HashMap(length / 2);
        while(i < length - 1) {
            String key = srcDataWidgets[i++];
            String value = srcDataWidgets[i++];
            widgetValueMap.put(key, value);
        }

        // the real name of the dropdown widget within the form.
        String dropdown_widget_name = (String)getParameter("source_dropdown");

        // the dialog name chosen from the combobox
        String dialogName = (String)widgetValueMap.get(dropdown_widget_name);

        // The remaining settings come from the command parameters, not from the widget data.
        String deplDomain = (String)getParameter("deployment");
        String startPage = (String)getParameter("dialog_viewer_page");
        String windowProperties = (String)getParameter("window_properties");
        String encoding = (String)getParameter("encoding");
        String bioAttributes = (String)getParameter("header_display_bio_attributes");
		
		String refreshScreen = (String)getParameter("refresh_screen");
		
        // " name, city" becomes "c_name&c_city"; StringTokenizer skips empty tokens between
        // commas.
        StringBuffer bioAttrBuf = new StringBuffer();
        if(bioAttributes != null)
        {
            StringTokenizer st = new StringTokenizer(bioAttributes, ",");
            while(st.hasMoreTokens())
                if(bioAttrBuf.length() == 0)
                    bioAttrBuf.append("c_").append(st.nextToken().trim());
                else
                    bioAttrBuf.append("&").append("c_").append(st.nextToken().trim());
        }
		
        String relatedBioRefStr = null;
        // Any exception leaves relatedBioRefStr null, which only drops the Inscope_BioRef
        // parameter.
        try
        {
            relatedBioRefStr = ((BioBean)form.getFocus()).getBioRef().getBioRefString();

        }
        catch(Exception ex) {}

        StringBuffer sb = new StringBuffer();

        // Add optional Application Context URL prefix into dialog viewer URL
        String appUrl = System.getProperty("app.url");
        if (appUrl != null && !"".equals(appUrl))
        	appUrl = appUrl + "/";
        else
        	appUrl = "";
       
        if(startPage == null)
            sb.append(getScheme()).append("://").append(System.getProperty("web.server")).append(":").append(System.getProperty("web.port")).append("/").append(appUrl).append("DialogViewer/InvokeDialog.jsp");
        else
            sb.append(getScheme()).append("://").append(System.getProperty("web.server")).append(":").append(System.getProperty("web.port")).append("/").append(appUrl).append("DialogViewer/").append(startPage);
        
        // cmd=start is always the first parameter, which lets every later one begin with "&".
        sb.append("?cmd=start");
        

        
        if(relatedBioRefStr != null)
            sb.append("&").append("Inscope_BioRef").append("=").append(relatedBioRefStr);
        // dialogName is null when the dropdown's name is not among the data pairs.
        sb.append("&").append("dialog").append("=").append(URLUTF8Encoder.encode(dialogName));
        if(deplDomain != null)
            sb.append("&").append("deployment").append("=").append(deplDomain);
        if(encoding != null)
            sb.append("&").append("encoding").append("=").append(encoding);
		StringBuffer refreshBuffer = new StringBuffer();
		// Only the exact string "true" enables this block, and the casts require a RuntimeForm and
		// a RuntimeWidget. The SlotId, FormNumber and StateHandling pairs, plus the ActionField
		// name, are rendered as dialogCallbackArgs script and URI-encoded into refreshCode.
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
        
        // The c_ attributes always follow refreshCode when both are present.
        if(bioAttrBuf.length() != 0)
            sb.append("&").append(bioAttrBuf);

        String jsCode = "";
        // The URL is placed inside single quotes. window_properties, when set, becomes the third
        // argument of window.open, with an empty window name as the second.
        if(windowProperties != null)
            jsCode = new StringBuffer().append("window.open('").append(sb.toString()).append("',\"\",\"").append(windowProperties).append("\")").toString();
        else
            jsCode = new StringBuffer().append("window.open('").append(sb.toString()).append("')").toString();

        setResult("jsCode", jsCode);
        // Every path that does not throw ends here with success and a return of 0.
        setStatus(STATUS_SUCCESS);

        return 0;
    }
    /**
     * Initialised once per class load and shared by all instances.
     */
    private static boolean forceSSL = ConfigService.getInstance().safeGetBoolean( "FrontEnd", "forceSSL" );
	/**
	 * Determine scheme based on security context and/or forceSSL flag 
	 */
	private String getScheme() {
		// https when the current request is secure or forceSSL is set; with no state or request,
		// only forceSSL decides.
		HttpServletRequest request =
			state != null ? state.getRequest() : null;
		boolean isSecure =
			(request != null && request.isSecure()) || forceSSL;
		return (isSecure) ? "https" : "http";
	}
}
