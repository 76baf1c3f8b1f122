/*
 * Runs dialog actions and the queries behind them. executeAction handles only the "Query" action
 * type: it fetches the action's query for the agent's locale and runs it through executeQuery with
 * its output thrown away. executeQuery gathers one value per query parameter, runs the query
 * through an external data provider chosen by provider name, application name and locale, and,
 * when rows come back, renders them to the given writer with a renderer class loaded by name. Any
 * failure leaves as an EpiDialogException.
 */
package com.quaretec.asu.execution;

import com.quaretec.asu.exception.EpiDialogException;
import com.quaretec.asu.metadata.Action;
import com.quaretec.asu.metadata.ActionQuery;
import com.quaretec.asu.metadata.DialogMetaLocaleObjectNotFoundException;
import com.quaretec.asu.metadata.Query;
import com.quaretec.asu.metadata.QueryParam;
import com.quaretec.asu.util.TextUtil;
import com.quaretec.asu.xdp.XDP;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;

public class ActionExecutor
{
	public static final String	ACTION_QUERY				= "Query";
	public static final String	ACTION_PARK					= "Park";

	public static void executeAction(Action action, ASUSession asuSess)
		throws EpiDialogException
	{
		// Only the "Query" type does any work here; any other action type returns without effect.
		if( action.asu_action_type_name.equals(ActionExecutor.ACTION_QUERY) )
		{
			try
			{
				// Currently, action query has no output
				ActionExecutor.executeQuery(action.getActionQuery(asuSess.getAgentLocale()), asuSess, new PrintWriter(new NullWriter()));
			}
			catch ( DialogMetaLocaleObjectNotFoundException dmlonfe )
			{
				// Localized Query object was not found for the agent
				throw new EpiDialogException("EXP_DIALOGS_ACTION_QUERY_NOT_FOUND", "Action query not found for locale {0}",
						new Object[]{asuSess.getAgentLocale()});
			}
		}
	}
	
	/**
	 * A Writer that drops everything written to it, so a renderer can run fully while its output
	 * goes nowhere.
	 */
	public static class NullWriter extends Writer
	{

        @Override
        public void close()
        {
            ;
        }

        @Override
        public void flush()
        {
            ;
        }

        @Override
        public void write(char[] cbuf)
        {
        	;
        }

        @Override
        public void write(char[] cbuf, int off, int len)
        {
        	;
        }

        @Override
        public void write(int c)
        {
        	;
        }

        @Override
        public void write(String str)
        {
        	;
        }

        @Override
        public void write(String str, int off, int len)
        {
        	;
        }
	}

	public static void executeQuery(Query query, ASUSession asuSess, PrintWriter out)
		throws EpiDialogException
	{
		try
		{
			// Holds one value per parameter, in the order the parameter collection iterates.
			ArrayList queryParams = new ArrayList();
			Iterator it = null;
			// An ActionQuery reads its own parameter collection rather than the inherited
			// asu_query_params.
			if( query instanceof ActionQuery )
			{
				it = ((ActionQuery)query).asu_action_query_params.iterator();	
			}
			else
			{
				it = query.asu_query_params.iterator();
			}
			while( it.hasNext() )
			{
				QueryParam param = (QueryParam)it.next();
				String paramValue;
				// Order of precedence is session variable, then node variable, then chain
				// parameter; the constant is used only when all three keys are null.
				if( param.asu_session_var_key != null )
				{
					paramValue = asuSess.getSessVar(param.asu_session_var_key.asu_session_var_name);
				}
				else
				if( param.asu_node_var_key != null )
				{
					paramValue = asuSess.getNodeVar(param.asu_node_var_key.asu_node_var_name);
				}
				else
				if( param.asu_chain_param_key != null )
				{
					paramValue = asuSess.getChainParam(param.asu_chain_param_key.asu_chain_param_name);
				}
				else
				{
					paramValue = param.the_constant;
				}
				queryParams.add(paramValue);
			}
			
			XDP.Recordset xdprs;
			XDP.IXDPRenderer xdpRenderer;

			// Execute query through the external data provider.
			XDP.IExternalDataProvider xdp = XDP.instantiate(query.xdp_name, asuSess.getAppName(), asuSess.getAgentLocale());
			// A null query string is passed to the provider as an empty string.
			xdprs = xdp.executeQuery(TextUtil.nvl(query.query_string, ""), queryParams, asuSess);
			
			// A null recordset means nothing is rendered and nothing is written to out.
			if( xdprs != null )
			{
				// render_class must name an IXDPRenderer with a public no-argument constructor; a
				// lookup, construction or cast failure is wrapped by the catch below.
				xdpRenderer = (XDP.IXDPRenderer)Class.forName(query.render_class).newInstance();
				xdpRenderer.init(TextUtil.nvl(query.render_template, ""), xdprs, asuSess);
				xdpRenderer.render(out);
			}
		}
		catch ( Exception ex ) 
		{
			// An EpiDialogException is rethrown unchanged so it is not wrapped twice; anything
			// else is wrapped with category 0 and keeps the original as its cause.
			if( ex instanceof EpiDialogException )
				throw((EpiDialogException)ex);
			else
				throw new EpiDialogException
					( "EXP_DIALOGS_CANNOT_EXECUTE_ACTION" 
	    			, "Action Executor failed for Dialog {0} at Node {1} using provider {2} and query_string {3}"
	    			, 0L
	    			, ex
	    			, new Object[]
	    			  { asuSess.getCurrentChain().asu_chain_name
	    			    , asuSess.getCurrentNode().asu_node_name
	    			    , query.xdp_name
	    			    , query.query_string
	    			  } 
	    			);
		}
	}
}
