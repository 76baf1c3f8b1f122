package com.quaretec.asu.jsp;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

//----------------------------------------------------------------------------
/**
 * This class allows the script variable in the Execute body tag to be recognized 
 * and provides the necessary information for the JSP container
 */ 
//----------------------------------------------------------------------------
public class TeiExecute extends TagExtraInfo
{
    //----------------------------------------------------------------------------
    /**
     * recognize any variables created in the body tag
     */ 
    //----------------------------------------------------------------------------
    public VariableInfo[] getVariableInfo(TagData data)
    {
        // These names and types must match the page attributes; "content" is the HashMap the
        // execute tag stores. Both are declared new and become visible after the tag ends.
        return new VariableInfo[]{
            new VariableInfo("content","java.util.HashMap",true,VariableInfo.AT_END),
            new VariableInfo("asuSess","com.quaretec.asu.execution.ASUSession",true,VariableInfo.AT_END)
        };
    }
}
