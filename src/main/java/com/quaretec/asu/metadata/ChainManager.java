/*
 * Loads chain definitions and the entity rows tied to them from the metadata database into
 * process-wide static caches, and answers lookups by versioned key, by chain name and deployment
 * domain, or by point in time. load opens a connection and calls loadDataForDialog, which reads
 * asu_chain rows and walks the child and parent tables named by ChainMeta through the recursive
 * loadDataForEntity, then patches links whose other end was read later. The resulting entities go
 * into the static EntityFinder, and each Chain goes to deploy, which records it under its
 * VersionedAltKey, tracks the newest timestamp per name and domain, and notifies registered
 * listeners. init must run before load, because load depends on the ChainMeta and logger that init
 * creates. Cluster-wide reloads run through staticRefresh on each node or through a Metadata
 * cluster refresh.
 */
package com.quaretec.asu.metadata;

import com.quaretec.shr.aef.subscription.listener.DistributedInvokerListener;
import com.quaretec.shr.metadata.IMetadataManager;
import com.quaretec.shr.metadata.Metadata;
import com.quaretec.shr.metadata.MetadataLoader;
import com.quaretec.shr.sf.util.EpnyServiceManagerServer;
import com.quaretec.shr.util.GUID;
import com.quaretec.util.Pair;
import com.quaretec.shr.util.logging.ILoggerCategory;
import com.quaretec.shr.util.logging.LoggerFactory;
import com.quaretec.shr.util.sql.SQLFactory;

import java.lang.reflect.Field;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class ChainManager implements IMetadataManager {
	
	/**
	 * Constant reported to the metadata framework through getPriority.
	 */
	private static int CHAIN_PRIORITY = 4389;
	
	/**
	 * Returned by getName; staticRefresh and staticDeploy look this manager up in Metadata under
	 * the same literal string.
	 */
	public static final String name = "ChainManager";

	/**
	 * Set by init to this class's package; tableNameToClassName prefixes every entity class name
	 * with it, so that static method needs init to have run on some instance first.
	 */
	private static String ENTITY_PACKAGE = null;

    private Metadata _metadata;

    /**
     * Table and relationship description built in init; every loader reads table order, contained
     * relationships, children and parents from it.
     */
    private ChainMeta _chainMeta;
	
    /**
     * Static, so all instances share one map from each VersionedAltKey to the Chain deployed under
     * it; deploy is the only method that adds to it.
     */
    private static Hashtable _mapVakToChain = new Hashtable();
    /**
     * Maps a Pair of chain name and deployment domain to the newest deployment Timestamp seen;
     * getChain(name, domain) reads it to pick the current version.
     */
    private static Hashtable _mapNameAndDomainToTimestamp = new Hashtable();
    
    /**
     * Static cache of every entity brought in by load, keyed by guid; lookup reads it and
     * getChainFromDB falls back to it.
     */
    private static EntityFinder _entityFinder = new EntityFinder();
    
    /**
     * Listeners told about each chain passed to deploy; static, so one registration covers every
     * instance.
     */
    protected static ArrayList _listeners = new ArrayList();
    
	private ILoggerCategory _logger;
	
	/**
	 * Appends without checking for duplicates, so a listener added twice is notified twice on
	 * every later deploy, including the deploys done inside load.
	 */
	public static void addListener(IMetadataListener lsnr)
	{
		_listeners.add(lsnr);
	}
	
    /**
     * Builds and initializes the ChainMeta first; any failure there is wrapped in a
     * DialogMetaException and leaves ENTITY_PACKAGE and the logger unset.
     */
    public void init(Metadata meta)
    {
        
        _chainMeta = new ChainMeta();
        try
        {
            _chainMeta.init();
        }
        catch(Exception e)
        {
            throw new DialogMetaException("EXP_CHAIN_META_INIT_FAILED", "Initializing the chain metadata failed", e);
        }
        ENTITY_PACKAGE = this.getClass().getPackage().getName();
		_logger = LoggerFactory.getInstance(this.getClass());
    }

	/**
	 * A refresh request always reloads the full chain set through load; being synchronized on this
	 * instance, like load, keeps the two from overlapping on the same manager.
	 */
	public synchronized void refresh (String appName, Metadata.RefreshInfo info)
	{
	    load(null);	
	    
	}
    /**
     * Reads only the static cache filled by load; it never queries the database.
     */
    public Object lookup(String guid)
    {
        return _entityFinder.get(guid);
    }
	
    /**
     * Reads every chain from the database, copies all loaded entities into the static cache,
     * deploys the chains and recomputes the newest timestamp per name and domain. Entries from
     * earlier loads stay in the caches. Any exception is logged as fatal and the method returns
     * normally, so callers cannot see the failure and the caches may hold a partial update.
     */
    public synchronized void load(MetadataLoader metaLoader)
    {
        if ( _logger.isInfoEnabled() )
        {
            _logger.info( "LOG_DIALOGS_METADATA_LOAD_START", "Loading E.Dialog definitions into metadata cache", 0L, new Object[]{});
        }
        long begintime = System.currentTimeMillis();
        Connection con = null;
        
        try 
        {
            // The application name comes from the application.name system property; a new
            // connection is opened on every call and closed in the finally block.
            con = Metadata.getInstance(System.getProperty("application.name")).createNewMetadataConnection();
            // Null chain name and domain mean no name filter, so every chain row not yet deployed
            // is read.
            EntityFinder finder = this.loadDataForDialog(con, null, null, null);
            // When no chain was read, nothing is copied or deployed and only the timing is logged.
            if(finder.getSpecificMap(Chain.class) != null)
            {
                // Every entity is copied, not only chains, so lookup can later find child entities
                // by their guid.
                Iterator itr = finder.getAllGuids().iterator();
                while(itr.hasNext())
                {
                    String guid = (String)itr.next();
                    Entity entity = finder.get(guid);
                    _entityFinder.put(guid, entity);
                }
                // Walks the Chain map of the static cache rather than the fresh finder, and
                // deploys each chain under the key already stored in its vak field.
                Iterator iter = _entityFinder.getSpecificMap(Chain.class).values().iterator();
                while(iter.hasNext()) {
                    Chain chn = (Chain) iter.next();
                    this.deploy(chn.vak, chn);
                }
                // Load _mapNameAndDomainToTimestamp map,
                // find out latest version of chain, given
                // asu chain name and deployment domain name
                // 
                iter = _entityFinder.getSpecificMap(Chain.class).values().iterator();
                while(iter.hasNext()) {
                    Chain dlg = (Chain) iter.next();
                    Timestamp ts = (Timestamp)_mapNameAndDomainToTimestamp.get(new Pair(dlg.asu_chain_name, dlg.asu_deployment_domain_name));
                    if(ts == null)
                    {
                        _mapNameAndDomainToTimestamp.put(new Pair(dlg.asu_chain_name,dlg.asu_deployment_domain_name), dlg.deployment_time);
                    }
                    else
                    {
                        // Keeps the later time per pair: for name A in domain D with versions at
                        // 10:00 and 11:00, whichever is met first is stored and the other replaces
                        // it only if later, so 11:00 remains.
                        if(dlg.deployment_time.after(ts)) {
                            _mapNameAndDomainToTimestamp.put(new Pair(dlg.asu_chain_name,dlg.asu_deployment_domain_name), dlg.deployment_time);
                        }
                    }
                }    
            }
            Long elapsedtime = new Long(System.currentTimeMillis() - begintime);
            
            if ( _logger.isInfoEnabled() )
            {
                _logger.info( "LOG_DIALOGS_METADATA_LOAD_END", "Finished loading E.Dialog definitions into metadata cache in {0} ms", 0L, new Object[]{elapsedtime});
            }

            if(_logger.isDebugEnabled())
            {
                _logger.debug("LOG_DIALOGS_META_REFRESH_TIME", "Dialogs metadata manager took {0} ms for refresh", 0L, new Object[]{elapsedtime}); 
            }

        }
        catch (Exception ex)
        {
            // The exception is wrapped and logged, not rethrown.
            getLogger().fatal(new DialogMetaException("EXP_LOAD_FAILED", "Loading metadata failed", ex));
            return;
        }
        finally
        {
			SQLFactory.safeClose(con);
        }
        
    }

    public void clear()
    {
       //do nothing
    }
    
    public void save(String appModuleId)
    {
       //do nothing
    }
    
    public int getPriority()
    {
        return CHAIN_PRIORITY;
    }
    
    public String getName()
    {
        return name;
    }

    /**
     * Scans every deployed key and keeps the one with a matching name and domain whose timestamp
     * is before timeInMilli and later than the best so far. For versions at 100, 200 and 300 ms,
     * timeInMilli 250 yields the 200 version, and timeInMilli 200 yields the 100 version. If
     * nothing matches, the map is asked for the starting key, which holds a chain only if one was
     * deployed under exactly that key.
     */
    public Chain getChainUsingTimestamp(String name, String deplDomain, long timeInMilli)
    {
        //It should find the VAK with the latest timestamp which is less than the given timestamp
        VersionedAltKey latest = new VersionedAltKey("","",new Timestamp(-4611686018427387904L));
        Iterator itr = new ArrayList(_mapVakToChain.keySet()).iterator(); // a copy: deploys may add chains meanwhile
        while(itr.hasNext())
        {
            VersionedAltKey vak = (VersionedAltKey)itr.next();
            // Both comparisons are strict: a version stamped exactly at timeInMilli is excluded,
            // and when two keys carry the same timestamp the first one met stays.
            if(vak.getName().equals(name) && vak.getDeploymentDomain().equals(deplDomain) && vak.getTimestamp().before(new Timestamp(timeInMilli)) && vak.getTimestamp().after(latest.getTimestamp()))
            {
               latest = vak;
            }
        }
        
        return (Chain) _mapVakToChain.get(latest);
    }
    
    /**
     * Plain map lookup by versioned key; Hashtable rejects a null key with a NullPointerException.
     */
    public Chain getChain(VersionedAltKey vak)
    {
        return (Chain) _mapVakToChain.get(vak);
    }
    
    /**
     * Finds the newest version by reading the timestamp recorded for the name and domain, then
     * looking up the key built from it. If the pair was never deployed, the key is built with a
     * null timestamp; a null name or domain gives null straight away.
     */
    public Chain getChain(String name, String deplDomain)
    {
        if(name != null && deplDomain != null)
        {
            Timestamp timestamp = (Timestamp)_mapNameAndDomainToTimestamp.get(new Pair(name, deplDomain));
            VersionedAltKey vak = new VersionedAltKey(name, deplDomain, timestamp);
            return getChain(vak);
        }
        return null;
    }
    
    /**
     * Reads the chain again from the database and returns the version with the latest
     * deployment_time. Because loadDataForEntity stops after the newest row and skips versions
     * already deployed, the fresh finder holds at most that newest version, and only if it is not
     * deployed yet; otherwise the search runs over the static cache. Any failure is wrapped in a
     * DialogMetaException.
     */
    public Chain getChainFromDB(String name, String deplDomain)
    {
        if(name == null || deplDomain == null)
        {
            return null;
        }
        Connection con = null;
        try 
        {
            con = Metadata.getInstance(System.getProperty("application.name")).createNewMetadataConnection();
            EntityFinder finder = this.loadDataForDialog(con, null, name, deplDomain);

            // No undeployed chain came back, so the already-deployed chains in the static cache
            // are searched instead.
            if(finder.getSpecificMap(Chain.class) == null)
            {
                finder = _entityFinder;
            }

            Iterator iter = finder.getSpecificMap(Chain.class).values().iterator();
            
            Chain prevChain = null;
            
            while(iter.hasNext()) 
            {
                Chain chn = (Chain) iter.next();
                
                // Needed because the static cache holds chains for every name and domain, not just
                // the requested one.
                if((name.equals(chn.asu_chain_name) && deplDomain.equals(chn.asu_deployment_domain_name)))
                {
                    if(prevChain != null)
                    {
                        // Only a strictly later deployment_time replaces the current pick, so of
                        // two equal times the first one met wins.
                        if(chn.deployment_time.after(prevChain.deployment_time))
                        {
                            prevChain = chn;
                        }
                    }
                    else
                    {
                        prevChain = chn;
                    }
                }
           }
           
           return prevChain;
        }
        catch (Exception e)
        {
            throw new DialogMetaException("EXP_GET_CHAIN_FROM_DB", "Exception occured in getChainFromDB", e);
        }
        finally
        {
            SQLFactory.safeClose(con);
        }
    }
    
    public void addChain(Chain dialogDefinition)
    {
        // Chains saved without a module are stored under the module id UNASSIGNED.
        this.addChain(dialogDefinition, "UNASSIGNED");
    }
    
    /**
     * The timestamp returned by Chain.save becomes the version in the key, so deploy makes this
     * chain the current one when it is later than the recorded timestamp. Only this process's
     * static caches change; other nodes learn of it through refreshCluster or deployToCluster.
     */
    public void addChain(Chain dialogDefinition, String appModuleId)
    {
        Timestamp timestamp = dialogDefinition.save(this, appModuleId);
        VersionedAltKey vak = new VersionedAltKey(dialogDefinition.asu_chain_name,
                                                  dialogDefinition.asu_deployment_domain_name,
                                                  timestamp);
		this.deploy(vak, dialogDefinition);
    }

    public ChainMeta getChainMeta() {
        return _chainMeta;
    }
    /**
     * Reads app_module_id from the asu_chain row whose key equals the chain's ID. Only the first
     * row is read; if there is no row, the JDBC driver raises an error on getString, which is
     * wrapped like every other Throwable into a DialogMetaException. The result set, statement and
     * connection are closed in that order.
     */
    public String getAppModuleId(Chain chn)
    {
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        String ans = null;
        try 
        {
            con = Metadata.getInstance(System.getProperty("application.name")).createNewMetadataConnection();
            stmt = con.createStatement();
            rs = stmt.executeQuery("SELECT app_module_id FROM asu_chain where asu_chain_key = '" + chn.getID().toString() + "'");
            rs.next();
            ans = rs.getString(1);
        }
        catch(Throwable t)
        {
            throw new DialogMetaException( "EXP_DIALOGS_GET_APP_MODULE_ID", "Failure to get app_module_id for chain", t );
        }
        finally
        {
			SQLFactory.safeClose(rs);
			SQLFactory.safeClose(stmt);
			SQLFactory.safeClose(con);
        }
        return ans;     
    }
    /**
     * Static entry point called by name from refreshCluster on each node; it finds the manager
     * registered as ChainManager and reloads it in full.
     */
    public static void staticRefresh()
    {
        Metadata m = Metadata.getInstance(System.getProperty("application.name"));
        ChainManager mgr = (ChainManager)m.getManager("ChainManager");
        mgr.refresh(null, null);
    }
    
    /**
     * Sets the super-user context before the call, then has DistributedInvokerListener invoke
     * staticRefresh by its name on the cluster, so that method's name and empty parameter list
     * must stay as they are. Failures are wrapped in a DialogMetaException.
     */
    public static void refreshCluster()
    {
        try 
        {
            EpnyServiceManagerServer.getInstance().setSuperUserContext();
            DistributedInvokerListener.globalCall(ChainManager.class, "staticRefresh", new Object[]{}, false);
    
        }
        catch(Exception e)
        {
          throw new DialogMetaException("EXP_DEPLOY_TO_CLUSTER", "Exception while deploying to cluster", e);
        }
    }

    /**
     * Stamps the key on the chain, registers it, and moves the name-and-domain timestamp forward
     * only when the new one is strictly later. If 11:00 is recorded for A in D and a 10:00 version
     * is deployed, getChain(A, D) still returns the 11:00 chain while getChain with the 10:00 key
     * finds the new one. Listeners run in registration order on the calling thread; an exception
     * from one stops the rest.
     */
    public void deploy(VersionedAltKey vak, Chain chn)
    {
        chn.vak = vak;
        _mapVakToChain.put(vak, chn);
        Timestamp ts = (Timestamp)_mapNameAndDomainToTimestamp.get(new Pair(vak.getName(), vak.getDeploymentDomain()));
        if(ts == null || vak.getTimestamp().after(ts))
            _mapNameAndDomainToTimestamp.put(new Pair(vak.getName(), vak.getDeploymentDomain()), vak.getTimestamp());
        Iterator it = ChainManager._listeners.iterator();
        while(it.hasNext()) {
            IMetadataListener lsnr = (IMetadataListener)it.next();
            lsnr.newObjectVersion(chn);
        }
    }
    
    /**
     * Deploys under the key set by loadDataForDialog, or under the chain's existing key when
     * getChainFromDB fell back to the static cache; when neither finds a chain, a
     * DialogMetaException naming the chain and domain is thrown.
     */
    public void deployFromDB(String name, String domain)
    {
        Chain chn = getChainFromDB(name, domain);
        if(chn == null)
            throw new DialogMetaException("EXP_CHAIN_NOT_FOUND", "There is no chain {0} in the deployment domain {1}", new Object[]{name, domain});
        this.deploy(chn.vak, chn);
    }
    
    /**
     * Static entry point that finds the manager registered as ChainManager and deploys one named
     * chain from the database on this node.
     */
    public static void staticDeploy(String name, String domain)
    {
        Metadata m = Metadata.getInstance(System.getProperty("application.name"));
        ChainManager mgr = (ChainManager)m.getManager("ChainManager");
        mgr.deployFromDB(name, domain);
    }
    
    /**
     * Rather than deploying the named chain directly, requests a cluster-wide metadata refresh
     * through Metadata, with a RefreshInfo on which refreshChainManager has been called. Runs
     * under the super-user context and wraps any failure in a DialogMetaException.
     */
    public void deployToCluster(String name, String domain)
    {
        try 
        {
            EpnyServiceManagerServer.getInstance().setSuperUserContext();
            Metadata.RefreshInfo mr = new Metadata.RefreshInfo(true, false, true, false);
            mr.refreshChainManager();
            Metadata.triggerClusterWideMetadataRefresh( System.getProperty("application.name"), mr );   
        }
        catch(Exception e)
        {
            throw new DialogMetaException("EXP_DEPLOY_TO_CLUSTER", "Exception while deploying to cluster", e);
        }
    }
    
    /**
     * Returns the logger created in init, which is null before init has run.
     */
    protected ILoggerCategory getLogger()
    {
        return _logger;
    }
    
    /**
     * Builds a filter of the form column IN (a,b,...), starting a new OR-joined IN list every 1000
     * keys. Keys are written with their toString value and no quoting, so they must already be
     * valid SQL literals. With 1001 keys the counter reaches 1000 on the 1000th key, so no comma
     * follows it; on the next key it becomes 1001, the list is closed, a new one opens and the
     * counter restarts at 1, giving column IN (k1,...,k1000) OR column IN (k1001). The OR-joined
     * lists carry no enclosing parentheses.
     */
    public String getInListFilterClause(String keyColumn, Set keys)
    {
            // An empty set yields a condition that matches no rows instead of an empty IN list.
            if(keys.isEmpty())
                    return "1 = 0";

            int inListLimit = 1000;
            StringBuffer clause = new StringBuffer();
            clause.append(keyColumn);
            clause.append(" IN (");

            int keysInList = 0;
            for(Iterator it = keys.iterator(); it.hasNext();)
            {
                    Object key = it.next();

                    keysInList++;
                    if(keysInList > inListLimit)
                    {
                            clause.append(") OR ");
                            clause.append(keyColumn);
                            clause.append(" IN (");
                            keysInList = 1;
                    }

                    clause.append(key);

                    if(it.hasNext() && keysInList < inListLimit)
                            clause.append(',');
            }

            clause.append(')');
            return clause.toString();
    }

	/**
	 * Finds the asu_chain table in the list ChainMeta returns, loads its rows and everything
	 * reachable from them through loadDataForEntity into a new finder, then resolves the links
	 * recorded as missing and finally gives each chain its versioned key and name finders. A null
	 * dlg and depl loads every undeployed chain; both set restrict the load to the newest version
	 * of that one chain.
	 */
	protected EntityFinder loadDataForDialog(Connection con, Integer hotDeployKey, String dlg, String depl) throws Exception
	{

		EntityFinder entityFinder = new EntityFinder();
		Metadata.getInstance(System.getProperty("application.name"));

        ChainMeta.MetaTable mt = null;
        Iterator it = _chainMeta.getTablesTopoSort().iterator();
        while(it.hasNext())
        {
            mt = (ChainMeta.MetaTable)it.next();
			if (!mt.unloadOnly && mt.name.equals("asu_chain"))
            {
                break;
            }
        }
        
        // For asu_chain the first token is dropped and chain becomes Chain, so the class is the
        // Chain class in this package.
        String className = tableNameToClassName(mt.name);
        Class entityClass = Class.forName(className);
        Class argTypes[] = new Class[] { Class.class };
        Object[] argValues = new Object[] {entityClass};
        String tableName = (String)entityClass.getMethod("getTableNameFromEntity", argTypes).invoke(null, argValues);

		ArrayList missedLinks = new ArrayList();
		// No parent name, foreign key or parent guid: this is the root query, filtered only by
		// chain name and domain when they are given.
		loadDataForEntity(con, entityFinder, entityClass, null, null, null, dlg, depl, missedLinks);
		// Links are deferred when a row refers to an entity not yet in the finder; by now the
		// whole tree is loaded, so both ends can be looked up.
		if(missedLinks != null && missedLinks.size() != 0)
		{
			Iterator mlItr = missedLinks.iterator();
			while(mlItr.hasNext())
			{
				MissingLink ml = (MissingLink)mlItr.next();
				Entity child = entityFinder.get(ml.childGuid);
				Entity parent = entityFinder.get(ml.parentGuid);
				// A link whose child or parent is still absent after the full load is dropped
				// without notice.
				if(child != null && parent != null)
				{
					// On the parent side, a one-to-one link sets the parent's field to the child,
					// while any other cardinality appends to the list already held in that field.
					if(ml.linkSetting == MissingLink.SET_ON_PARENT)
					{							
						if(ml.cardinality == ChainMeta.CARDINALITY_ONE_TO_ONE)
						{
							entityClass = parent.getClass();
							Field fld = entityClass.getField(ml.parentAttrName);
							fld.set(parent, child);
						}
						else
						{
							entityClass = parent.getClass();
							Field fld = entityClass.getField(ml.parentAttrName);
							ArrayList list = (ArrayList)fld.get(parent);
							list.add(child);
						}
					}
					// Sets the child's field, named by childAttrName, to the parent.
					if(ml.linkSetting == MissingLink.SET_ON_CHILD)
					{
						entityClass = child.getClass();
						Field fld = entityClass.getField(ml.childAttrName);
						fld.set(child, parent);
					}
					// Both sides at once: the child joins the parent's list and its own field
					// points back to the parent. Only the five-argument MissingLink constructor,
					// used for non-contained one-to-many links, produces this setting.
					if(ml.linkSetting == MissingLink.SET_ON_BOTH)
					{
						entityClass = parent.getClass();
						Field fld = entityClass.getField(ml.parentAttrName);
						java.util.List clist = (java.util.List)fld.get(parent);
						clist.add(child);
						
						entityClass = child.getClass();
						fld = entityClass.getField(ml.childAttrName);
						fld.set(child, parent);												
					}		
				}
			} // while	
		}
		// The key is built from the loaded name, domain and deployment_time, which is the same key
		// load passes to deploy.
		if(entityFinder.getSpecificMap(Chain.class) != null)
		{
			if(entityFinder.getSpecificMap(Chain.class).values() != null)
			{
				if(entityFinder.getSpecificMap(Chain.class).values().iterator() != null)
				{
					Iterator chnIter = entityFinder.getSpecificMap(Chain.class).values().iterator();
					while(chnIter.hasNext())
					{
						Chain curChn = (Chain)chnIter.next();
						curChn.vak = new VersionedAltKey(curChn.asu_chain_name, curChn.asu_deployment_domain_name, curChn.deployment_time);
						curChn.loadAllNameFinders(_chainMeta);
					}
				}		
			}
		}
		return entityFinder;
	}

	/**
	 * Recursive loader for one table. The SELECT comes from the entity class's static
	 * getSelectStringForLoad and gains one filter: with a parentName, rows whose fkName column
	 * equals parentGUID (the children of that parent); with only a parentGUID, the row whose own
	 * key equals it (a parent being fetched); with dlg and deplName, the chain name and domain,
	 * newest first. Columns map to public fields by name, each row becomes an entity linked to
	 * what is already loaded or recorded as a missing link, and then the row's children and
	 * parents are loaded by recursive calls.
	 */
	protected void loadDataForEntity(Connection con, EntityFinder entityFinder, Class entityClass, 
									String parentName, String fkName, String parentGUID, String dlg, String deplName,
									Collection missedLinks) throws Exception
	{
		Class[] argTypes = new Class[] { Class.class };
		Object[] argValues = new Object[] {entityClass};
		String tableName = (String)entityClass.getMethod("getTableNameFromEntity", argTypes).invoke(null, argValues);
        
        StringBuffer sb = new StringBuffer();
        sb.append((String)entityClass.getMethod("getSelectStringForLoad", argTypes).invoke(null, argValues));
        String cmpString = " WHERE ";
        
        if(parentGUID != null)
		{
			if(parentName != null)
			{
				// The select string may already carry a WHERE clause, in which case the condition
				// is joined with AND.
				if((sb.toString()).indexOf(cmpString) != -1)
					sb.append(" AND ").append(fkName).append("= '").append(parentGUID).append("'");
				else 			      
					sb.append(" WHERE ").append(fkName).append("= '").append(parentGUID).append("'");
			}
			else
			{
				// With no parentName the filter is on the table's own key column, named as the
				// table name plus _key, so the row with key parentGUID is fetched.
				if((sb.toString()).indexOf(cmpString) != -1)
					sb.append(" AND ").append(tableName).append("_key").append("= '").append(parentGUID).append("'");
				else 			      
					sb.append(" WHERE ").append(tableName).append("_key").append("= '").append(parentGUID).append("'");
			}
		}
		boolean getDialogForEdit = false;
		// Only the root call from loadDataForDialog passes a name and domain; recursive calls pass
		// nulls, so getDialogForEdit stays false for them.
		if(dlg != null && deplName != null )
		{
			// quotes in the names are doubled so they stay inside the SQL literals
			sb.append(" WHERE asu_chain_name = '").append(dlg.replace("'", "''")).append("' AND asu_deployment_domain_name = '").append(deplName.replace("'", "''")).append("'");
		    // Newest first, so the first chain row read is the latest version of the chain.
		    sb.append(" ORDER BY asu_chain_name, asu_deployment_domain_name, deployment_time DESC ");
		    getDialogForEdit = true;
		}
		String sql = sb.toString();
		if (_logger != null && _logger.isDebugEnabled())
			_logger.debug ("LOG_DIALOGS_EXEC_SQL", "ChainManager.loadDataForEntity: SQL = [{0}]", 0L, new Object [] { sql });

	    Statement stmt = null;
	    ResultSet rs = null;     	
		HashMap mapEntityToNonContainedRel = new HashMap();
	    try
	    {
	      Metadata.getInstance(System.getProperty("application.name"));
	      stmt = con.createStatement();
		  rs = stmt.executeQuery(sql);

		  ResultSetMetaData rsmd = rs.getMetaData();
		  int nColumns = rsmd.getColumnCount();
		  HashMap containedRels = new HashMap();

		  // Index i holds the public field for column i+1, or null for app_module_id and for
		  // foreign-key columns of contained relationships.
		  Field[] entityFieldsByPos = new Field[nColumns];
		  int appModuleIdIndex = 0;
		  for (int i = 0; i < nColumns; i++)
		  {
			// Column names are lowercased to match the field names; the table's own key column,
			// table name plus _key, maps to the guid field.
			String colName = rsmd.getColumnName(i+1).toLowerCase();
			if(colName.equals(tableName + "_key"))
			  colName = "guid";
			if(colName.equals("app_module_id"))
			{
			  appModuleIdIndex = i;
			  entityFieldsByPos[i] = null;
			}
			else
			{
			  try
			  {
				entityFieldsByPos[i] = entityClass.getField(colName);
			  }
			  catch(NoSuchFieldException ex)
			  {
				// A column that matches no field must be the foreign key of a contained
				// relationship for this child table, otherwise loading stops with a
				// DialogMetaException; the relationship is remembered by column index.
				ChainMeta.Relationship rel = _chainMeta.getContainedRelationByChildAndFK(tableName, colName);
				if(rel == null)
				{
				  Object[] errorArgs = new Object[] {tableName, colName};
				  throw new DialogMetaException("EXP_RELATION_NOT_FOUND", "Cannot find the relationship for child {0} and fk {1}", errorArgs);
				}
				containedRels.put(new Integer(i), rel);
				entityFieldsByPos[i] = null;
			  }
			}
		  }

		Entity eRecord = null;
		     
		boolean firstDialog = false;

		  while(rs.next())
		  {
			String keyValue = null;
			HashMap nameValues = new HashMap();

			
			if(tableName.equals("asu_chain"))
			{
				
				// In the edit case the loop returns when it reaches the second chain row, so only
				// the newest row is ever processed. For rows at 12:00 and 11:00, the 12:00 row is
				// loaded, or skipped if already deployed, and the method returns on reaching
				// 11:00.
				if(firstDialog && getDialogForEdit)
						return;
				if(!firstDialog)
				{
							firstDialog = true;
				}
			     
				String dlgname = null;
				String depl = null;
				Timestamp depltime = null;
				dlgname = rs.getString("asu_chain_name");
				depl = rs.getString("asu_deployment_domain_name");
				// Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss[.f...] text form and throws
				// IllegalArgumentException for anything else.
				depltime = Timestamp.valueOf(rs.getString("deployment_time"));
				
				VersionedAltKey vak = new VersionedAltKey(dlgname, depl, depltime);
				
					// A version already present in the deployed map is skipped, so load and
					// getChainFromDB only build chains that are not yet deployed.
					Chain ch = getChain(vak);
				if (ch != null)
				{
					continue;
				}
				if(_logger.isDebugEnabled())
                {
                    _logger.debug("LOG_DIALOGS_META_PROCESSING", "Load dialog {0} deployment domain {1} into cache", 0L, new Object[] {dlgname, depl});                
                }

			 }
			 else
			 {
				// A key already in the finder means the row was read before; it is skipped unless
				// the entity class has a public locale field, in which case the row is built again
				// as a new object.
				keyValue = rs.getString(tableName + "_key");
				eRecord = entityFinder.get(keyValue);
				if ( eRecord != null )
				{
					try
					{
						entityClass.getField ("locale");
					}
					catch(NoSuchFieldException nsfe)
					{
						continue;
					}
				}
			}

			// Each row gets a fresh object, which needs a public no-argument constructor.
			eRecord = (Entity) entityClass.newInstance();
			   
			ArrayList noncontainedRels = new ArrayList();
			mapEntityToNonContainedRel.put(eRecord, noncontainedRels);

			for(int i = 0; i < entityFieldsByPos.length; i++)
			{
			  Field thisField = entityFieldsByPos[i];
			  if(thisField == null)
			  {
				// The raw value is kept in nameValues under the lowercased column name, so the
				// parent pass below can find this foreign key; for app_module_id there is no
				// relationship, so only this value is recorded.
				String parentGuid = rs.getString(i + 1);
				nameValues.put(rsmd.getColumnName(i+1).toLowerCase(), parentGuid);
				Entity parent = entityFinder.get(parentGuid);
				ChainMeta.Relationship rel = (ChainMeta.Relationship)containedRels.get(new Integer(i));
				if(rel != null)
				{
				  // The parent is not loaded yet, so a link is recorded for loadDataForDialog. A
				  // direct one-to-one relationship sets the child's field named by the foreign-key
				  // column; every other case adds to or sets the parent's member field.
				  if(parent == null)
				  {
					MissingLink ml = null;
					if(rel.cardinality == ChainMeta.CARDINALITY_ONE_TO_ONE)
					{
						if(!rel.direct)
						  ml = new MissingLink(eRecord.guid, parentGuid, rel.entityMember, true, rel.cardinality);
						else
						  ml = new MissingLink(eRecord.guid, parentGuid, rel.fkColumn, false, rel.cardinality);
					}
					else
					   ml = new MissingLink(eRecord.guid, parentGuid, rel.entityMember, true, rel.cardinality);
					if(ml != null)
					  missedLinks.add(ml);
				  }
				  else
				  {
					// The parent is already loaded, so the link is set now: a one-to-one
					// relationship assigns the member field, and other cardinalities append to the
					// ArrayList it already holds.
					Field pfield = null;
					try
					{
					  pfield = parent.getClass().getField(rel.entityMember);
					}
					catch(Exception e)
					{
					  Object[] errorArgs =new Object[] {rel.entityMember, parent.getClass().getName(), entityClass.getName()};
					  throw new DialogMetaException("EXP_DIALOGS_CHILD_FIELD_NOT_FOUND", "cannot find field {0} in class {1} for child class {2}", e, errorArgs);
					}
					if (rel.cardinality == ChainMeta.CARDINALITY_ONE_TO_ONE)
					{
					  pfield.set(parent, eRecord);
					}
					else
					{
					  ArrayList list = (ArrayList)pfield.get(parent);
					  list.add(eRecord);
					}
				  }
				}
			  }
			  else
			  {
				// Values are converted by the field's type; a type not handled below is logged at
				// debug level and the field keeps its default.
				Class fieldClass = thisField.getType();
				if(fieldClass == Integer.TYPE)
				{
				  // JDBC returns 0 for an SQL NULL here, and false for a boolean column.
				  int iValue = rs.getInt(i + 1);
				  thisField.setInt(eRecord, iValue);
				}
				else if(fieldClass == Boolean.TYPE)
				{
				  boolean bValue = rs.getBoolean(i + 1);
				  thisField.setBoolean(eRecord, bValue);
				}
				else if(fieldClass == String.class)
				{
				  String sValue = null;
				  Object colValue = rs.getObject( i+1 );
				  // CLOB columns are read through Entity.readClob; every other value is read as a
				  // plain string.
				  if(colValue instanceof Clob)
				  {
					sValue = Entity.readClob(colValue);
				  }
				  else
				  {
					sValue = rs.getString(i + 1);
				  }
				  thisField.set(eRecord, sValue);
				  // Reaching the guid field registers the entity in the finder, which lets later
				  // rows and recursive calls find it by key.
				  if(thisField.getName().equals("guid"))
				  {
					entityFinder.put(sValue, eRecord);
					Object[] param = {eRecord.getClass().getName(),sValue};
					getLogger().debug("LOG_DIALOGS_ADDED_TO_CACHE", "Added object {0} to the ChainManager cache wiht id={1}", 0x100L, param);
				  }
				}
				else if (fieldClass == Timestamp.class)
				{
				  // Parsed from the column's text form with Timestamp.valueOf, as for
				  // deployment_time.
				  thisField.set(eRecord, Timestamp.valueOf(rs.getString(i+1)));
				}
				else if(DBLEntity.class.isAssignableFrom(fieldClass))
				{
				  // The stored guid goes straight to DBLEntity.get; the loadData methods first
				  // resolve it through Metadata.getDBLExpression.
				  String dblGuid = rs.getString(i + 1);
                  if (dblGuid != null)
                  {
                    DBLEntity dble = DBLEntity.get(dblGuid);
                    thisField.set(eRecord, dble);
                  }
				}
				else if(Entity.class.isAssignableFrom(fieldClass))
				{
				   //This is the case of a non-contained relationship
					String iFK = rs.getString(i + 1);
					nameValues.put(rsmd.getColumnName(i+1).toLowerCase(), iFK);
					
				   // wasNull refers to the getString just above, so an SQL NULL leaves the field
				   // null; otherwise the target comes from the finder and is null if it has not
				   // been loaded yet.
				   Object oFK = rs.wasNull() ? null : entityFinder.get(iFK);
				   thisField.set(eRecord, oFK);
					
				   // The relationship is looked up by target table, this table and field name; for
				   // one-to-many this record joins the target's list, or a link setting both sides
				   // is recorded when the target is still missing.
				   ChainMeta.Relationship rel = _chainMeta.getRelationship(Entity.getTableNameFromEntity(fieldClass), Entity.getTableNameFromEntity(entityClass), thisField.getName());
				   if(rel != null && rel.cardinality == ChainMeta.CARDINALITY_ONE_TO_MANY)
				   {
						if(oFK != null)
						{
						  Field listField = oFK.getClass().getField(rel.entityMember); 
							ArrayList list = (ArrayList)listField.get(oFK);
							list.add(eRecord);
						}
						else 
						{
								//Opposite side not found, so, create a MissingLink entry to later create the association.
								MissingLink ml = new MissingLink(eRecord.guid, iFK, rel.fkColumn, rel.entityMember, rel.cardinality);
								missedLinks.add(ml);
						}
						
				   }
				}
				else
				{
				  getLogger().debug("EXP_UNSUPPORTED_TYPE", "Trying to load a field of unsupported type", 0x100L);
				}
			  }
			}
			// A row without a guid gets no children or parents loaded.
			if(eRecord != null && eRecord.guid != null)
			{
				if(_chainMeta.getChildren(tableName) != null && _chainMeta.getChildren(tableName).values() != null)
				{
					HashMap children = _chainMeta.getChildren(tableName);
					Iterator it = children.keySet().iterator();
					while(it.hasNext())
					{
						String childName = (String)it.next();
						ChainMeta.Relationship cr = (ChainMeta.Relationship) children.get(childName);
						String className = ChainManager.tableNameToClassName(childName);
						Class eClass = Class.forName(className);
						// Passing this table as parentName selects the foreign-key filter, so only
						// children whose fkColumn equals this record's guid are read.
						loadDataForEntity(con, entityFinder, eClass, tableName, cr.fkColumn, eRecord.guid, null, null, missedLinks);
					}
				}
				if(_chainMeta.getParents(tableName) != null && _chainMeta.getParents(tableName).values() != null)
				{
					HashMap parents = _chainMeta.getParents(tableName);
					Iterator it = parents.keySet().iterator();
					while(it.hasNext())
					{
						Field parentField = null;
						Class parentFieldClass = null;
						String parTable = (String)it.next();
						ChainMeta.Relationship cr = (ChainMeta.Relationship) parents.get(parTable);
						String className = ChainManager.tableNameToClassName(parTable);
						Class eClass = Class.forName(className);
						// Parents are reachable only through values kept in nameValues, which
						// holds contained foreign-key columns and Entity-typed fields.
						if(nameValues.get(cr.fkColumn) != null)
						{
							// With no parentName the parent table is filtered by its own key; a
							// parent already in the finder is not rebuilt, because the row check
							// skips keys it already holds unless the class has a locale field.
							loadDataForEntity(con, entityFinder, eClass, null, null, (String)nameValues.get(cr.fkColumn), null, null, missedLinks);
							// A direct relationship sets this entity's field named by the
							// foreign-key column; otherwise the parent's member field is set to
							// this entity. A missing field is passed over in both cases, and only
							// the direct case prints a message.
							if(cr.direct)
							{
								try
                                {
								parentField = entityClass.getField(cr.fkColumn);
								parentFieldClass = parentField.getType();
								if(Entity.class.isAssignableFrom(parentFieldClass))
								{
									parentField.set(eRecord, entityFinder.get((String)nameValues.get(cr.fkColumn)));
								}
                                }
                                catch (NoSuchFieldException nsfe)
                                {
                                    //Ignore the exception.
                                    System.out.println("NSFE: Unable to assign " + parTable + " to " + tableName );
                                }
							}
							else
							{  
                                try
                                {
                                    String parClassName = ChainManager.tableNameToClassName(parTable);
                                    Class parEntityClass = Class.forName(parClassName);
                                    parentField = parEntityClass.getField(cr.entityMember);
                                    parentFieldClass = parentField.getType();
                                    if(Entity.class.isAssignableFrom(parentFieldClass))
                                    {
                                        parentField.set(entityFinder.get((String)nameValues.get(cr.fkColumn)), eRecord);
                                    }
                                }
								catch(NoSuchFieldException nsfe)
								{
                                        //Ignore the exception.
								}
							}                   
						}
					}
				}
		    }
		  }
	    }
	    catch(SQLException sqle)
	    {
		  // SQL errors are wrapped in a DialogMetaException; reflection and other exceptions pass
		  // through unchanged as declared by throws Exception.
		  throw new DialogMetaException("EXP_DIALOGS_META_SQL_EXCEPTION", "A sql exception has occured", sqle);
	    }
	    finally
	    {
		  // The statement is closed first, and then the result set; a close failure is wrapped
		  // like a query failure.
		  if(stmt != null)
		  {
			try
		{
			  stmt.close();
		}
		catch(SQLException sqle)
		{
			  throw new DialogMetaException("EXP_DIALOGS_META_SQL_EXCEPTION", "A sql exception has occured", sqle);
		}
		  }
			SQLFactory.safeClose(rs);
	    }
	}


    /**
     * Flat loader: one query per table, in the order getTablesTopoSort returns, with no recursion
     * and no deferred links. Every table's select receives the same chain name and domain filter
     * when both are given. A contained child row is linked only when its parent was read earlier
     * in this call, and one-to-many links only when the target already exists. All queries share
     * one Statement, so each executeQuery closes the previous result set.
     */
    protected EntityFinder loadData(Connection con, Integer hotDeployKey, String dlg, String depl) throws Exception
	{

	  EntityFinder entityFinder = new EntityFinder();

	  HashMap mapEntityToNonContainedRel = new HashMap();

	  Statement stmt = null;
	  ResultSet rs = null;
      
	  try
	  {
	    Metadata refreshedMetadata = Metadata.getInstance(System.getProperty("application.name"));
	    stmt = con.createStatement();
	    Iterator it = _chainMeta.getTablesTopoSort().iterator();
        
        while(it.hasNext())
	    {
	      ChainMeta.MetaTable mt = (ChainMeta.MetaTable)it.next();
	      if(!mt.unloadOnly)
	      {
	        String className = tableNameToClassName(mt.name);
	        Class entityClass = Class.forName(className);
	        Class[] argTypes = new Class[] { Class.class };
	        Object[] argValues = new Object[] {entityClass};
	        StringBuffer sb = new StringBuffer();
	        sb.append(entityClass.getMethod("getSelectStringForLoad", argTypes).invoke(null, argValues));
	        String tableName = (String)entityClass.getMethod("getTableNameFromEntity", argTypes).invoke(null, argValues);
            if(dlg != null && depl != null)
	        {
	          // quotes in the names are doubled so they stay inside the SQL literals
	          sb.append(" WHERE asu_chain_name = '").append(dlg.replace("'", "''")).append("' AND asu_deployment_domain_name = '").append(depl.replace("'", "''")).append("'");
	        }
            String sql = sb.toString();
		    // Running a new query on the shared statement closes the previous table's result set.
		    rs = stmt.executeQuery(sql);

		    ResultSetMetaData rsmd = rs.getMetaData();
		    int nColumns = rsmd.getColumnCount();
		    HashMap containedRels = new HashMap();

		    Field[] entityFieldsByPos = new Field[nColumns];
		    int appModuleIdIndex = 0;
		    for (int i = 0; i < nColumns; i++)
		    {
		      String colName = rsmd.getColumnName(i+1).toLowerCase();
		      if(colName.equals(mt.name + "_key"))
		        colName = "guid";
		      if(colName.equals("app_module_id"))
		      {
		        appModuleIdIndex = i;
		        entityFieldsByPos[i] = null;
		      }
		      else
		      {
		        try
		        {
		          entityFieldsByPos[i] = entityClass.getField(colName);
		        }
		        catch(NoSuchFieldException ex)
		        {
		          ChainMeta.Relationship rel = _chainMeta.getContainedRelationByChildAndFK(mt.name, colName);
		          if(rel == null)
		          {
		            Object[] errorArgs = new Object[] {mt.name, colName};
		            throw new DialogMetaException("EXP_RELATION_NOT_FOUND", "Cannot find the relationship for child {0} and fk {1}", errorArgs);
		          }
		            containedRels.put(new Integer(i), rel);
		            entityFieldsByPos[i] = null;
		        }
		      }
		    }

		    while(rs.next())
		    {
			  Entity eRecord = (Entity) entityClass.newInstance();
		      ArrayList noncontainedRels = new ArrayList();
		      mapEntityToNonContainedRel.put(eRecord, noncontainedRels);
			  
				// As in loadDataForEntity, rows of chain versions that are already deployed are
				// skipped, although the entity object has already been created at this point.
				if(tableName.equals("asu_chain"))
				{
				  Timestamp depltime = null;
				  depltime = Timestamp.valueOf(rs.getString("deployment_time"));
				  VersionedAltKey vak = new VersionedAltKey(rs.getString("asu_chain_name"), rs.getString("asu_deployment_domain_name"), depltime);
				  Chain ch = getChain(vak);
				  if(ch != null)
				  {
					continue;
				  }
		        }

		        for(int i = 0; i < entityFieldsByPos.length; i++)
		        {
		          Field thisField = entityFieldsByPos[i];
		          if(thisField == null)
		          {
			        String parentGuid = rs.getString(i + 1);
			        Entity parent = entityFinder.get(parentGuid);
			        // Without a loaded parent the contained link is not made and nothing is
			        // recorded for later.
			        if(parent != null)
			        {
			          ChainMeta.Relationship rel = (ChainMeta.Relationship)containedRels.get(new Integer(i));
			          if(rel != null)
			          {
			            Field pfield = null;
			            try
			            {
				          pfield = parent.getClass().getField(rel.entityMember);
			            }
			            catch(Exception e)
			            {
				          Object[] errorArgs =new Object[] {rel.entityMember, parent.getClass().getName(), entityClass.getName()};
				          throw new DialogMetaException("EXP_DIALOGS_CHILD_FIELD_NOT_FOUND", "cannot find field {0} in class {1} for child class {2}", e, errorArgs);
			            }
			                
				        if (rel.cardinality == ChainMeta.CARDINALITY_ONE_TO_ONE)
				        {
				          pfield.set(parent, eRecord);
				        }
				        else
				        {
				          ArrayList list = (ArrayList)pfield.get(parent);
				          list.add(eRecord);
				        }
			          }
			        }
		          }
		          else
		          {
				    Class fieldClass = thisField.getType();
				    if(fieldClass == Integer.TYPE)
				    {
				      int iValue = rs.getInt(i + 1);
				      thisField.setInt(eRecord, iValue);
				    }
				    else if(fieldClass == Boolean.TYPE)
				    {
				      boolean bValue = rs.getBoolean(i + 1);
				      thisField.setBoolean(eRecord, bValue);
				    }
				    else if(fieldClass == String.class)
				    {
				      String sValue = null;
				      Object colValue = rs.getObject( i+1 );
				      if(colValue instanceof Clob)
				      {
					    sValue =Entity.readClob(colValue);
				      }
				      else
				      {
					    sValue = rs.getString(i + 1);
				      }
				      thisField.set(eRecord, sValue);
				      if(thisField.getName().equals("guid"))
				      {
					    entityFinder.put(sValue, eRecord);
					    Object[] param = {eRecord.getClass().getName(),sValue};
					    getLogger().debug("LOG_DIALOGS_ADDED_TO_CACHE", "Added object {0} to the ChainManager cache wiht id={1}", 0x100L, param);
				      }
				    }
				    else if (fieldClass == Timestamp.class)
				    {
				      thisField.set(eRecord, Timestamp.valueOf(rs.getString(i+1)));
				    }
				    else if(DBLEntity.class.isAssignableFrom(fieldClass))
				    {
				      String dblGuid = rs.getString(i + 1);
                      if (dblGuid != null)
                      {                       
                        // The stored guid is first resolved to an expression through
                        // Metadata.getDBLExpression, and DBLEntity.get receives that expression.
                        thisField.set(eRecord, DBLEntity.get(refreshedMetadata.getDBLExpression(new GUID(dblGuid))));
                      }
                    }
				    else if(Entity.class.isAssignableFrom(fieldClass))
				    {
				      //This is the case of a non-contained relationship
					  String iFK = rs.getString(i + 1);
					  Object oFK = rs.wasNull() ? null : entityFinder.get(iFK);
					  thisField.set(eRecord, oFK);
					  
					  ChainMeta.Relationship rel = _chainMeta.getRelationship(Entity.getTableNameFromEntity(fieldClass), Entity.getTableNameFromEntity(entityClass), thisField.getName());
					  // Unlike loadDataForEntity, a target that is not yet loaded leaves the
					  // one-to-many list unchanged and nothing is recorded.
					  if(rel != null && rel.cardinality == ChainMeta.CARDINALITY_ONE_TO_MANY && oFK != null)
					  {
						  Field listField = oFK.getClass().getField(rel.entityMember); 
				      	  ArrayList list = (ArrayList)listField.get(oFK);
				      	  list.add(eRecord);
					  }
				    }
				    else
				    {
				      getLogger().debug("EXP_UNSUPPORTED_TYPE", "Trying to load a field of unsupported type", 0x100L);
				    }
		          }
		        }

			}
		  }
	    }

		  // Same final pass as in loadDataForDialog: each chain receives its versioned key and
		  // name finders.
		  if(entityFinder.getSpecificMap(Chain.class) != null)
		  {
		    if(entityFinder.getSpecificMap(Chain.class).values() != null)
		    {
			  if(entityFinder.getSpecificMap(Chain.class).values().iterator() != null)
			  {
			    Iterator chnIter = entityFinder.getSpecificMap(Chain.class).values().iterator();
			    while(chnIter.hasNext())
			    {
			      Chain curChn = (Chain)chnIter.next();
			      curChn.vak = new VersionedAltKey(curChn.asu_chain_name, curChn.asu_deployment_domain_name, curChn.deployment_time);
			      curChn.loadAllNameFinders(_chainMeta);
			    }
			  }		
		    }
		  }
	  }
	  catch(SQLException sqle)
	  {
	    throw new DialogMetaException("EXP_DIALOGS_META_SQL_EXCEPTION", "A sql exception has occured", sqle);
	  }
	  finally
	  {
	    if(stmt != null)
	    {
		  try
          {
			stmt.close();
          }
		  catch(SQLException sqle)
		  {
			throw new DialogMetaException("EXP_DIALOGS_META_SQL_EXCEPTION", "A sql exception has occured", sqle);
          }
	    }
		SQLFactory.safeClose(rs);
      }
      return entityFinder;
    }

    /**
     * Same flat table-by-table load as the filtered overload, but every select runs unfiltered,
     * and the already-deployed check happens before the entity object is created.
     */
    protected EntityFinder loadData(Connection con, Integer hotDeployKey) throws Exception
	{
	  EntityFinder entityFinder = new EntityFinder();

	  HashMap mapEntityToNonContainedRel = new HashMap();

	  Statement stmt = null;
	  ResultSet rs = null;
      
	  try
	  {
	    Metadata refreshedMetadata = Metadata.getInstance(System.getProperty("application.name"));
	    stmt = con.createStatement();
	    Iterator it = _chainMeta.getTablesTopoSort().iterator();
        
        while(it.hasNext())
	    {
	      ChainMeta.MetaTable mt = (ChainMeta.MetaTable)it.next();
	      if(!mt.unloadOnly)
	      {
	        String className = tableNameToClassName(mt.name);
	        Class entityClass = Class.forName(className);
	        Class[] argTypes = new Class[] { Class.class };
	        Object[] argValues = new Object[] {entityClass};
	        String sql = (String)entityClass.getMethod("getSelectStringForLoad", argTypes).invoke(null, argValues);
		    rs = stmt.executeQuery(sql);

		    ResultSetMetaData rsmd = rs.getMetaData();
		    int nColumns = rsmd.getColumnCount();
		    HashMap containedRels = new HashMap();

		    Field[] entityFieldsByPos = new Field[nColumns];
		    int appModuleIdIndex = 0;
		    for (int i = 0; i < nColumns; i++)
		    {
		      String colName = rsmd.getColumnName(i+1).toLowerCase();
		      if(colName.equals(mt.name + "_key"))
		        colName = "guid";
		      if(colName.equals("app_module_id"))
		      {
		        appModuleIdIndex = i;
		        entityFieldsByPos[i] = null;
		      }
		      else
		      {
		        try
		        {
		          entityFieldsByPos[i] = entityClass.getField(colName);
		        }
		        catch(NoSuchFieldException ex)
		        {
		          ChainMeta.Relationship rel = _chainMeta.getContainedRelationByChildAndFK(mt.name, colName);
		          if(rel == null)
		          {
		            Object[] errorArgs = new Object[] {mt.name, colName};
		            throw new DialogMetaException("EXP_RELATION_NOT_FOUND", "Cannot find the relationship for child {0} and fk {1}", errorArgs);
		          }
		            containedRels.put(new Integer(i), rel);
		            entityFieldsByPos[i] = null;
		        }
		      }
		    }

		    while(rs.next())
		    {
				// The chain check compares the metadata table's name here, not the name returned
				// by getTableNameFromEntity.
				if(mt.name.equals("asu_chain"))
				{
				  Timestamp depltime = null;
				  depltime = Timestamp.valueOf(rs.getString("deployment_time"));
				  VersionedAltKey vak = new VersionedAltKey(rs.getString("asu_chain_name"), rs.getString("asu_deployment_domain_name"), depltime);
				  Chain ch = getChain(vak);
				  if(ch != null)
				  {
					continue;
				  }
		        }
			  Entity eRecord = (Entity) entityClass.newInstance();
		      ArrayList noncontainedRels = new ArrayList();
		      mapEntityToNonContainedRel.put(eRecord, noncontainedRels);
			  
		        for(int i = 0; i < entityFieldsByPos.length; i++)
		        {
		          Field thisField = entityFieldsByPos[i];
		          if(thisField == null)
		          {
			        String parentGuid = rs.getString(i + 1);
			        Entity parent = entityFinder.get(parentGuid);
			        if(parent != null)
			        {
			          ChainMeta.Relationship rel = (ChainMeta.Relationship)containedRels.get(new Integer(i));
			          if(rel != null)
			          {
			            Field pfield = null;
			            try
			            {
				          pfield = parent.getClass().getField(rel.entityMember);
			            }
			            catch(Exception e)
			            {
				          Object[] errorArgs =new Object[] {rel.entityMember, parent.getClass().getName(), entityClass.getName()};
				          throw new DialogMetaException("EXP_DIALOGS_CHILD_FIELD_NOT_FOUND", "cannot find field {0} in class {1} for child class {2}", e, errorArgs);
			            }
			                
				        if (rel.cardinality == ChainMeta.CARDINALITY_ONE_TO_ONE)
				        {
				          pfield.set(parent, eRecord);
				        }
				        else
				        {
				          ArrayList list = (ArrayList)pfield.get(parent);
				          list.add(eRecord);
				        }
			          }
			        }
		          }
		          else
		          {
				    Class fieldClass = thisField.getType();
				    if(fieldClass == Integer.TYPE)
				    {
				      int iValue = rs.getInt(i + 1);
				      thisField.setInt(eRecord, iValue);
				    }
				    else if(fieldClass == Boolean.TYPE)
				    {
				      boolean bValue = rs.getBoolean(i + 1);
				      thisField.setBoolean(eRecord, bValue);
				    }
				    else if(fieldClass == String.class)
				    {
				      String sValue = null;
				      Object colValue = rs.getObject( i+1 );
				      if(colValue instanceof Clob)
				      {
					    sValue =Entity.readClob(colValue);
				      }
				      else
				      {
					    sValue = rs.getString(i + 1);
				      }
				      thisField.set(eRecord, sValue);
				      if(thisField.getName().equals("guid"))
				      {
					    entityFinder.put(sValue, eRecord);
					    Object[] param = {eRecord.getClass().getName(),sValue};
					    getLogger().debug("LOG_DIALOGS_ADDED_TO_CACHE", "Added object {0} to the ChainManager cache wiht id={1}", 0x100L, param);
				      }
				    }
				    else if (fieldClass == Timestamp.class)
				    {
				      thisField.set(eRecord, Timestamp.valueOf(rs.getString(i+1)));
				    }
				    else if(DBLEntity.class.isAssignableFrom(fieldClass))
				    {
				      String dblGuid = rs.getString(i + 1);
                      if (dblGuid != null)
                      {                       
                        thisField.set(eRecord, DBLEntity.get(refreshedMetadata.getDBLExpression(new GUID(dblGuid))));
                      }
                    }
				    else if(Entity.class.isAssignableFrom(fieldClass))
				    {
				      //This is the case of a non-contained relationship
					  String iFK = rs.getString(i + 1);
					  Object oFK = rs.wasNull() ? null : entityFinder.get(iFK);
					  thisField.set(eRecord, oFK);
					  
					  ChainMeta.Relationship rel = _chainMeta.getRelationship(Entity.getTableNameFromEntity(fieldClass), Entity.getTableNameFromEntity(entityClass), thisField.getName());
					  if(rel != null && rel.cardinality == ChainMeta.CARDINALITY_ONE_TO_MANY && oFK != null)
					  {
						  Field listField = oFK.getClass().getField(rel.entityMember); 
				      	  ArrayList list = (ArrayList)listField.get(oFK);
				      	  list.add(eRecord);
					  }
				    }
				    else
				    {
				      getLogger().debug("EXP_UNSUPPORTED_TYPE", "Trying to load a field of unsupported type", 0x100L);
				    }
		          }
		        }

			}
		  }
	    }

		  if(entityFinder.getSpecificMap(Chain.class) != null)
		  {
		    if(entityFinder.getSpecificMap(Chain.class).values() != null)
		    {
			  if(entityFinder.getSpecificMap(Chain.class).values().iterator() != null)
			  {
			    Iterator chnIter = entityFinder.getSpecificMap(Chain.class).values().iterator();
			    while(chnIter.hasNext())
			    {
			      Chain curChn = (Chain)chnIter.next();
			      curChn.vak = new VersionedAltKey(curChn.asu_chain_name, curChn.asu_deployment_domain_name, curChn.deployment_time);
			      curChn.loadAllNameFinders(_chainMeta);
			    }
			  }		
		    }
		  }
	  }
	  catch(SQLException sqle)
	  {
	    throw new DialogMetaException("EXP_DIALOGS_META_SQL_EXCEPTION", "A sql exception has occured", sqle);
	  }
	  finally
	  {
	    if(stmt != null)
	    {
		  try
          {
			stmt.close();
          }
		  catch(SQLException sqle)
		  {
			throw new DialogMetaException("EXP_DIALOGS_META_SQL_EXCEPTION", "A sql exception has occured", sqle);
          }
	    }
		SQLFactory.safeClose(rs);
      }
      return entityFinder;
    }
    
    
    /**
     * Plain holder that pairs an entity, a reflective Field and a guid string, all set once in the
     * constructor.
     */
    public static class DeferredRel
    {
        public Entity parentObject;
        public Field field;
        public String guid;
        
        public DeferredRel(Entity parentObject_, Field field_, String guid_)
        {
            parentObject = parentObject_;
            field = field_;
            guid = guid_;
        }        
    }
    
    /**
     * A link between two loaded entities that could not be set when the row was read; linkSetting
     * says which side or sides to set, and cardinality decides whether the parent's field is set
     * or appended to.
     */
    public static class MissingLink
	{
		public static final int SET_ON_PARENT = 0;
		public static final int SET_ON_CHILD = 1;
		public static final int SET_ON_BOTH = 2;
		
		public String childGuid = null;
		public String parentGuid = null;
		public String attrName = null;
		public boolean setOnParent = false;
		/**
		 * Starts at -1 but every constructor overwrites it, so a built link always holds one of
		 * the three settings above.
		 */
		public int linkSetting = -1;
		public String parentAttrName = null;
		public String childAttrName = null;
		public int cardinality;
		
		/**
		 * With setonparent true, attrname names the parent's field and the link is SET_ON_PARENT;
		 * otherwise it names the child's field and the link is SET_ON_CHILD. attrName keeps the
		 * name either way.
		 */
		protected MissingLink(final String childguid, final String parentguid, final String attrname, final boolean setonparent, final int cardinality_)
		{
			childGuid = childguid;
			parentGuid = parentguid;
			attrName = attrname;
			setOnParent = setonparent;
			if(setOnParent)
			{
				linkSetting = SET_ON_PARENT;
				parentAttrName = attrname;
			}
			else
			{
				linkSetting = SET_ON_CHILD;
				childAttrName = attrname;
			}
			cardinality = cardinality_;
		}

		/**
		 * Names both fields, so resolution sets the child's field and appends to the parent's
		 * list; setOnParent stays false here.
		 */
		protected MissingLink(final String childguid, final String parentguid, final String childattrname, final String parentattrname, final int cardinality_)
		{
			childGuid = childguid;
			parentGuid = parentguid;
			childAttrName = childattrname;
			parentAttrName = parentattrname;
			linkSetting = SET_ON_BOTH;
			cardinality = cardinality_;
		}
	}

	/**
	 * Drops the first underscore-separated token and capitalizes each remaining one:
	 * ASU_CHAIN_STEP becomes the package name plus .ChainStep, since the rest of each token is
	 * lowercased. A name without an underscore yields only the package and a dot; an empty name
	 * throws NoSuchElementException at the first nextToken. Before init sets ENTITY_PACKAGE, the
	 * StringBuffer constructor throws NullPointerException.
	 */
	public static String tableNameToClassName(String tableName)
	{
        StringBuffer entityName = new StringBuffer(ENTITY_PACKAGE);

        entityName.append(".");
        StringTokenizer st = new StringTokenizer(tableName, "_");
        st.nextToken(); //ignore the first token;
        while(st.hasMoreTokens())
        {
            String tok = st.nextToken();
            entityName.append(Character.toUpperCase(tok.charAt(0)));
            entityName.append(tok.substring(1).toLowerCase());
        }
        return entityName.toString();
	}
}
