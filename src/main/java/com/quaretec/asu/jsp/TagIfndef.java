package com.quaretec.asu.jsp;

import java.util.HashMap;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

//---------------------------------------------------------------------
/**
 * The following code processes the ifndef tag. This will process the
 * body of the tag only when the _contentName does not exist in content
 */ 
//---------------------------------------------------------------------
public class TagIfndef extends TagSupport 
{
	protected String _contentName;
	
	//---------------------------------------------------------------------
	/**
	 * Process the main logic of this tag inside the method
	 */ 
	//---------------------------------------------------------------------
	public int doStartTag() throws JspException 
	{
		// Needs the content map from the execute tag; a missing map makes containsKey throw
		// NullPointerException.
		HashMap content = (HashMap)pageContext.getAttribute("content");
		// The inverse of ifdef: the body runs only when the key is absent, whatever value it might
		// hold.
		return content.containsKey(_contentName)?SKIP_BODY:EVAL_BODY_INCLUDE;
	}

	public int doEndTag() 
	{
		return EVAL_PAGE;
	}
	
	public void setContent(String contentName) 
	{
		_contentName=contentName;
	}
}
