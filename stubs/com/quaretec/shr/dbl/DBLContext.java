// Stand-in for the maker's platform class com.quaretec.shr.dbl.DBLContext: evaluates DBL expressions (literals are the only kind).
package com.quaretec.shr.dbl;

import com.quaretec.shr.metadata.objects.dbl.DBLExpression;
import com.quaretec.shr.metadata.objects.dbl.DBLLiteral;
import com.quaretec.shr.util.exceptions.EpiException;

public class DBLContext {
    /** The value of the expression: a literal's "Boolean Value" as a Boolean. */
    public static Object evaluate(DBLASUSession session, DBLExpression expr) throws EpiException {
        if (!(expr instanceof DBLLiteral)) {
            throw new EpiException("EXP_DBL_CANNOT_EVALUATE", "Cannot evaluate the DBL expression {0}", new Object[] {expr});
        }
        String value = expr.getProperty("Boolean Value");
        if (value == null) throw new EpiException("EXP_DBL_LITERAL_WITHOUT_VALUE", "The DBL literal {0} has no value", new Object[] {expr.getGUID()});
        return Boolean.valueOf(value.trim());
    }
}
