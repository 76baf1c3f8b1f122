// Stand-in for the maker's platform class com.quaretec.shr.ui.action.ccf.JSCommandExtensionBase: base of a UI command; run() plays the UI framework's part.
package com.quaretec.shr.ui.action.ccf;

import com.quaretec.shr.ui.view.RuntimeFormInterface;
import com.quaretec.shr.ui.view.RuntimeFormWidgetInterface;
import com.quaretec.shr.util.exceptions.EpiException;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public abstract class JSCommandExtensionBase {
    public static final int STATUS_SUCCESS = 0;

    /** The UI state of the request being served. */
    protected State state;

    private final HashMap parameters = new HashMap();
    private final HashMap results = new HashMap();
    private int status = -1;

    /** The command itself, called by the UI framework. */
    protected abstract int execute(RuntimeFormInterface form, RuntimeFormWidgetInterface formWidget, HashMap params)
            throws EpiException;

    /** Runs the command for a request, as the UI framework does. */
    public int run(HttpServletRequest request, RuntimeFormInterface form, RuntimeFormWidgetInterface formWidget,
            HashMap params) throws EpiException {
        state = new State(request);
        return execute(form, formWidget, params);
    }

    /** Sets an extension parameter (configured for the widget in the UI framework). */
    public void setParameter(String name, Object value) { parameters.put(name, value); }

    public Object getParameter(String name) { return parameters.get(name); }

    public void setResult(String name, String value) { results.put(name, value); }

    public String getResult(String name) { return (String) results.get(name); }

    public void setStatus(int status) { this.status = status; }

    public int getStatus() { return status; }

    public static class State {
        private final HttpServletRequest request;

        public State(HttpServletRequest request) { this.request = request; }

        public HttpServletRequest getRequest() { return request; }
    }
}
