/*
 * Builds an XML description of the session's call stack and the navigation metadata of each chain
 * on it, then turns that XML into markup with a compiled XSLT stylesheet. init loads and compiles
 * the stylesheet once into a static field, and render needs it to have run first. render writes,
 * per stack frame, the chain's sections and steps through getNavXML, then a second pass over the
 * same frames lists each frame's current step and reached steps. Step names take the form
 * "sectionOrder.stepOrder", the same form the state machine uses when it records the current
 * navigation step.
 */
package com.quaretec.asu.execution;

import com.quaretec.asu.exception.EpiDialogException;
import com.quaretec.asu.metadata.Chain;
import com.quaretec.asu.metadata.ChainManager;
import com.quaretec.asu.metadata.DialogMetaLocaleObjectNotFoundException;
import com.quaretec.asu.metadata.NavSection;
import com.quaretec.asu.metadata.NavStep;
import com.quaretec.asu.server.ASUGlobal;
import com.quaretec.asu.util.TextUtil;
import com.quaretec.asu.util.XMLUtil;
import com.quaretec.shr.metadata.Metadata;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Locale;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Renders the navigation tree of an ASU session using an XSL Transformation.
 */
public class NavigationRenderer {

    /**
     * Navigation XSLT stylesheet
     */
    protected static Templates _templatesNavRender;


    /**
     * Initialize
     */
    public static void init() throws TransformerConfigurationException, EpiDialogException, IOException {
        // Compiling the stylesheet into Templates once lets each render call create a cheap
        // Transformer from it.
        TransformerFactory xff = TransformerFactory.newInstance();
        InputStream inXslt = ASUGlobal.loadResource("com/quaretec/asu/render/NavigationRender.xslt");
        try {
            _templatesNavRender = xff.newTemplates(new StreamSource(inXslt));
        }
        finally {
            // The resource stream is closed even when compiling the stylesheet fails.
            inXslt.close();
        }
    }


    /**
     * Generates XML that has all information and metadata rendering the navigation tree on the session,
     * and then performs the render on it using an XSL Transformation.
     */
    public static String render(ASUSession asuSess) throws EpiDialogException {
        // Any exception other than EpiDialogException raised while building or transforming the
        // XML is wrapped in a single render-failure exception below.
        try {
            StringWriter sw = new StringWriter();
            PrintWriter out = new PrintWriter(sw);
    
            // write out navigation xml
            out.print("<navigation>");

            // write out current node
            out.print(TextUtil.substFormat("<currentNode>{0}</currentNode>",
                                           asuSess.getCurrentNode().asu_node_name));
            // write out deployment domain being used
            out.print(TextUtil.substFormat("<deploymentDomain>{0}</deploymentDomain>",
                                           asuSess.getDeploymentDomain()));

            // write out metadata for chains in the context of this session
            out.print("<chains>");
            // Each frame on the stack adds one chain element, so a chain that sits in several
            // frames is written once per frame.
            Iterator itFrame = asuSess.getFrameIterator();
            while (itFrame.hasNext()) {
                ASUSession.StackFrame frame = (ASUSession.StackFrame)itFrame.next();
                try {
                    // The chain manager is looked up through the "application.name" system
                    // property rather than through the session's application name.
                    out.print(getNavXML(((ChainManager)Metadata.getInstance(System.getProperty("application.name")).getManager("ChainManager")).getChain(frame.chainVAK),
                                        asuSess.getAgentLocale()));
                }
                catch (DialogMetaLocaleObjectNotFoundException dmlonfe) {
                    // A section or step label missing for the agent locale surfaces here, and this
                    // exception passes the outer catch unchanged.
                    throw new EpiDialogException("EXP_DIALOGS_NAV_SECTION_NOT_FOUND", 
                                           "Could not find Navigation section or label for Dialog {0} and locale {1}",
                                           new Object[] {frame.chainVAK.getName(), asuSess.getAgentLocale()});
                }                            
            }
            out.print("</chains>");
    
            // write out navigation stack
            out.print("<stack>");
            // A second walk over the frames writes the runtime state that the stylesheet matches
            // against the chain metadata written above.
            Iterator itStackFrame = asuSess.getFrameIterator();
            while (itStackFrame.hasNext()) {
                ASUSession.StackFrame frame = (ASUSession.StackFrame)itStackFrame.next();
                
                out.print("<frame>");
                out.print(TextUtil.substFormat("<chain>{0}</chain>", frame.chainVAK.getName()));
                out.print("<currentStep>");
                // With no current navigation step the currentStep element is written empty.
                if (frame.currentNavStepName != null)
                    out.print(frame.currentNavStepName);
                out.print("</currentStep>");
                out.print("<reachedSteps>");
                Chain chain  = 
                    ((ChainManager)Metadata.getInstance(System.getProperty("application.name")).getManager("ChainManager")).
                        getChain(frame.chainVAK);
                // Under save-state the reached steps come from the session's per-dialog record,
                // keyed by chain name, so they outlive the frame; otherwise they come from the
                // frame itself.
                if (chain.savestate_enabled) {
                    ASUSession.Dialog dialog = (ASUSession.Dialog)asuSess.getDialogs().get(chain.asu_chain_name);
                    Iterator itStepsReached = dialog.stepsReached.iterator();
                    while (itStepsReached.hasNext()) {
                        out.print("<reachedStep>");
                        out.print((String)itStepsReached.next());
                        out.print("</reachedStep>");
                    }
                }
                else {
                    Iterator itStepsReached = frame.stepsReached.iterator();
                    while (itStepsReached.hasNext()) {
                        out.print("<reachedStep>");
                        out.print((String)itStepsReached.next());
                        out.print("</reachedStep>");
                    }
                }
                out.print("</reachedSteps>");
                out.print("</frame>");
            }
            out.print("</stack>");
            out.print("</navigation>");
    
            String sNavXML = sw.toString();
            
            // Render the navigation portion of the page
            Transformer xform = _templatesNavRender.newTransformer();
            StringWriter swResult = new StringWriter();
    
            // Without a start page recorded on the session, the global entry page becomes the
            // stylesheet's entryPage parameter.
            String formActionPage = asuSess.getStartPage();
            if (formActionPage == null)
                formActionPage = ASUGlobal.getAsuEntryPage();
            xform.setParameter("entryPage", formActionPage);
            xform.transform(new StreamSource(new StringReader(sNavXML)), new StreamResult(swResult));
    
            return swResult.toString();
        }
        catch (Exception ex) {
            // EpiDialogException is rethrown as it stands so its specific code is kept rather than
            // replaced by the generic render failure.
            if (ex instanceof EpiDialogException)
                throw (EpiDialogException)ex;
            
            throw new EpiDialogException("EXP_DIALOGS_CANNOT_RENDER_NAVIGATION",
                                         "Navigation renderer failed at node {0} for Dialog Conversation {1}",
                                         0L, ex, new Object[] {asuSess.getCurrentNode(),asuSess.getID()});
        }
    }


    /**
     * Renders navigation XML for a chain.
     */
    public static String getNavXML(Chain chain, Locale loc) throws DialogMetaLocaleObjectNotFoundException {
        StringWriter sw = new StringWriter();
        PrintWriter out = new PrintWriter(sw);

        // The name attribute holds the chain's VAK name, which the stack frames' chain elements
        // also use, so the stylesheet can pair the two.
        out.print (TextUtil.substFormat("<chain name=\"{0}\">", chain.vak.getName()));
        out.print (TextUtil.substFormat("<navigation_enabled>{0}</navigation_enabled>", new Boolean(chain.navigation_enabled)));
        
        out.print("<sections>");

        Iterator itSection = chain.asu_nav_sections.iterator();
        while (itSection.hasNext()) {
            NavSection section = (NavSection)itSection.next();

            out.print("<section>");
            // getNavSectionLabel throws DialogMetaLocaleObjectNotFoundException when no label
            // exists for the locale, and this method passes it on to its caller.
            out.print(TextUtil.substFormat("<label>{0}</label>", XMLUtil.normalize(section.getNavSectionLabel(loc).asu_nav_section_label)));

            out.print("<steps>");

            Iterator itStep = section.asu_nav_steps.iterator();
            while (itStep.hasNext()) {
                NavStep step = (NavStep)itStep.next();

                // write out dest id name, which consists of section.listorder and step.listorder separated by a dot
                out.print(TextUtil.substFormat("<step name=\"{0}\">", new StringBuffer().
                                               append(String.valueOf(section.listorder)).append('.').append(String.valueOf(step.listorder)).toString()));
                // Each step name is the section listorder and step listorder joined by a dot, so
                // step 3 in section 2 becomes "2.3". This must match the name ChainStateMachine
                // stores as the current step, or the current step is never recognised.
                out.print(TextUtil.substFormat("<label>{0}</label>", XMLUtil.normalize(step.getNavStepLabel(loc).asu_nav_step_label)));
                // Steps with no destination node get no destination element; the state machine
                // likewise skips them when mapping nodes to steps.
                if (step.asu_nav_step_destination_key != null)
                    out.print(TextUtil.substFormat("<destination>{0}</destination>", step.asu_nav_step_destination_key.asu_node_key.asu_node_name));
                out.print("</step>");
            }
            out.print("</steps>");

            out.print("</section>");
        }

        out.print("</sections>");
        out.print("</chain>");

        return sw.toString();
    }
}
