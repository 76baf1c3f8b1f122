package com.quaretec.asu.jsp;

import com.quaretec.asu.util.DialogUtil;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

//---------------------------------------------------------------------
/**
 * The following code retrieves any strings from the string bundles and
 * returns them on the page
 */ 
//---------------------------------------------------------------------
public class TagString extends TagSupport 
{
	protected String _stringName;
	protected String locale=null;
	protected String _stringCategory="ui";
	//---------------------------------------------------------------------
	/**
	 * process the getting of the string out of bundle for page display
	 */ 
	//---------------------------------------------------------------------
	public int doStartTag() throws JspException 
	{
		try
		{
			// A local copy keeps the page locale out of the field, so a reused tag instance does
			// not carry one page's fallback into the next.
			String locale=this.locale;
			// Locale order: the tag's locale attribute, then the "locale" page attribute set by
			// the execute tag.
			if(locale==null)
				locale=(String)pageContext.getAttribute("locale");
			pageContext.getOut().print(DialogUtil.getLocalizedText(locale,_stringName));
		}
		catch(Exception ex)
		{
			throw new JspTagException("ASU command execution failed: "+ex.getMessage(), ex);
		}
		return SKIP_BODY;
	}

	public int doEndTag() 
	{
		return EVAL_PAGE;
	}
	
	public void setName(String name) 
	{
		this._stringName=name;
	}
	
	public void setCategory(String category)
	{
		this._stringCategory=category;
	}
	
	public void setLocale(String localeString)
	{
		this.locale = localeString;
	}
}
