import com.quaretec.asu.extensions.ccf.OpenDefaultDialogInWindow;
import com.quaretec.shr.ui.view.RuntimeForm;

import java.lang.reflect.Proxy;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Plays the UI framework's part for the UI command OpenDefaultDialogInWindow: the command's parameters name the
 * Demo dialog and the web program's Main.jsp, it runs for a plain (not secure) request and a form, and the
 * JavaScript it returns, which opens the dialog, is printed.
 */
public class OpenDialogCommandExample
{
    public static void main(String[] args) throws Exception
    {
        System.setProperty("web.server", "localhost");
        System.setProperty("web.port", "8080");
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class[] {HttpServletRequest.class}, (proxy, method, arguments) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null);

        OpenDefaultDialogInWindow command = new OpenDefaultDialogInWindow();
        command.setParameter("dialog", "Demo");
        command.setParameter("deployment", "Demo");
        command.setParameter("dialog_viewer_page", "Main.jsp");
        command.run(request, new RuntimeForm(null, "dialogSlot", 1), null, new HashMap());
        System.out.println(command.getResult("jsCode"));
    }
}
