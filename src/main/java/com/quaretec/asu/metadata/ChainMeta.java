package com.quaretec.asu.metadata;

import com.quaretec.asu.server.ASUGlobal;
import com.quaretec.asu.util.XMLUtil;
import com.quaretec.util.Pair;
import com.quaretec.shr.util.exceptions.EpiException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Loads metameta.xml into a table tree, a topological table order and several relationship
 * indexes. Call init() before any getter, because all of these stay empty until then.
 */
public class ChainMeta {
    /**
    * Default prefix for tables under ASU
    */
    public static final String ASU_TABLE_PREFIX = "asu_";

    /**
    * Relationship cardinality constants
    */
    public static final int CARDINALITY_ONE_TO_ONE  = 1;
    public static final int CARDINALITY_ONE_TO_MANY = 2;

    /**
    * Loaded from the metameta.xml. The meta data for all tables known to us
    * structured as a tree, with root _metaTableRoot
    */
    protected MetaTable _metaTableRoot;

    /**
    * Loaded from the metameta.xml. The ordered list of _all_ tables known to us,
    * a topological sort of all of them, so dependencies are always positioned first
    */
    protected ArrayList _tablesTopoSort = new ArrayList();

    /**
    * Loaded fom the metameta.xml.
    * Keyed by table name, contains refs to the *defining* instances of the tables.
    * Populated by parseMetaTable.
    */
    protected HashMap _mapTableNameToDefiningMetaTable = new HashMap();

    /**
    * Built dynamically in TopoSort construction. For every table name, keeps a list of
    * all defined tables (MetaTable instances) with that name.
    */
    protected HashMap _mapTableNameToAllMetaTables = new HashMap();

    /**
    * Loaded fom the metameta.xml.
    * The list of _all_ known _immediate_ parent-child relationships
    */
    protected ArrayList _relationships = new ArrayList();

    /**
    * Built dynamically.
    * Map: table name -> HashMap: child table -> Relationship in which that table is parent.
    */
    protected HashMap _relationshipByParent = new HashMap();

    /**
    * Built dynamically.
    * Map: table name -> HashMap: parent table -> Relationship in which that table is child.
    * This is only for OneToOne relationships.
    */
    protected HashMap _relationshipByChild = new HashMap();

    /**
    * Built dynamically.
    * Map: table name -> Relationships when that table is parent, listed in the order of its children in the table tree.
    */
    protected HashMap _sortedRelationshipByParent = new HashMap();

    /**
    * Built dynamically.
    * Map: ({parent table name}:{child table name}:{fk column name}) -> Relationship
    */
    protected HashMap _relationshipIndex = new HashMap();

    /**
    * Built dynamically.
    * Map: ({parent table name}:{child table name}:{entity member}) -> Relationship
    * For OneTOMany relation this is the paret-child relation, bot to and from the parent.
    * For OneToOne relationship this can be either the parent-child relationship or the child-parent relationship.
    */
    protected HashMap _relationshipIndexByEntityMember = new HashMap();

    /**
    * Built dynamically, for all entities listed in the metameta.xml
    * Key: Entity class; Value: array of FieldColumnDescriptors
    */
    protected HashMap _mapEntityClassToColumnDescriptors = new HashMap();

    /**
    * Built dynamically, for all entities loaded from the metameta.xml
    * Given a child table name, and a column that contains the relation
    * this map contains the relationship by which that child-to-parent relation is defined.
    * The table name and the column name are combined into a Pair.
    */
    protected HashMap _mapRelationshipByChildAndFK = new HashMap();

    /**
    * Public Info Class that is an in-memory representation of the tables for bios
    */
    public static class MetaTable {
        public String name;
        // handcrafted parentKeyCol, in case different from _key, use getParentKeyCol() to access instead of directly using this.
        protected String parentKeyCol; 
        public boolean unloadOnly;
        public MetaTable parent;
        public ArrayList children = new ArrayList();

        protected MetaTable(MetaTable parent_, String name_) {
            this.parent = parent_;
            this.name = name_; 
        }
        
        /**
         * An explicit parentKeyCol attribute wins. Otherwise the name is derived from the parent,
         * e.g. parent "asu_chain" gives "asu_chain_key". A table with no parent and no attribute
         * gets null.
         */
        public String getParentKeyCol() {
            if (parentKeyCol!=null) {
                return parentKeyCol;
            } else if (parent!=null) {
                return parent.name + '_' + "key";
            }
            return null;
        }
        
        /**
         * Deep copy of the whole subtree, so each place that references a table gets its own
         * instances with correct parent links. Only the name strings are shared.
         */
        public MetaTable cloneWithNewParent(MetaTable parent) {
            MetaTable c = new MetaTable(parent, name);
            c.parentKeyCol = this.parentKeyCol;
            c.unloadOnly = this.unloadOnly;
            for (Iterator it=this.children.iterator();it.hasNext();) {
                MetaTable child = (MetaTable)it.next();
                c.children.add(child.cloneWithNewParent(c));
            }
            return c;
        }
        /**
         * Attributes are written only when present, so a ref element can override cloned values
         * while absent ones keep the defining values. Any unloadOnly text other than "true"
         * (ignoring case) gives false.
         */
        void initAttributes(Element eltTable) {
            if (eltTable.hasAttribute("parentKeyCol"))
                this.parentKeyCol = eltTable.getAttribute("parentKeyCol");
            if (eltTable.hasAttribute("unloadOnly"))
                this.unloadOnly = Boolean.valueOf(eltTable.getAttribute("unloadOnly")).booleanValue();
        }
    }

    /**
    * Public Info Class that represents a parent-child relationship between two tables.
    * There is either a one-to-one relationship between the parent and the child
    * (a one-to-one case), or a one-to-many, in which case there may be
    * one or more children (a one-to-many case).
    */
    public static class Relationship {

        public int cardinality;
        public String parentTable;
        public String childTable;
        public String fkColumn;      // if not given, defaults to the parent table name + "_key"
        public String entityMember;  // for 1:many set to childTable + 's'; for 1:1 the fkColumn if direct, otherwise childTable + "_key"
        public String nameFinderCol;
        public boolean hasListorder;
        public String localeCol;
        public boolean direct;

        protected Relationship(int cardinality_, String parentTable_, String childTable_, String fkColumn_, String entityMember_, boolean hasListorder_, String nameFinderCol_, String localeCol_, boolean direct_) {
            this.cardinality = cardinality_;
            this.parentTable = parentTable_;
            this.childTable = childTable_;
            this.fkColumn = fkColumn_;
            this.entityMember = entityMember_;
            this.hasListorder = hasListorder_;
            this.nameFinderCol = nameFinderCol_;
            this.localeCol = localeCol_;
            this.direct = direct_;
        }
    }


    /**
     * The order of steps matters. The tree is needed by the topological sort and by
     * sortRelationships. _relationships must be complete before the maps are built. Column
     * descriptors come last, because entities receive this ChainMeta after every map is filled.
     */
    public void init() throws EpiException, ParserConfigurationException, IOException, SAXException {

        //
        // open metameta.xml for parsing
        //
        InputStream inMetaMeta = ASUGlobal.loadResource("com/quaretec/asu/metameta/metameta.xml");
        Document doc = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setIgnoringElementContentWhitespace(true); 
            javax.xml.parsers.DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.parse(inMetaMeta);
        } 
        catch (Exception e) {
            throw new DialogMetaException("EXP_ERROR_PARSING_METAMETA", "Error parsing the table and relationship description metameta.xml", e);
        }
        finally {
            // Runs on both success and parse failure. Any parse error reaches the caller as
            // DialogMetaException.
            inMetaMeta.close();
        }

        Element eltRoot = doc.getDocumentElement();
        eltRoot.getChildNodes();
        XMLUtil.ElementChildIterator rooti=new XMLUtil.ElementChildIterator(eltRoot);
        // Positional: the root's first element child must be the tables section and the second the
        // relationships section.
        Element eltTables=rooti.next();
        Element eltRelationships=rooti.next();

        //
        // parse "tables"
        //
        Element eltTableRoot = XMLUtil.getFirstChildElement(eltTables);
        _metaTableRoot = parseMetaTable(eltTableRoot, null);
        _tablesTopoSort = new TopoSortBuilder().build(_metaTableRoot);

        //
        // parse "oneToOne" and "oneToMany" tags, populating _relationships
        //
        XMLUtil.ElementChildIterator eci = new XMLUtil.ElementChildIterator(eltRelationships);
        while (eci.hasNext()) {
            Element eltRel = eci.next();
            String relType = eltRel.getNodeName();
            // For "oneToMany", children 0 and 1 are the parent and child table names. For
            // "oneToManyComplex", child 1 holds table, fkColumn, listorder, finders and localize
            // elements in any order.
            if (relType.equals("oneToMany") || relType.equals("oneToManyComplex")) {
                String manyTable = null;
                String manyFKColumn = null;
                String entityMember = null;
                String nameFinderCol = null;
                String localeCol = null;
                boolean hasListorder = false;

                String oneTable;
                if ( relType.equals("oneToMany") ) {
                    oneTable = XMLUtil.eltChildValue(eltRel, 0);
                    manyTable = XMLUtil.eltChildValue(eltRel, 1);
                } else {
                    oneTable = XMLUtil.eltChildValue(eltRel, 0);
                    Element eltMany = XMLUtil.eltChild(eltRel, 1);
                    XMLUtil.ElementChildIterator eciMany = new XMLUtil.ElementChildIterator(eltMany);
                    while (eciMany.hasNext()) {
                        Element eltManyChild = eciMany.next();
                        if (eltManyChild.getNodeName().equals("table")) {
                            manyTable = XMLUtil.eltValue(eltManyChild);
                        } else if (eltManyChild.getNodeName().equals("fkColumn")) {
                            manyFKColumn = XMLUtil.eltValue(eltManyChild);
                        } else if (eltManyChild.getNodeName().equals("listorder")) {
                            hasListorder = true;
                        } else if (eltManyChild.getNodeName().equals("finders")) {
                            Element eltFinderType = XMLUtil.getFirstChildElement(eltManyChild);
                            if (eltFinderType.getNodeName().equals("nameFinder")) {
                                // The default name column uses manyTable, so this relies on the
                                // table element preceding finders.
                                nameFinderCol = 
                                    (XMLUtil.hasChildElements(eltFinderType) ?
                                        XMLUtil.eltChildValue(eltFinderType, 0) : manyTable + "_name");
                            }
                        } else if (eltManyChild.getNodeName().equals("localize")) {
                            Element eltFinderType = XMLUtil.getFirstChildElement(eltManyChild);
                            if (eltFinderType.getNodeName().equals("localeColumn")) {
                                localeCol = 
                                    (XMLUtil.hasChildElements(eltFinderType) ? 
                                        XMLUtil.eltChildValue(eltFinderType, 0) : "locale");
                            }
                        }
                    }
                }
                // Defaults: parent "asu_chain" and child "asu_chain_param" give fkColumn
                // "asu_chain_key" and entityMember "asu_chain_params".
                if (manyFKColumn == null) {
                    manyFKColumn = oneTable + "_key";
                }
                if (entityMember == null) {
                    entityMember = manyTable + 's';
                }
                // One-to-many relationships are never direct.
                _relationships.add(new ChainMeta.Relationship(ChainMeta.CARDINALITY_ONE_TO_MANY, oneTable, manyTable, manyFKColumn, entityMember, hasListorder, nameFinderCol, localeCol, false));
            }
            else if (relType.equals("oneToOne")) {
               boolean direct = false;
               String parentTable = null;
               String childTable = null;
               String fkColumn = null;
               Relationship rel = null;
               String entityMember = null;
               XMLUtil.ElementChildIterator eciRel = new XMLUtil.ElementChildIterator(eltRel);
               // Child elements may come in any order; a repeated element overwrites the earlier
               // value.
               while(eciRel.hasNext()) {
                   Element eltRelChild = eciRel.next();
                   if (eltRelChild.getNodeName().equals("fkColumn")) {
                       fkColumn = XMLUtil.eltValue(eltRelChild);
                   }
                   if (eltRelChild.getNodeName().equals("direct")) {
                       direct = true;
                   }
                   if (eltRelChild.getNodeName().equals("parent")) {
                       parentTable = XMLUtil.eltValue(eltRelChild);
                   }
                   if (eltRelChild.getNodeName().equals("child")) {
                       childTable = XMLUtil.eltValue(eltRelChild);
                   }
               }
               // With parent "asu_chain", fkColumn defaults to "asu_chain_key". A direct
               // relationship uses that column as its entity member; otherwise the member is
               // childTable + "_key".
               if (fkColumn==null) {
                   fkColumn = parentTable + "_key";
               }
               if (direct) {
                   entityMember = fkColumn;
               }
               else {
                   entityMember = childTable + "_key";
               }

               rel = new Relationship(ChainMeta.CARDINALITY_ONE_TO_ONE, parentTable, childTable, fkColumn, entityMember, false, null, null, direct);
               _relationships.add(rel);
            }
        }
        createRelationshipMap();
        sortRelationships(_metaTableRoot);
        initColumnDescriptors();
    }
    
    /**
     * The byChild map holds one-to-one relationships only, while byParent holds all of them. If
     * two relationships share a parent/child pair, the later one wins in both maps. They still
     * stay separate in the two string indexes, whose keys also include the fk column or entity
     * member.
     */
    private void createRelationshipMap() {
        for(int i=0;i<_relationships.size();i++) {
            Relationship rel = (Relationship)_relationships.get(i);
            if (rel.cardinality==ChainMeta.CARDINALITY_ONE_TO_ONE) {
                if (_relationshipByChild.containsKey(rel.childTable)) {
                    HashMap map = (HashMap)_relationshipByChild.get(rel.childTable);
                    map.put(rel.parentTable, rel);
                }
                else {
                    HashMap map = new HashMap();
                    map.put(rel.parentTable, rel);
                    _relationshipByChild.put(rel.childTable, map);
                }
            }
            
            if (_relationshipByParent.containsKey(rel.parentTable)) {
                HashMap map = (HashMap)_relationshipByParent.get(rel.parentTable);
                map.put(rel.childTable, rel);
            }
            else {
                HashMap map = new HashMap();
                map.put(rel.childTable, rel);
                _relationshipByParent.put(rel.parentTable, map);
            }
            String key = rel.parentTable + ':' + rel.childTable + ':' + rel.fkColumn;
            _relationshipIndex.put(key, rel);
            key = rel.parentTable + ':' + rel.childTable + ':' + rel.entityMember;
            _relationshipIndexByEntityMember.put(key, rel);
            _mapRelationshipByChildAndFK.put(new Pair(rel.childTable, rel.fkColumn), rel);
        }
    }
    
    /**
     * Pre-order walk over the tree. Each parent's list follows the order of its children and
     * includes every relationship for each child, so a pair with several fk columns contributes
     * several entries. A leaf gets an empty list. A tree edge without a declared relationship
     * aborts loading.
     */
    private void sortRelationships(MetaTable mt) {
        String tableName = mt.name;
        ArrayList children = mt.children;
        ArrayList rels = null;
        if (_sortedRelationshipByParent.containsKey(tableName)) {
            rels = (ArrayList)_sortedRelationshipByParent.get(tableName);
        }
        else {
            rels = new ArrayList();
            _sortedRelationshipByParent.put(tableName, rels);
        }
        for (int i=0;i<children.size();i++) {
            MetaTable child = (MetaTable)children.get(i);
            String childName = child.name;
            boolean found = false;
            for (int k=0;k<_relationships.size();k++) {
                Relationship rel = (Relationship)_relationships.get(k);
                if (rel.parentTable.equals(tableName) && rel.childTable.equals(childName)) {
                    if (!rels.contains(rel)) // a table referenced in several places is met once more
                        rels.add(rel);
                    found = true;
                }
            }
            if (!found) {
                Object[] a = new Object[]{tableName, childName};
                throw new DialogMetaException("EXP_CANNOT_FIND_RELATIONSHIP", "Cannot find the relationship with parent {0} and child {1}", a);
            }
            sortRelationships(child);
        }
    }
    
    /**
     * The key format must match createRelationshipMap. Unknown combinations return null.
     */
    public Relationship getRelationship(String parentTable, String childTable, String fkColumn) {
        String key = parentTable + ':' + childTable + ':' + fkColumn;
        return (Relationship)_relationshipIndex.get(key);
    }

    public Relationship getRelationshipByEntityMember(String parentTable, String childTable, String entityMember) {
        String key = parentTable + ':' + childTable + ':' + entityMember;
        return (Relationship)_relationshipIndexByEntityMember.get(key);
    }

    public Relationship getContainedRelationByChildAndFK(String childTable, String colName) {
        return (Relationship)_mapRelationshipByChildAndFK.get(new Pair(childTable, colName));
    }    

     /**
    * Create a reference to the field ColumnDescriptors for each entity listed in the XML
    */
  
    public void initColumnDescriptors() {
        // Walks the topological order, so each table name is handled once. The entity class lives
        // in this package and is named from the table, e.g. "asu_chain_param" gives "ChainParam".
        // The class needs a public no-arg constructor and must extend Entity; any failure is
        // wrapped in DialogMetaException.
        ArrayList tables = getTablesTopoSort();
        String packageStr = getClass().getPackage().getName();
        for (int i=0;i<tables.size();i++) {
            MetaTable mt = (MetaTable)tables.get(i);
            String classname = packageStr+'.'+ tableNameToEntityName(mt.name) ;
            try {
                Class entityClass = Class.forName(classname);
                Entity entity = (Entity)entityClass.newInstance();
                _mapEntityClassToColumnDescriptors.put(entityClass, entity.initFieldColumnDescriptors(this));
            }
            catch (Exception e) {
                Object[] param = new Object[]{mt.name, classname};
                throw new DialogMetaException("EXP_ERROR_INIT_COLUMN_DESCRIPTORS", "Error initializing the column descriptors for {0} with class {1}", e, param);
            }
        }
    }
  
    /**
     * Returns null for a table that is never a one-to-one child.
     */
    public HashMap getParents(String childTable) {
        return (HashMap)_relationshipByChild.get(childTable);
    }
  
    /**
     * Returns null for a table that is never a parent.
     */
    public HashMap getChildren(String parentTable) {
        return (HashMap)_relationshipByParent.get(parentTable);
    }
  
    /**
     * Returns null for a name not in the table tree, and an empty list for a leaf.
     */
    public ArrayList getSortedRelationships(String parentTable) {
        return (ArrayList)_sortedRelationshipByParent.get(parentTable);
    }
  
    public Entity.FieldColumnDescriptor[] getFieldColumnDescriptors(Class entity) {
        return (Entity.FieldColumnDescriptor[])_mapEntityClassToColumnDescriptors.get(entity);
    }
  
    /**
     * Drops the first token as the prefix, then capitalises each remaining token and lowercases
     * the rest. For example, "asu_answer_form_attr" gives "AnswerFormAttr". Consecutive
     * underscores produce no empty tokens. A name made only of underscores, or an empty one,
     * throws NoSuchElementException.
     */
    public static String tableNameToEntityName(String tableName) {
        StringBuffer entityName = new StringBuffer();
        StringTokenizer st = new StringTokenizer(tableName, "_");
        st.nextToken();
        while (st.hasMoreTokens()) {
            String tok = st.nextToken();
            entityName.append(Character.toUpperCase(tok.charAt(0)));
            entityName.append(tok.substring(1).toLowerCase());
        }
        return entityName.toString();
    }
  
    /**
    * Follows a depth-first traversal of the table/parent-child meta data, creating a MetaTable instance for every table.
    */
    protected MetaTable parseMetaTable(Element eltTable, MetaTable parent) {
        if (eltTable.hasAttribute("name")) {
            MetaTable mt = new MetaTable(parent, eltTable.getAttribute("name"));
            mt.initAttributes(eltTable);
            _mapTableNameToDefiningMetaTable.put(eltTable.getAttribute("name"),mt);
            XMLUtil.ElementChildIterator eci = new XMLUtil.ElementChildIterator(eltTable);
            while (eci.hasNext()) {
                Element eltChildTable = eci.next();
                mt.children.add(parseMetaTable(eltChildTable, mt));
            }
            return mt;
        } else {
            MetaTable mtRef = (MetaTable)_mapTableNameToDefiningMetaTable.get(eltTable.getAttribute("ref"));
            MetaTable mt = mtRef.cloneWithNewParent(parent);
            mt.initAttributes(eltTable);
            return mt;
        }
    }
  
    /**
    * Building the topological sort among tables.
    * It's a 2-pass process, because the metameta.xml file contains table definitions repeated in multiple places.
    * The first pass traverses the table tree, creating a list in which a table may appear several times.
    * The second pass traverses that list and keeps only the last occurrence of each table
    */
    protected class TopoSortBuilder {
        ArrayList _tablesTopoMulti = new ArrayList();

        protected ArrayList build(MetaTable root) {
            buildTopoListMulti(root);
            return buildTopoListSingle();
        }
  
        /**
         * Also records every instance per name, clones included, in the order the walk reaches
         * them.
         */
        protected void buildTopoListMulti(MetaTable mt) {
            _tablesTopoMulti.add(mt);
            ArrayList allMetaTablesWithName;
            if (_mapTableNameToAllMetaTables.containsKey(mt.name)) {
                allMetaTablesWithName = (ArrayList)_mapTableNameToAllMetaTables.get(mt.name);
            }
            else {
                allMetaTablesWithName = new ArrayList();
                _mapTableNameToAllMetaTables.put(mt.name, allMetaTablesWithName);
            }
            allMetaTablesWithName.add(mt);
            Iterator it = mt.children.iterator();
            while (it.hasNext()) {
                buildTopoListMulti((MetaTable)it.next());
            }
        }
  
        protected ArrayList buildTopoListSingle() {
            ArrayList tablesTopoSingle = new ArrayList();
            Iterator it = _tablesTopoMulti.iterator();
            while (it.hasNext()) {
                MetaTable mt = (MetaTable)it.next();
                ArrayList allMetaTablesWithName = (ArrayList)_mapTableNameToAllMetaTables.get(mt.name);
                // Identity comparison, so clones of the same table are told apart; only the last
                // instance reached is kept.
                if (mt == allMetaTablesWithName.get(allMetaTablesWithName.size()-1)) {
                    tablesTopoSingle.add(mt);
                }
            }
            return tablesTopoSingle;
        }
    }

    public MetaTable getRootMetaTable() {
        return _metaTableRoot;
    }

    /**
     * Returns the internal list itself, not a copy; changes by callers alter this ChainMeta.
     */
    public ArrayList getTablesTopoSort() {
        return _tablesTopoSort;
    }

    public MetaTable getDefiningMetaTable(String tableName) {
        return (MetaTable)_mapTableNameToDefiningMetaTable.get(tableName);
    }
    public ArrayList getAllMetaTablesForTableName(String tableName) {
        return (ArrayList)_mapTableNameToAllMetaTables.get(tableName);
    }

    public ArrayList getRelationships() {
        return _relationships;
    }
}
