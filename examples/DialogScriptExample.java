import com.quaretec.asu.scriptable.DialogScriptable;
import com.quaretec.shr.sf.EpnyServiceManagerFactory;
import com.quaretec.shr.ui.login.SSOManager;

import java.io.FileReader;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Plays the platform's script host for a script that uses the dialog script object: a signed-in service user,
 * a Rhino scope with the object under its well-known address, and the script (examples/Demo.js by default).
 */
public class DialogScriptExample
{
    /**
     * Runs the script with a signed-in service user as its security handle. The script path comes
     * from the first argument, else examples/Demo.js.
     */
    public static void main(String[] args) throws Exception
    {
        EpnyServiceManagerFactory.getInstance().setSecurityHandle(SSOManager.validate("demo", "demo", false));
        Context cx = Context.enter();
        try {
            Scriptable scope = cx.initStandardObjects(null);
            DialogScriptable dialog = new DialogScriptable();
            // READONLY | PERMANENT means a script can neither reassign nor delete the dialog
            // functions.
            dialog.defineFunctionProperties(DialogScriptable.js_methods, DialogScriptable.class,
                    ScriptableObject.READONLY | ScriptableObject.PERMANENT);
            // Scripts reach the object by the name in wellKnownAddress.
            scope.put(DialogScriptable.wellKnownAddress, scope, dialog);
            String script = args.length > 0 ? args[0] : "examples/Demo.js";
            try (FileReader reader = new FileReader(script)) {
                cx.evaluateReader(scope, reader, script, 1, null);
            }
        } finally {
            // Pairs with enter on every path, so the thread's Context is released even when the
            // script throws.
            Context.exit();
        }
    }
}
