// Stand-in for the maker's platform interface com.quaretec.shr.dbl.DBLASUSession: the conversation values a DBL expression may read, by id.
package com.quaretec.shr.dbl;

import com.quaretec.shr.util.GUID;

public interface DBLASUSession {
    String getNodeVar(GUID id);
    String getSessVar(GUID id);
    String getChainParam(GUID id);
    String getAnswer(GUID id);
    String getAnswerChoice(GUID id);
}
