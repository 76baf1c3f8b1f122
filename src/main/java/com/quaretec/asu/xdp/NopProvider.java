/*
 * Placeholder provider: init ignores its arguments, and each query returns a recordset with one
 * column, nop, and no rows added.
 */
package com.quaretec.asu.xdp;

import com.quaretec.asu.execution.ASUSession;

import java.util.List;
import java.util.Locale;

public class NopProvider implements XDP.IExternalDataProvider
{
	public void init(String xdpName, String appname, Locale loc)
	{
		// nothing to do
	}

	public XDP.Recordset executeQuery(String queryString, List queryParams, ASUSession asuSession)
	{
		return new XDP.Recordset(new String[] {"nop"});
	}
}
