package com.quaretec.asu.jsp;

import java.util.HashMap;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/////////////////////////////////////////////////////////////////////////
/**
 * The following code processes the ifdef tag. This will process the
 * body of the tag only when the _contentName exists in the content.
 */ 
/////////////////////////////////////////////////////////////////////////
public class TagIfdef extends TagSupport 
{
	protected String _contentName;
	
	//---------------------------------------------------------------------
	/**
	 * Process the main logic of this tag in this method according to
	 * the content attribute.
	 */ 
	//---------------------------------------------------------------------
	public int doStartTag() throws JspException 
	{
		// Needs the content map published earlier on the page by the execute tag; without it
		// containsKey throws NullPointerException.
		HashMap content = (HashMap)pageContext.getAttribute("content");
		// Tests only that the key exists, so a key mapped to "", such as "terminate", counts as
		// defined.
		return content.containsKey(_contentName)?EVAL_BODY_INCLUDE:SKIP_BODY;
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
