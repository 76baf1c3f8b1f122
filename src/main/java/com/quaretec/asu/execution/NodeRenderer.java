/*
 * Renders the session's current node into the body of one HTML form and returns the pieces through
 * the caller's map. render renders each node content in node order into its own string segment and
 * records a type label for it. Static text is printed as is, answer forms are built as question
 * XML and run through a cached XSLT stylesheet, scripts run through JSRuntime, and queries through
 * ActionExecutor. If the first content is static and holds $$ or %% markers, it is resolved by
 * MessageTemplateUtil with this renderer as the lookup context. Lookups for Segment markers
 * therefore only work after render has filled the segment lists.
 */
package com.quaretec.asu.execution;

import com.quaretec.asu.exception.EpiDialogException;
import com.quaretec.asu.metadata.AnswerChoice;
import com.quaretec.asu.metadata.AnswerFormAttr;
import com.quaretec.asu.metadata.ContentAnswerForm;
import com.quaretec.asu.metadata.ContentScript;
import com.quaretec.asu.metadata.ContentStatic;
import com.quaretec.asu.metadata.DialogMetaLocaleObjectNotFoundException;
import com.quaretec.asu.metadata.IEventHandler;
import com.quaretec.asu.metadata.Node;
import com.quaretec.asu.metadata.NodeContent;
import com.quaretec.asu.metadata.Query;
import com.quaretec.asu.metadata.Question;
import com.quaretec.asu.server.ASUGlobal;
import com.quaretec.asu.server.IDialogConstants;
import com.quaretec.asu.util.TextUtil;
import com.quaretec.asu.util.XMLUtil;
import com.quaretec.shr.util.exceptions.EpiException;
import com.quaretec.shr.util.message.MessageTemplateUtil;
import com.quaretec.shr.util.message.MessageUtilContext;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class NodeRenderer implements IDialogConstants, MessageUtilContext {

	public static final String STATIC_CONTENT = "Static";
	public static final String QUESTION_ANSWER_CONTENT = "QuestionAnswer";
	public static final String SCRIPT_CONTENT = "Script";
	public static final String QUERY_CONTENT = "Query";

	/**
	 * Maps a stylesheet name to its compiled Templates and is shared by every renderer instance;
	 * the synchronized wrapper makes each get and put atomic, but not the pair of them.
	 */
	protected static Map _mapAnswerFormTypeToTemplates = Collections.synchronizedMap(new HashMap());
	
	/**
	 * One rendered string per node content, in node order; get reads it by 1-based position.
	 */
	private ArrayList renderedContentSegments =  new ArrayList();
	/**
	 * Type label per content, using the constants above; a static content is recorded as "Static",
	 * not as the incoming "StaticContent" name.
	 */
	private ArrayList contentTypes = new ArrayList();

	protected ASUSession _asuSess;
	protected Node _asunode;
	/**
	 * Keyed by question name with String values, and written into the default_answer element of
	 * the matching answer form.
	 */
	protected HashMap _defaultAnswers;

	/**
	 * The node is taken from the session once, here, so later changes to the session's current
	 * node do not affect this renderer.
	 */
	public NodeRenderer(ASUSession asuSess, HashMap defaultAnswers) {

		_asuSess = asuSess;
		_asunode = asuSess.getCurrentNode();
		_defaultAnswers = defaultAnswers;
	}

	/**
	 * Renders with no default answers, so every default_answer element comes out empty.
	 */
	public NodeRenderer(ASUSession asuSess) throws EpiDialogException {

		this(asuSess, new HashMap());
	}

    /**
     * Lookup callback for MessageTemplateUtil: the prefix of the marker text picks the source, and
     * the part after the first dot names the value. Missing values give an empty string, while an
     * unknown prefix or an empty input gives null.
     */
    public String get(String replString) {

        String retValue = null;
        if(replString == null || replString.length() == 0) {
            return retValue;
        } 
        // With no dot, indexOf gives -1, so varname becomes the whole input string.
        int beginidx = replString.indexOf(".");
        int endidx = replString.length();
        String varname = replString.substring(beginidx+1, endidx);
        if(replString.startsWith("DialogVariable")) {
            retValue = _asuSess.getSessVar(varname);
            // Values from every source except Segment are passed through XMLUtil.normalize before
            // they go into the page.
            if(retValue != null) {   
            	return XMLUtil.normalize(retValue);
            } else {
            	return "";
            }
        }
        if(replString.startsWith("DialogReturnValue")) {
            retValue = _asuSess.getReturnValue(varname);
            if(retValue != null) {
                return XMLUtil.normalize(retValue);
            } else {
            	return "";
            }
        }       
        if(replString.startsWith("DialogParameter")) {
            retValue = _asuSess.getChainParam(varname);
            if(retValue != null) {
                return XMLUtil.normalize(retValue);
            } else {
            	return "";
            }
        }       
        if(replString.startsWith("NodeVariable")) {
            retValue = _asuSess.getNodeVar(varname);
            if(retValue != null) {
                return XMLUtil.normalize(retValue);
            } else {
            	return "";
            }     
        } 
        // Segment values are returned raw, since they are already rendered markup.
        if(replString.startsWith("Segment")) {
			// The first seven characters of varname are skipped; for "Segment3", which has no dot,
			// varname is "Segment3" and idxNum is 3. Integer.decode also accepts hex forms such as
			// 0x3.
			int idxNum = Integer.decode(varname.substring(7)).intValue();
	        // For a QuestionAnswer segment the segment just before it is prepended. With idxNum 3,
	        // that gives list entries 1 and 2 joined together.
	        if(((String)contentTypes.get(idxNum - 1)).equals(QUESTION_ANSWER_CONTENT)) {
	        	StringBuffer sb = new StringBuffer();
	        	sb.append(renderedContentSegments.get(idxNum - 2));
	        	sb.append(renderedContentSegments.get(idxNum - 1));
	        	return sb.toString();
	        }
	        else {
	            return (String) renderedContentSegments.get(idxNum - 1);
	        }
		} 
		// Any failure, including a value that is not a String, yields an empty string instead of
		// an exception.
		if(replString.startsWith("ApplicationObject")) {
			try {
				Object obj = _asuSess.getRelatedBio().get(varname);
	            if(obj == null) {
	            	return "";
	            } else {
	            	return XMLUtil.normalize((String) obj);
	            }
			} catch (Exception ede) {
				return "";
			}
		}
		return retValue;
    }
	
	/**
	 * Fills contentOutput with frmScriptBegin, frmScriptEnd, response_id, frmScriptInputFields and
	 * page, plus the park and back flags when those are enabled. It also appends to this
	 * instance's segment lists, so each instance should render once.
	 */
	public void render(HashMap contentOutput) throws EpiDialogException {
        
        try {
	
		    StringBuffer sbPage = new StringBuffer();
		
            StringBuffer sbAll = new StringBuffer();

			// The form posts back to the session's start page, or to the global entry page when
			// the session has none.
			String formActionPage = _asuSess.getStartPage();
			if(formActionPage == null) {
				formActionPage = ASUGlobal.getAsuEntryPage();
			}
            
            // The map entry keeps the {0} placeholder, while the page text below has the action
            // filled in.
            contentOutput.put("frmScriptBegin", "<form name=\"frmScript\" action=\"{0}\" method=\"post\">");
			sbAll.append(TextUtil.substFormat("<form name=\"frmScript\" action=\"{0}\" method=\"post\">", formActionPage));
        
			StringWriter sw = null;
			PrintWriter out = null;
			String firstStaticString = null;
			HashMap mapQuestionToConversation = new HashMap();
		 
			int cntr = 0;
			Iterator it = _asunode.asu_node_contents.iterator();
			while(it.hasNext()) {
				sw = new StringWriter();
				out = new PrintWriter(sw);
                NodeContent nc = (NodeContent) it.next();
                
                String contentType = nc.asu_content_type_name;
                if(contentType.equals("StaticContent")) {
                    renderStatic(out, nc.getContentStatic(_asuSess.getAgentLocale()));
                    // Only a static content in first position becomes the template candidate; a
                    // static content later in the node never does.
                    if (cntr == 0) {
                    	firstStaticString = sw.toString();
                    }
                	contentTypes.add(STATIC_CONTENT);
                } else if(contentType.equals(QUESTION_ANSWER_CONTENT)) {
                    ContentAnswerForm cntAnswerForm = nc.asu_content_answer_form_key;
					renderAnswerForm(out, cntAnswerForm);
					// Keys on the question name, so two forms for the same question leave only the
					// later HTML in the map.
					mapQuestionToConversation.put(nc.asu_content_answer_form_key.asu_question_key.asu_question_name, sw.toString());
					contentTypes.add(QUESTION_ANSWER_CONTENT);
					} else if (contentType.equals(SCRIPT_CONTENT)) {
					contentTypes.add(SCRIPT_CONTENT);
					renderScript(out, nc.getContentScript(_asuSess.getAgentLocale()));
		 			} else if (contentType.equals(QUERY_CONTENT)) {
					contentTypes.add(QUERY_CONTENT);
					renderQuery(out, nc.getQuery(_asuSess.getAgentLocale()));
				}
		
				// An empty segment is still added for a content that printed nothing, which keeps
				// positions aligned with get's numbering.
				renderedContentSegments.add(sw.toString());
		
				cntr++;
			}

			if (firstStaticString != null) {
				boolean mtInvoked = false;
				String resolvedContent = firstStaticString;
				// The $$ markers are resolved first, and the %% pass then runs on that result; a
				// failed pass leaves the previous text in place.
				if (firstStaticString.indexOf("$$") != -1) {
					mtInvoked = true;
					try {
						resolvedContent = MessageTemplateUtil.resolve(firstStaticString, this, "$$");
					} catch (EpiException ee) {
						//ignore
					}
				}
				if (firstStaticString.indexOf("%%") != -1) {
					mtInvoked = true;
					try {
						resolvedContent = MessageTemplateUtil.resolve(resolvedContent, this, "%%");
					} catch (EpiException epe) {
						//ignore
					}
				}		
				// When markers were present, only the resolved first segment goes to the page, so
				// later segments appear only where it references them through Segment markers.
				if (!mtInvoked) {
					for (int numSegs = 0; numSegs < renderedContentSegments.size(); numSegs++) {
						sbPage.append(renderedContentSegments.get(numSegs));
					}
				} else {
					sbPage.append(resolvedContent);	
				}
			} else {
				for (int numSegs = 0; numSegs < renderedContentSegments.size(); numSegs++) {
					sbPage.append(renderedContentSegments.get(numSegs));
				}				
			}

			// The question-to-HTML map is kept in the session only when the chain's log level is
			// "Conversational".
			if (_asuSess.getCurrentChain().asu_db_log_level_name.equals("Conversational")) {
				_asuSess.setConversationMap(mapQuestionToConversation);
			}
		
			// navNode is sent empty, and cmd is fixed to "response" for the posted form.
			sbPage.append("<input type=\"hidden\" name=\"navNode\" value=\"\"></input>");
			sbPage.append(TextUtil.substFormat("<input type=\"hidden\" name=\"{0}\" value=\"{1}\"></input>", "cmd", "response"));
			// nextResponseID is called here, before currentResponseID is read for the output map,
			// so the two calls happen in that order.
			sbPage.append(TextUtil.substFormat("<input type=\"hidden\" name=\"{0}\" value=\"{1}\"></input>", "response_id", Integer.toString(_asuSess.nextResponseID())));
			sbPage.append(TextUtil.substFormat("<input type=\"hidden\" name=\"{0}\" value=\"{1}\"></input>", "ConversationBioRef", _asuSess.getBio().getBioRef().getBioRefString()));

            contentOutput.put("frmScriptEnd", "</form>");
        
            contentOutput.put("response_id", new Integer(_asuSess.currentResponseID()));
            contentOutput.put("frmScriptInputFields", sbPage.toString());
        
            sbAll.append(sbPage.toString());

             // frmScriptEnd is stored first and then read back, so the page and the map use the
             // same closing tag.
             sbAll.append((String) contentOutput.get("frmScriptEnd"));
		
			contentOutput.put("page", sbAll.toString());

            // Parking needs both the global switch and the current chain's flag; only the presence
            // of the key matters, since its value is empty.
            if(ASUGlobal.getParkingEnabled() && _asuSess.getCurrentChain().parking_enabled) {
                contentOutput.put("park", "");
            }
            if(_asuSess.getBackButtonEnabled()) {
                contentOutput.put("back", "");
            }
        } catch(DialogMetaLocaleObjectNotFoundException dmonfe) {
            
            // A missing locale variant of any content fails the whole render with the node name
            // and the agent locale.
            throw new EpiDialogException("EXP_DIALOGS_LOCALE_CONTENT_NOT_FOUND", "Content not found at node {0} for locale {1}", 
                    new Object[] {_asuSess.getCurrentNode().asu_node_name, _asuSess.getAgentLocale()});
        } catch(Exception ex) {

            // Dialog exceptions, such as the answer-form errors, pass through unchanged; any other
            // exception is wrapped with the node name.
            if(ex instanceof EpiDialogException) {
				
				throw (EpiDialogException) ex;
			}
            throw new EpiDialogException("EXP_DIALOGS_CANNOT_RENDER_NODE", "Render failed for node {0}", 0L, ex, 
                    new Object[] {_asuSess.getCurrentNode().asu_node_name});
        }
	}
	
	protected void renderStatic(PrintWriter out, ContentStatic cntStatic) {
		
		// Null content prints nothing, leaving an empty segment.
		if(cntStatic.the_content == null) {
			return;
		}
		out.print(cntStatic.the_content);
	}
    protected void renderScript(PrintWriter out, ContentScript cntScript) throws EpiDialogException {

        //the script gets an "Out" runtime object writing to the page
        final String scriptSource = cntScript.the_script;
        // The handler reports the event name "Render" and supplies the stored script text as its
        // source for JSRuntime.
        IEventHandler handler = new IEventHandler() {
            
            public String getEventName() {
                
                return "Render";
            }
            public String getHandlerSource () {
                
                return scriptSource;
            }
        };

		// Whatever the script writes through Out lands in this content's segment writer.
		JSRuntime.RuntimeAPI[] renderRuntime =  new JSRuntime.RuntimeAPI[] {
            new JSRuntime.RuntimeAPI("Out", new JSRuntime.ContentOut(out))
        };
        JSRuntime.execute(handler, _asunode.asu_node_name, _asuSess, renderRuntime); 
	}


    /**
     * The query writes its output straight into this content's segment.
     */
    protected void renderQuery(PrintWriter out, Query query) throws EpiDialogException, ClassNotFoundException, IllegalAccessException, InstantiationException {

        ActionExecutor.executeQuery(query, _asuSess, out);
    }

	/**
	 * Builds a question XML document from the question, its default answer, its locale answer
	 * texts and the form attributes, then transforms it with the chosen stylesheet into out.
	 */
	protected void renderAnswerForm(PrintWriter out, ContentAnswerForm cntAnswerForm) throws EpiDialogException {

		Question q = cntAnswerForm.asu_question_key;
		String answerFormType = cntAnswerForm.asu_answer_form_type_name;
		String answerFormStylesheet = null;

        // XSLT forms name their stylesheet in the $stylesheet attribute; other types are written
        // as prefix_kind, for example a type ending in "_radio" maps to AFRadio.
        if(answerFormType.equals("XSLT")) {
			//Requires that stylesheet name be specified
			if(!cntAnswerForm.asu_answer_form_attrs_nf.contains("$stylesheet")) {
				throw new EpiDialogException("EXP_DIALOGS_ANSWER_FORM_REQ_STYLE_SHEET", "Must specify stylesheet attribute on XSLT answer form");
			}
			AnswerFormAttr attrStylesheet = (AnswerFormAttr) cntAnswerForm.asu_answer_form_attrs_nf.get("$stylesheet");
			answerFormStylesheet = attrStylesheet.attr_value;
		} else {
            
			// A type name without an underscore makes the second nextToken throw
			// NoSuchElementException, which render wraps.
			StringTokenizer st = new StringTokenizer(answerFormType, "_");
			st.nextToken(); //discard the type prefix
			String xslType = st.nextToken();
		
			if(xslType.equals("radio"))answerFormStylesheet = "AFRadio";
			if(xslType.equals("checkbox"))answerFormStylesheet = "AFCheckBox";
			if(xslType.equals("dropdown"))answerFormStylesheet = "AFDropDown";
			if(xslType.equals("radiofreeform"))answerFormStylesheet = "AFRadioFreeForm";
			if(xslType.equals("textarea"))answerFormStylesheet = "AFTextArea";
			if(xslType.equals("textbox"))answerFormStylesheet = "AFTextBox";
		}

		//Convert ContentAnswerForm to XML
		StringBuffer sbQuestionXML = new StringBuffer();
		sbQuestionXML.append("<question>");
		sbQuestionXML.append("<name>").append(q.asu_question_name).append("</name>");
		sbQuestionXML.append("<is_nullable>").append(q.is_nullable).append("</is_nullable>");
		//add a tag for default values
		sbQuestionXML.append("<default_answer>");
		// Only the default answer and the attribute values pass through XMLUtil.normalize; names,
		// is_nullable and answer texts go in as stored.
		if (_defaultAnswers.containsKey(q.asu_question_name)) {
			String defaultAnswer = (String) _defaultAnswers.get(q.asu_question_name);
			sbQuestionXML.append(XMLUtil.normalize(defaultAnswer));
		}
		sbQuestionXML.append("</default_answer>");
		//end of adding tag

		sbQuestionXML.append("<answer_choices>");
		Iterator it = q.asu_answer_choices.iterator();
		while(it.hasNext()) {
			AnswerChoice ac = (AnswerChoice) it.next();
			sbQuestionXML.append("<answer_choice>");
			sbQuestionXML.append("<name>").append(ac.asu_answer_choice_name).append("</name>");
			try {
				// A missing locale answer text is reported here, before the transform step, so it
				// is not wrapped as a render failure of the stylesheet.
				sbQuestionXML.append("<answer_text>").append(ac.getLocaleAnswer(_asuSess.getAgentLocale()).answer_text).append("</answer_text>");
			} catch (DialogMetaLocaleObjectNotFoundException dmonfe) {
				throw new EpiDialogException ("EXP_DIALOGS_ANSWER_NOT_FOUND", "Answer text not found for question {0} for locale {1}", 
						new Object[] {q.asu_question_name, _asuSess.getAgentLocale()});
			}
			sbQuestionXML.append("</answer_choice>");
		}
		sbQuestionXML.append("</answer_choices>");
		sbQuestionXML.append("<attributes>");
		Iterator it1 = cntAnswerForm.asu_answer_form_attrs.iterator();
		while(it1.hasNext()) {
			AnswerFormAttr attr = (AnswerFormAttr) it1.next();
			sbQuestionXML.append("<attribute>");
			sbQuestionXML.append("<name>").append(attr.attr_name).append("</name>");
			sbQuestionXML.append("<value>").append(XMLUtil.normalize(attr.attr_value)).append("</value>");
			sbQuestionXML.append("</attribute>");
		}
		sbQuestionXML.append("</attributes>");
		sbQuestionXML.append("</question>");

        String questionXML = sbQuestionXML.toString();
		try {
			// Two threads can miss the cache together and both compile the stylesheet; in that
			// case the later put replaces the earlier one.
			Templates tmpl = (Templates) _mapAnswerFormTypeToTemplates.get(answerFormStylesheet);
			if(tmpl == null) {
				// The stylesheet is loaded from the classpath-style path
				// com/quaretec/asu/render/<name>.xslt.
				InputStream inStylesheet = ASUGlobal.loadResource("com/quaretec/asu/render/" + answerFormStylesheet + ".xslt");
				try {
					TransformerFactory xff = TransformerFactory.newInstance();
					tmpl = xff.newTemplates(new StreamSource(inStylesheet));
				} finally {
					inStylesheet.close();
				}
				_mapAnswerFormTypeToTemplates.put(answerFormStylesheet, tmpl);
			}
			// Templates can be shared across threads, but a Transformer cannot, so a new one is
			// made for each render.
			tmpl.newTransformer().transform(new StreamSource(new StringReader(questionXML)), new StreamResult(out));

		} catch(Exception ex) {

			// Any load, compile or transform failure is reported with the stylesheet name and the
			// question name.
			throw new EpiDialogException("EXP_DIALOGS_CANNOT_RENDER_ANSWERFORM", "Answer form render failed with style sheet {0} for Question {1}", 
                    0L, ex, new Object[] {answerFormStylesheet, cntAnswerForm.asu_question_key.asu_question_name});

		}
	}
}
