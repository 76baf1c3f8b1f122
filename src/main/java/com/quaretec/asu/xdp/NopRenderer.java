package com.quaretec.asu.xdp;

import com.quaretec.asu.execution.ASUSession;

import java.io.PrintWriter;

/**
 * Writes nothing, and init ignores its arguments.
 */
public class NopRenderer implements XDP.IXDPRenderer
{
	public void init(String template, XDP.Recordset xdprs, ASUSession asuSess)
	{
		// nothing to do
	}

	public void render(PrintWriter out)
	{
		// nothing to do
	}
}
