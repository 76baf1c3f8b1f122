package com.quaretec.asu.jsp;

import java.util.HashMap;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

//---------------------------------------------------------------------
/**
 * The following code processes the display of the page
 */ 
//---------------------------------------------------------------------
public class TagOutput extends TagSupport 
{
	protected String _contentName;
	
	//---------------------------------------------------------------------
	/**
	 * displays the output of the page that was saved from the content
	 */ 
	//---------------------------------------------------------------------
	public int doStartTag() throws JspException 
	{
		try
		{
			// Relies on the content map set by the execute tag earlier on the page.
			HashMap content = (HashMap)pageContext.getAttribute("content");
			// A key that is not in the map prints the text "null".
			pageContext.getOut().print(content.get(_contentName));
		}
		catch(Exception ex)
		{
			// Any failure, including a missing content map, is reported as a tag exception.
			throw new JspTagException("ASU command execution failed: "+ex.getMessage(), ex);
		}
		
		return SKIP_BODY;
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
