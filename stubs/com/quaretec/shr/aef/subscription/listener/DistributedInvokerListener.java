// Stand-in for the maker's platform class com.quaretec.shr.aef.subscription.listener.DistributedInvokerListener: a cluster-wide call, made here in this process only.
package com.quaretec.shr.aef.subscription.listener;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import com.quaretec.shr.util.exceptions.EpiException;

public class DistributedInvokerListener {
    /** Calls the public static method of that name and number of arguments. */
    public static void globalCall(Class target, String method, Object[] args, boolean flag) throws EpiException {
        for (Method m : target.getMethods()) {
            if (m.getName().equals(method) && Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == args.length) {
                try {
                    m.invoke(null, args);
                    return;
                } catch (Exception e) {
                    throw new EpiException("EXP_GLOBAL_CALL_FAILED", "The call of {0}.{1} failed", e, new Object[] {target.getName(), method});
                }
            }
        }
        throw new EpiException("EXP_GLOBAL_CALL_NO_METHOD", "No static method {1} in {0}", new Object[] {target.getName(), method});
    }
}
