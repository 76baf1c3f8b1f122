/*
 * Logs in as demo through SSOManager, looks up the dialog service's remote home in the embedded
 * EJB container, then drives one conversation: start returns the first page as a map, and each
 * later response needs that conversation's BioRef and the response_id of the page it answers.
 * Every page's text is printed with its markup stripped.
 */
import com.quaretec.asu.server.ejb.DialogService;
import com.quaretec.asu.server.ejb.DialogServiceHome;
import com.quaretec.shr.data.bio.BioRef;
import com.quaretec.shr.sf.EpnyServiceManagerFactory;
import com.quaretec.shr.sf.util.EpnyUserContext;
import com.quaretec.shr.ui.login.SSOManager;

import java.util.HashMap;

import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * An EJB client of the dialog service: starts the embedded container (OpenEJB, META-INF/ejb-jar.xml), looks up
 * DialogServiceRemoteHome, and starts and answers the Demo dialog through the remote interface, printing the text
 * of each page.
 */
public class DialogEJBClientExample
{
    public static void main(String[] args) throws Exception
    {
        // The security handle is set before getUserContext is read, so the user context passed to
        // every EJB call belongs to the validated demo login.
        EpnyServiceManagerFactory.getInstance().setSecurityHandle(SSOManager.validate("demo", "demo", false));
        EpnyUserContext user = EpnyServiceManagerFactory.getInstance().getUserContext();
        // The property must be set before the InitialContext is built, since the context reads its
        // factory when created.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory");
        DialogService ejb = ((DialogServiceHome) new InitialContext().lookup("DialogServiceRemoteHome")).create();

        HashMap page = ejb.start(user, "Demo", "Demo", "demo", "", "en_US", new HashMap(), null);
        show("start", page);
        // The conversation reference comes back as a string under ConversationBioRef and is parsed
        // once, then reused for each response.
        BioRef conversation = BioRef.createBioRefFromString((String) page.get("ConversationBioRef"));
        HashMap answers = new HashMap();
        answers.put("Colour", "blue");
        // The response_id is taken from the page being answered, so each reply is tied to that
        // page.
        page = show("Colour=blue", ejb.response(user, conversation, answers, ((Integer) page.get("response_id")).intValue()));
        answers.put("Name", "Ada");
        // The answers map is reused, so this second reply sends both Colour=blue and Name=Ada.
        show("Name=Ada", ejb.response(user, conversation, answers, ((Integer) page.get("response_id")).intValue()));
    }

    static HashMap show(String step, HashMap page)
    {
        // For example, "<b>Hi</b>\n there" becomes " Hi \n there" after the tags are replaced,
        // then " Hi there" once whitespace runs are collapsed.
        System.out.println(step + ": " + ((String) page.get("page")).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " "));
        return page;
    }
}
