/*
 * Maps the public fields of metadata entities, by reflection, between XML DOM trees, database rows
 * and XML text. Loading starts at init: each child tag's local name picks a public field, nested
 * entity classes are found by tag name in the entity's own package, and references to other tags
 * go through the id index kept in XMLContext. Saving first needs column descriptors built by
 * initFieldColumnDescriptors. save then inserts one row per entity, recursing into child entities,
 * and PersistanceContext carries each parent's key column down to its children. serialize writes
 * fields back as "ch:"-prefixed tags, and equalsRC compares entities field by field, using a
 * visited set to stop on cycles.
 */
package com.quaretec.asu.metadata;

import com.quaretec.shr.metadata.Metadata;
import com.quaretec.shr.metadata.objects.ApplicationModule;
import com.quaretec.shr.metadata.objects.Table;
import com.quaretec.shr.util.GUID;
import com.quaretec.util.Pair;
import com.quaretec.shr.util.logging.ILoggerCategory;
import com.quaretec.shr.util.logging.LoggerFactory;
import com.quaretec.shr.util.sql.InsertStatement;
import com.quaretec.shr.util.sql.SQLFactory;
import com.quaretec.shr.util.sql.SelectStatement;
import com.quaretec.shr.util.xml.XMLGUIDMapper;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Every reflective pass here uses getClass().getFields(), so subclass state that should be loaded,
 * saved, serialized or compared must be held in public fields. Classes built from nested tags also
 * need a public no-argument constructor, because they are created with newInstance.
 */
public abstract class Entity {
  /**
   * Set by save on its first call and never reset, so an entity reached along several paths in one
   * save pass is inserted only once, and any later save of the same instance does nothing.
   */
  private boolean isSaved = false;
  /**
   * String form of the identity. It is null until getID or init fills it in, and equalsRC compares
   * it like any other public String field.
   */
  public String guid;

  private static int counter = 0;

  private static ILoggerCategory _logger = null;

  /**
   * Returns the current value, then increments it, so the first call returns 0; the counter is
   * static and shared by every Entity.
   */
  public static int getNewCount() {
    return counter++;
  }

  /**
   * On the first call with no guid, a GUID is created and its insert string is stored; later calls
   * rebuild a GUID from that stored string, so the identity stays fixed for the instance.
   */
  public GUID getID() {
    if (guid == null) {
      GUID ans = new GUID();
      guid = ans.getStringForInsert();
      return ans;
    }

    return new GUID(guid);
  }

  /**
   * Created on first use and then held in a static field, so all entities share one logger.
   */
  protected synchronized ILoggerCategory getLogger() {
    if (_logger == null) {
      _logger = LoggerFactory.getInstance(Entity.class.getName());
    }

    return _logger;
  }

  /**
   * Builds the entity straight from a DOM element by running init with a shared load context.
   */
  protected Entity(org.w3c.dom.Node node, XMLContext context)
    throws DialogMetaException {
    init(node, context);
  }

  private static Class nodeClass = org.w3c.dom.Node.class;
  private static Class ctxClass = Entity.XMLContext.class;

  /**
   * Parameter types matching the (Node, XMLContext) constructor signature above.
   */
  private static Class[] constDefParams = {
    nodeClass,
    ctxClass
  };

  /**
   * Shared by every entity in one XML load. mapIdToNode indexes each tag with an id attribute up
   * front, so a reference can be resolved whatever its position in the document. mapNodeToEntity
   * grows as init processes each node. fieldsToFix holds the Tuples for references whose target
   * has not been built yet.
   */
  public static class XMLContext {
    public HashMap mapIdToNode = new HashMap();
    public HashMap mapNodeToEntity = new HashMap();
    public LinkedList fieldsToFix = new LinkedList();
    private XMLGUIDMapper mapper;
    private ApplicationModule appModule;

    /**
     * Indexes the whole subtree under node before any entity is built.
     */
    public XMLContext(org.w3c.dom.Node node) {
      createIdToNodeMap(node);
      mapper = new XMLGUIDMapper(true);
    }
    
    /**
     * Same as the other constructor, but also looks up the application module with the given id in
     * Metadata.
     */
    public XMLContext(org.w3c.dom.Node node, String app_module_id){
      createIdToNodeMap(node);
      mapper = new XMLGUIDMapper(true);
      appModule = Metadata.getInstance().getApplicationModule(new GUID(app_module_id));
    }
    

    public ApplicationModule getApplicationModule(){
      return appModule;
    }
    public XMLGUIDMapper getGUIDMapper() {
      return mapper;
    }

    /**
     * Walks the tree depth first, parent before children. With duplicate ids the later node wins:
     * for a tag with id "1" that contains another tag with id "1", the map ends up pointing "1" at
     * the inner tag.
     */
    private void createIdToNodeMap(org.w3c.dom.Node node) {
      // check if the node has the id attribute
      if (node.hasAttributes()) {
        NamedNodeMap att = node.getAttributes();
        org.w3c.dom.Node idNode = att.getNamedItem("id");

        if (idNode != null) {
          String nodeId = idNode.getNodeValue();
          mapIdToNode.put(nodeId, node);
        }
      }

      if (node.hasChildNodes()) {
        NodeList children = node.getChildNodes();

        for (int i = 0; i < children.getLength(); i++) {
          org.w3c.dom.Node child = children.item(i);
          createIdToNodeMap(child);
        }
      }
    }
  }

  /**
   * Ids come from each entity's own getID, so asking for the id of an entity without a guid
   * assigns one as a side effect.
   */
  public static class SerializerContext {
    private HashMap mapEntityToId = new HashMap();
    private int idCounter = 0;

    public String getIdForEntity(Entity e) {
      return e.getID().toString();
    }
  }

  /**
   * Fills this entity from node. The guid comes from the id attribute through the GUID mapper, or
   * is freshly generated. Each element child's local name then selects a public field. Tags with
   * no matching field are logged at debug level and skipped. ArrayList fields receive newly built
   * child entities, and every other field type goes to setField.
   */
  protected void init(org.w3c.dom.Node node, XMLContext context)
    throws DialogMetaException {
    NodeList childNodes = node.getChildNodes();
    int len = childNodes.getLength();

    String nodeName = null;
    String fieldName = null;
    String grandChildName = null;
    String fullClassName = null;
    String fClassName = null;

    HashMap mapClassToMethod = new HashMap();

    try {
      XMLGUIDMapper gMapper = context.getGUIDMapper();
      // The cast needs node to be an Element; any failure here, the cast included, becomes a
      // DialogMetaException.
      GUID guidObj = gMapper.getGUID((Element) node, "id");

      if (guidObj == null) {
        guid = new GUID().toString();
      } else {
        guid = guidObj.toString();
      }
    } catch (Exception e) {
      throw new DialogMetaException("EXP_DIALOGS_UNHANDLED_EXCEPTION", "Unhandled exception occured", e);
    }

    // Registered before the children are processed, so a child tag that refers back to this node
    // by id is resolved at once instead of being deferred.
    context.mapNodeToEntity.put(node, this);

    for (int i = 0; i < len; i++) {
      try {
        org.w3c.dom.Node child = childNodes.item(i);

        if (child.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
          nodeName = child.getNodeName();
          // Drops any namespace prefix: "ch:text_item" becomes "text_item".
          fieldName = convertXMLNameToFieldName(nodeName);

          Field field = null;

          try {
            field = getClass().getField(fieldName);
          } catch (NoSuchFieldException nsfe) {
            Object[] param = {getClass().getName(), nodeName};
            LoggerFactory.getInstance(getClass()).debug("INFO_FIELD_NOT_FOUND", "Could not find field {0} in class {1}", 256L, param);

            //If we could not find a field then we simply continue
            continue;
          }

          Class fieldClass = field.getType();

          // Matches by class name, so only fields declared exactly as java.util.ArrayList take
          // this path, not List or other collection types.
          if (fieldClass.getName().equals("java.util.ArrayList")) {
            ArrayList arrayList = new ArrayList();
            // A fresh list replaces the one that initHashMaps created, so list entries never pile
            // up across loads.
            field.set(this, arrayList);

            NodeList grandChildren = child.getChildNodes();

            int len2 = grandChildren.getLength();

            for (int k = 0; k < len2; k++) {
              org.w3c.dom.Node grandChild = grandChildren.item(k);

              if (grandChild.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                grandChildName = convertXMLNameToEntityName(grandChild.getNodeName());

                // For example, a grandchild tag "ch:dialog_field" resolves to the class
                // DialogField in this entity's package.
                fullClassName = getClass().getPackage().getName() + "." +
                  grandChildName;

                Class grandChildClass = Class.forName(fullClassName);
                // The no-argument constructor runs initHashMaps first, and init then overwrites
                // the null guid it set.
                Entity newObj = (Entity) grandChildClass.newInstance();
                newObj.init(grandChild, context);

                arrayList.add(newObj);
              }
            }
          } else {
            setField(field, fieldClass, child, context);
          }
        }
      } catch (NoSuchFieldException nsfe) {
        Object[] params = {getClass().getName(), nodeName};
        throw new DialogMetaException("EXP_NO_SUCH_FIELD_FOR_TAG",
          "The class {0} does not have a field called {1}", 256L, nsfe, params);
      } catch (NoSuchMethodException nsme) {
        Object[] params = {fullClassName};
        throw new DialogMetaException("EXP_CONSTRUCTOR_WITH_NODE_PARAMETER_DOES_NOT_EXIST",
          "The class {0} does not have a constructor with a single parameter of type org.w3c.dom.Node", 256L, nsme, params);
      } catch (SecurityException se) {
        throw new DialogMetaException("EXP_SECURITY_EXCEPTION_GETTING_FIELD",
          "Security Exception", 256L, se);
      } catch (LinkageError le) {
        Object[] params = {fullClassName};
        throw new DialogMetaException("EXP_LINKAGE_ERROR_GETTING_CLASS_FOR_NAME",
          "Linkage error for class {0}", 256L, le, params);
      } catch (ClassNotFoundException cnfe) {
        Object[] params = {fullClassName};
        throw new DialogMetaException("EXP_DIALOGS_CLASS_NOT_FOUND", "Class with the name {0} not found", 256L, cnfe, params);
      } catch (Exception e) {
        throw new DialogMetaException("EXP_GENERAL_EXCEPTION_WHILE_LOADING_FROM_XML",
          "General exception occured while loading from XML", 256L, e);
      }
    }
  }

  /**
   * Adds to a table column the Java field that supplies its value and a persist mode that tells
   * mySave what to do with it. DIRECT writes the field's value, IDENTITY writes the guid key, and
   * FOREIGN_DIRECT writes the key of the referenced entity. FOREIGN and ARRAYLIST save child
   * entities and pass this entity's key down to them. APP_MODULE_ID takes its value from the
   * context, and TRANSIENT is skipped.
   */
  public static class FieldColumnDescriptor extends Table.TableColumnDescriptor {
    public final static int DIRECT = 1;
    public final static int TRANSIENT = 2;
    public final static int FOREIGN = 3;
    public final static int ARRAYLIST = 4;
    public final static int IDENTITY = 5;
    public final static int FOREIGN_DIRECT = 6;
	public final static int APP_MODULE_ID = 7;

    public Field _field;
    public int _persist;

    public FieldColumnDescriptor(String colName, Field field, boolean optional, int persist) {
      super(colName, field.getType(), optional);
      _field = field;
      _persist = persist;
    }
  }

  /**
   * Builds the descriptors in a fixed order: plain fields in getFields order, then non-direct
   * relationships from last to first, then app_module_id. The guid field becomes the key column
   * "<table>_key", so for a class ListItem it becomes "asu_list_item_key".
   */
  protected FieldColumnDescriptor[] initFieldColumnDescriptors(ChainMeta cmeta) {
    Field[] fields = getClass().getFields();
    int len = fields.length;

    ArrayList cols = new ArrayList();
    int persist = 0;

    for (int i = 0; i < len; i++) {
      String fieldName = fields[i].getName();
      persist = FieldColumnDescriptor.DIRECT;

      if (fieldName.equals("guid")) {
        fieldName = getTableNameFromEntity(getClass()) + "_key";
        persist = FieldColumnDescriptor.IDENTITY;
      }

      // ArrayList, NameFinder and LocalizedHashMap fields never become columns in this pass; lists
      // come in only through relationships below.
      if ((fields[i].getType() != ArrayList.class) &&
        (fields[i].getType() != NameFinder.class) &&
        (fields[i].getType() != LocalizedHashMap.class)) {
        // An entity-typed field is kept only when ChainMeta marks its relationship as direct, or
        // when the field type is a DBLEntity. It is then stored as the referenced entity's key in
        // this row.
        if (Entity.class
          .isAssignableFrom(fields[i].getType())) {
          ChainMeta.Relationship rel = cmeta.getRelationship(
            getTableNameFromEntity(fields[i].getType()),
            getTableNameFromEntity(getClass()), fields[i].getName());

          if (((rel == null) || !rel.direct) &&
            !(DBLEntity.class
            .isAssignableFrom(fields[i].getType()))) {
            continue;
          }

          persist = FieldColumnDescriptor.FOREIGN_DIRECT;
        }

        cols.add(new FieldColumnDescriptor(fieldName, fields[i], false, persist));
      }
    }

    ArrayList rels = cmeta.getSortedRelationships(getTableNameFromEntity(getClass()));
    if (rels != null) {
      for (int i = rels.size() - 1; i >= 0; i--) {
        ChainMeta.Relationship rel = (ChainMeta.Relationship) rels.get(i);

        // For a non-direct relationship the member field holds the child or children. fkColumn is
        // not written into this row; mySave hands it to the children as their parent-key column.
        if (!rel.direct) {
          String fieldName = rel.entityMember;
          String colName = rel.fkColumn;

          Field field = null;

          try {
            field = getClass().getField(fieldName);
          } catch (Exception e) {
            Object[] a = {fieldName, getClass().getName()};
            throw new DialogMetaException("EXP_DIALOGS_FIELD_NOT_FOUND", "Field {0} in {1} does not exist", e, a);
          }

          // Only one-to-one is treated as a single child; every other cardinality is treated as a
          // list.
          if (rel.cardinality == ChainMeta.CARDINALITY_ONE_TO_ONE) {
            persist = FieldColumnDescriptor.FOREIGN;
          } else {
            persist = FieldColumnDescriptor.ARRAYLIST;
          }

          cols.add(new FieldColumnDescriptor(colName, field, false, persist));
        }
      }
    }

    // fields[0] only satisfies the constructor, because mySave reads the APP_MODULE_ID value from
    // the context. Entity's own public guid field ensures the array is never empty.
    cols.add(new FieldColumnDescriptor("app_module_id", fields[0], false, FieldColumnDescriptor.APP_MODULE_ID));
    
    FieldColumnDescriptor[] G_COLS = new FieldColumnDescriptor[cols.size()];

    for (int i = 0; i < cols.size(); i++) {
      G_COLS[i] = (FieldColumnDescriptor) cols.get(i);
    }

    return G_COLS;
  }

  /**
   * Reads the descriptors cached in ChainMeta for this class, and fails loudly when nothing has
   * been stored there yet.
   */
  public FieldColumnDescriptor[] getFieldColumns(ChainMeta cmeta) {
    FieldColumnDescriptor[] G_COLS = cmeta.getFieldColumnDescriptors(getClass());
    if (G_COLS == null) {
      Object[] a = {getClass().getName()};
      throw new DialogMetaException("EXP_CALL_TO_GETFIELDCOLUMNS_BEFORE_INIT",
        "The method getFieldColumns() on {0} was called before the fieldColumns were initialized. Make sure initFieldColumnDescriptors is called before you call this method.",
        a);
    }

    return G_COLS;
  }

  /**
   * Orders the entries in place by their public int listorder field, smallest first. Comparing 3
   * with 7 gives -4, so the entry with 3 comes first. Arrays.sort on objects is stable, so entries
   * with equal listorder keep their previous order.
   */
  protected void sortArrayList(ArrayList list) {
    Object[] data = list.toArray();

    Arrays.sort(data, new Comparator() {
      public int compare(Object a, Object b) {
        int ans = 0;

        try {
          ans = a.getClass().getField("listorder").getInt(a) -
            b.getClass().getField("listorder").getInt(b);
        } catch (Exception e) {
          throw new DialogMetaException("EXP_ARRAYLIST_DOES_NOT_HAVE_LISTORDER", "The ArrayList does not have a listorder column", e);
        }

        return ans;
      }
    });

    list.clear();

    for (int i = 0; i < data.length; i++) {
      list.add(data[i]);
    }
  }

  /**
   * Goes down the loaded tree. Each non-empty list field has its relationship looked up using the
   * class of its first entry; it is sorted when that relationship has a listorder and gets its
   * name finder and locale map, and then every entry is processed in turn. A single entity field
   * is descended only for a non-direct relationship or when it is an Action.
   */
  protected void loadAllNameFinders(ChainMeta cmeta) {
    try {
      Field[] fields = getClass().getFields();

      for (int i = 0; i < fields.length; i++) {
        Field field = fields[i];
        Class fieldClass = fields[i].getType();

        if (fieldClass == ArrayList.class) {
          ArrayList children = (ArrayList) field.get(this);
          if ((children != null) && (children.size() > 0)) {
            Entity e = (Entity) children.get(0);

            ChainMeta.Relationship rel = null;

            rel = cmeta.getRelationshipByEntityMember(getTableNameFromEntity(getClass()),
              getTableNameFromEntity(e.getClass()), field.getName());

            if (rel != null) {
              if (rel.hasListorder) {
                sortArrayList((ArrayList) field.get(this));
              }

              loadNameFinder(field, rel.nameFinderCol, cmeta);
              loadLocalizationMap(field, rel.localeCol, cmeta);
            }

            for (int k = 0; k < children.size(); k++) {
              e = (Entity) children.get(k);
              e.loadAllNameFinders(cmeta);
            }
          }
        }

        // This check also runs for list fields, but ArrayList is not an Entity subtype, so each
        // field takes at most one of the two branches.
        if (Entity.class.isAssignableFrom(fieldClass)) {
          Entity e = (Entity) field.get(this);

          if (e != null) {
            ChainMeta.Relationship rel = cmeta.getRelationshipByEntityMember(getTableNameFromEntity(getClass()),
              getTableNameFromEntity(fieldClass), field.getName());

            if (((rel != null) && !rel.direct) || (e instanceof Action)) {
              e.loadAllNameFinders(cmeta);
            }
          }
        }
      }
    } catch (Exception e) {
      throw new DialogMetaException("EXP_ERROR_LOADING_ALL_NAME_FINDERS", "Error loading all name finders", e);
    }
  }

  /**
   * Builds the locale lookup for a list field. It needs a public HashMap field named after the
   * list with "_map" appended, and creates that map if it is null. Each entry is keyed by the
   * Locale parsed from the entry's String field named by localeCol: an entry whose value is
   * "de_CH" is stored under de, CH and an empty variant. When two entries parse to the same
   * locale, the later one replaces the earlier.
   */
  public void loadLocalizationMap(Field arrayListField, String localeCol,
    ChainMeta meta) {
    // A null or blank column name means the relationship is not localized, so nothing is built.
    if ((localeCol == null) || (localeCol.trim().equals(""))) {
      return;
    }

    try {
      String fieldName = arrayListField.getName();
      ArrayList list = (ArrayList) arrayListField.get(this);

      if ((list == null) || (list.size() <= 0)) {
        return;
      }

      HashMap localizeMap = null;

      try {
        localizeMap = (HashMap) getClass().getField(fieldName + "_map").get(this);

        if (localizeMap == null) {
          localizeMap = new HashMap();
          getClass().getField(fieldName + "_map").set(this, localizeMap);
        }
      } catch (Exception e) {
        Object[] a = {fieldName + "_map", getClass().getName()};
        throw new DialogMetaException("EXP_ERROR_SETTING_FIELD", "Error setting field {0} of {1}", e, a);
      }

      Entity e = (Entity) list.get(0);
      Class entityClass = e.getClass();
      // The field is looked up once, on the first entry's class, so every entry must have a field
      // with that name.
      Field localeField = entityClass.getField(localeCol);

      for (int i = 0; i < list.size(); i++) {
        Entity child = (Entity) list.get(i);

        String localeStr = (String) localeField.get(child);

        Locale locale = createLocaleFromString(localeStr);

        localizeMap.put(locale, child);
      }
    } catch (Exception e) {
      Object[] a = {getClass().getName()};
      throw new DialogMetaException("EXP_ERROR_WHILE_LOADING_LOCALIZATION_MAPS",
        "Error while loading localization map for {0}", e, a);
    }
  }

  /**
   * Splits on '_' into language, country and variant, and any missing part becomes "": "en_US"
   * gives en, US and "". StringTokenizer merges runs of separators, so "en__X" yields country X,
   * and parts after the third are ignored. A null input gives a locale with an empty language and
   * country.
   */
  public static Locale createLocaleFromString(String localeStr) {
    if (localeStr == null) {
      return new Locale("", "");
    }

    StringTokenizer st = new StringTokenizer(localeStr, "_");
    String country = null;
    String language = null;
    String variant = null;
    Locale locale = null;

    if (st.hasMoreTokens()) {
      language = st.nextToken();
    } else {
      language = "";
    }

    if (st.hasMoreTokens()) {
      country = st.nextToken();
    } else {
      country = "";
    }

    if (st.hasMoreTokens()) {
      variant = st.nextToken();
    } else {
      variant = "";
    }

    locale = new Locale(language, country, variant);

    return locale;
  }

  /**
   * Builds the name lookup for a list field the same way as the locale map. It needs a public
   * NameFinder field named after the list with "_nf" appended, and puts each entry into it under
   * the String value of that entry's nameCol field.
   */
  public void loadNameFinder(Field arrayListField, String nameCol,
    ChainMeta cmeta) {
    if ((nameCol == null) || (nameCol.trim().equals(""))) {
      return;
    }

    try {
      String fieldName = arrayListField.getName();
      ArrayList list = (ArrayList) arrayListField.get(this);

      if ((list == null) || (list.size() <= 0)) {
        return;
      }

      NameFinder nf = null;

      try {
        nf = (NameFinder) getClass().getField(fieldName + "_nf").get(this);

        if (nf == null) {
          nf = new NameFinder();
          getClass().getField(fieldName + "_nf").set(this, nf);
        }
      } catch (Exception e) {
        Object[] a = {fieldName + "_nf", getClass().getName()};
        throw new DialogMetaException("EXP_ERROR_SETTING_FIELD", "Error setting field {0} of {1}", a);
      }

      Entity entity = (Entity) list.get(0);
      Class entityClass = entity.getClass();
      Field nameField = entityClass.getField(nameCol);

      for (int i = 0; i < list.size(); i++) {
        Entity child = (Entity) list.get(i);

        String name = (String) nameField.get(child);
        nf.put(name, child);
      }
    } catch (Exception e) {
      Object[] a = {getClass().getName()};
      throw new DialogMetaException("EXP_ERROR_WHILE_LOADING_NAMEFINDER", "Error while loading namefinder for {0}", e, a);
    }
  }

  /**
   * Lives for one save pass. Before a child is saved, each parent registers a pair (column name,
   * parent guid) for it, and the child's insert adds these pairs as extra columns. app_module_id
   * is written into every row.
   */
  public static class PersistanceContext {
    private HashMap mapEntityToPair = new HashMap();
    public String app_module_id = null;

    public PersistanceContext(String app_module_id) {
      this.app_module_id =  app_module_id;
    }

    /**
     * A child registered by several parents collects one pair per registration, and mySave writes
     * all of them.
     */
    public void addEntity(Entity parent, Entity child,
      FieldColumnDescriptor fcd) {
      ArrayList children = null;

      if (mapEntityToPair.containsKey(child)) {
        children = (ArrayList) mapEntityToPair.get(child);
      } else {
        children = new ArrayList();
        mapEntityToPair.put(child, children);
      }

      children.add(new Pair(fcd._name, parent.getID().toString()));
    }

    public ArrayList getParents(Entity child) {
      return (ArrayList) mapEntityToPair.get(child);
    }
  }

  /**
   * Builds one INSERT for this entity's table by walking the descriptors in order. Child entities
   * reached through FOREIGN and ARRAYLIST descriptors are saved during that walk, so their rows
   * are inserted before this entity's own row, which runs last. Always returns null.
   */
  protected Timestamp mySave(Connection con, ChainManager mgr,
    PersistanceContext ctx)
    throws DialogMetaException {
    FieldColumnDescriptor[] tcd = null;
    InsertStatement stmt = null;
    Statement realStmt = null;

    try {
      tcd = getFieldColumns(mgr.getChainMeta());

      SQLFactory sqlFact = SQLFactory.getInstance(con.getMetaData());
      realStmt = con.createStatement();
      stmt = sqlFact.newInsert(realStmt);
      stmt = stmt.table(getTableNameFromEntity(getClass()));

      int len = tcd.length;

      for (int i = 0; i < len; i++) {
        String value = null;

        switch (tcd[i]._persist) {
        case FieldColumnDescriptor.DIRECT:

          // Booleans are stored as "1" or "0" here, while getPrimitiveFieldAsString would give
          // "true" or "false".
          if (tcd[i]._field.getType() == String.class) {
            value = (String) tcd[i]._field.get(this);
          } else if (tcd[i]._field.getType() == Boolean.TYPE) {
            boolean bool = tcd[i]._field.getBoolean(this);
            if (bool) {
              value = "1";
            } else {
              value = "0";

            }
          } else {
            // Types the helper does not handle come back null, and the column is then left out. A
            // null Timestamp is written as time 0 in the JVM's default time zone.
            value = getPrimitiveFieldAsString(tcd[i]._field);
          }

          break;

        // Skips the shared null check below; initFieldColumnDescriptors as written never produces
        // this mode.
        case FieldColumnDescriptor.TRANSIENT:
          continue;

        case FieldColumnDescriptor.IDENTITY:
          value = getID().toString();

          break;

        case FieldColumnDescriptor.FOREIGN_DIRECT:

          Entity e = (Entity) tcd[i]._field.get(this);
          if (e != null) {
            value = e.getID().toString();
          }

          break;

        case FieldColumnDescriptor.APP_MODULE_ID:
          value = ctx.app_module_id;

          break;
        case FieldColumnDescriptor.FOREIGN:
          // Reuses the variable e declared in the FOREIGN_DIRECT case, because all cases of a
          // switch share one scope.
          e = (Entity) tcd[i]._field.get(this);

          if (e != null) {
            // Registered before the child is saved, so the child's insert includes this entity's
            // key under the relationship's fk column.
            ctx.addEntity(this, e, tcd[i]);

            ChainMeta cmeta = mgr.getChainMeta();
            String myTableName = getTableNameFromEntity(getClass());
            HashMap children = cmeta.getChildren(myTableName);

            // The child is saved from here only when ChainMeta lists its table among this table's
            // children; otherwise it is only registered.
            if ((children != null) &&
              children.containsKey(getTableNameFromEntity(e.getClass()))) {
              e.save(con, mgr, ctx);
            }
          }

          break;
        case FieldColumnDescriptor.ARRAYLIST:

          ArrayList list = (ArrayList) tcd[i]._field.get(this);

          if (list != null) {
            for (int k = 0; k < list.size(); k++) {
              Entity ent = (Entity) list.get(k);
              ctx.addEntity(this, ent, tcd[i]);
              ent.save(con, mgr, ctx);
            }
          }

          break;
        }

        // A null value leaves the column out of the INSERT altogether rather than writing an
        // explicit NULL.
        if (value != null) {
          stmt = stmt.addColUnicodeValue(tcd[i]._name, value, false, false);
        }
      }

      // These pairs exist only because the parents called addEntity before calling save on this
      // entity.
      ArrayList parents = ctx.getParents(this);
      if (parents != null) {
        for (int i = 0; i < parents.size(); i++) {
          Pair pair = (Pair) parents.get(i);

          String colName = (String) pair.car();
          String fguid = (String) pair.cdr();
          stmt = stmt.addColUnicodeValue(colName, fguid, false, false);
        }
      }

      stmt.executeUpdate(null);
    } catch (SQLException sqle) {
      throw new DialogMetaException("EXP_ERROR_DURING_SAVE_TO_DB", "There was an error while saving to the database", sqle);
    } catch (Exception e) {
      throw new DialogMetaException("EXP_UNEXPECTED_ERROR_DURING_SAVE_TO_DB", "There was an unexpected error while saving to the database", e);
    } finally {
      if (stmt != null) {
        try {
          stmt.close();
        } catch (SQLException sqle) {
          throw new DialogMetaException("EXP_ERROR_DURING_SAVE_TO_DB", "There was an error while saving to the database", sqle);
        }
      }

      SQLFactory.safeClose(realStmt);
    }

    return null;
  }

  /**
   * The isSaved flag is set before mySave runs, so a cycle that leads back to this entity during
   * its own save returns at once.
   */
  protected final Timestamp save(Connection con, ChainManager mgr,
    PersistanceContext ctx) throws DialogMetaException {
    if (!isSaved) {
      isSaved = true;

      return mySave(con, mgr, ctx);
    } else {
      return null;
    }
  }

  /**
   * Does nothing here; subclasses may give it a body.
   */
  public void refresh() throws DialogMetaException {
    ;
  }

  /**
   * Gives every public LocalizedHashMap, ArrayList and NameFinder field a new empty instance, so
   * the reflective passes find containers instead of null. It runs in Entity's constructor, before
   * subclass field initializers, so any initializer for these fields replaces what is set here.
   */
  protected void initHashMaps() {
    Field[] fields = getClass().getFields();

    for (int i = 0; i < fields.length; i++) {
      try {
        if (fields[i].getType() == LocalizedHashMap.class) {
          fields[i].set(this, new LocalizedHashMap());
        } else if (fields[i].getType() == ArrayList.class) {
          fields[i].set(this, new ArrayList());
        } else if (fields[i].getType() == NameFinder.class) {
          fields[i].set(this, new NameFinder());
        }
      } catch (Exception e) {
        throw new DialogMetaException("EXP_INIT_HASH_MAPS_FAILED", "Error while initializing hashmaps", e);
      }
    }
  }

  public Entity() {
    guid = null;

    initHashMaps();
  }

  public Entity(String guid) {
    this.guid = guid;

    initHashMaps();
  }

  /**
   * The id comes from getID, so a missing guid is assigned at this point. For a class DialogField
   * this writes <ch:dialog_field id="..."> using the guid.
   */
  protected void printStartTag(StringBuffer buf, SerializerContext ctx) {
    String id = ctx.getIdForEntity(this);
    String tagName = getXMLNameFromEntity(this);

    buf.append("<ch:");
    buf.append(tagName);
    buf.append(" id=\"");
    buf.append(id);
    buf.append("\">");
  }

  protected void printEndTag(StringBuffer buf) {
    String tagName = getXMLNameFromEntity(this);

    buf.append("</ch:");
    buf.append(tagName);
    buf.append(">");
  }

  /**
   * The output follows getFields order, and each field is handled by serializeField.
   */
  public void serialize(StringBuffer buf, SerializerContext ctx)
    throws DialogMetaException {
    //First print the start tag
    printStartTag(buf, ctx);

    //Go through all fields; serializeField skips name finders,
    //localized maps, alternate keys and column descriptor arrays

    Field[] fields = getClass().getFields();

    for (int i = 0; i < fields.length; i++) {
      serializeField(buf, fields[i], ctx);
    }

    //Print the end tag
    printEndTag(buf);
  }

  /**
   * A null list or entity field is left out, and any other null field becomes an empty tag such as
   * <ch:name/>. Primitives and Timestamps are written through getPrimitiveFieldAsString, and
   * Strings are passed through XMLUtil.normalize. Entity fields and list entries are written as
   * full nested elements inside the field's tag.
   */
  protected void serializeField(StringBuffer buf, Field field,
    SerializerContext ctx) throws DialogMetaException {
    Class fClass = field.getType();

    if ((fClass == VersionedAltKey.class) ||
      (fClass == NameFinder.class) ||
      (fClass == Entity.FieldColumnDescriptor[].class) ||
      (fClass == LocalizedHashMap.class)) {
      return;
    }

    try {
      if (field.get(this) == null) {
        if ((fClass == ArrayList.class) ||
          Entity.class.isAssignableFrom(fClass)) {
          return;
        } else {
          buf.append("<ch:");
          buf.append(convertFieldNameToXMLName(field.getName()));
          buf.append("/>");

          return;
        }
      }
    } catch (Exception e) {
      throw new DialogMetaException("EXP_ERROR_GETTING_VALUE_OF_FIELD", "Error getting value of field", e);
    }

    String tagName = convertFieldNameToXMLName(field.getName());
    // printStartTag has already called getID, so guid is never null at this point; it reaches this
    // check and is skipped because it is already written as the id attribute.
    if (tagName.equals("guid")) {
      return;
    }

    buf.append("<ch:");
    buf.append(tagName);
    buf.append(">");

    try {
      String value = getPrimitiveFieldAsString(field);

      if (value != null) {
        buf.append(value);
      } else if (fClass == String.class) {
        buf.append(com.quaretec.asu.util.XMLUtil.normalize((String) field.get(
            this)));
      } else if (Entity.class.isAssignableFrom(fClass)) {
        Entity entity = (Entity) field.get(this);
        if (entity != null) {
          entity.serialize(buf, ctx);
        }
      } else if (fClass == ArrayList.class) {
        ArrayList entities = (ArrayList) field.get(this);

        if (entities != null) {
          for (int i = 0; i < entities.size(); i++) {
            Entity entity = (Entity) entities.get(i);

            entity.serialize(buf, ctx);
          }
        }
      } else {
        Object[] params = {fClass.getName(), getClass().getName()};
        throw new DialogMetaException("EXP_UNSUPPORTED_TYPE_FOR_XML_SERIALIZATION",
          "An error occured when trying to serialize a field of unsupported type {0} in class {1}", params);
      }
    } catch (Exception e) {
      throw new DialogMetaException("EXP_XML_SERIALIZATION", "An error occured when trying to serialize a field", e);
    }

    buf.append("</ch:");
    buf.append(tagName);
    buf.append('>');
  }

  /**
   * Writes only the referenced entity's id inside a tag named by the raw field name. setField
   * reads an entity field back this way, resolving the text through mapIdToNode. A failed field
   * access is only logged, and the field then counts as null and is skipped.
   */
  protected void serializeFieldAsRef(StringBuffer buf, Field field,
    SerializerContext ctx) {
    Object obj = null;

    try {
      obj = field.get(this);
    } catch (IllegalAccessException iae) {
      getLogger().error("EXP_ILLEGAL_ACCESS", "IllegalAccessException found in serializeFieldAsRef()", 256L);
    }

    if (obj == null) {
      return;
    }

    String id = ctx.getIdForEntity((Entity) obj);

    String fname = field.getName();
    buf.append("<ch:");
    buf.append(fname);
    buf.append(">");
    buf.append(id);
    buf.append("</ch:");
    buf.append(fname);
    buf.append(">");
  }

  private void printEqualsInfo(Field field) {
    Object[] a = {field.getName(), getClass().getName()};
  }

  /**
   * The seen set holds the entities already being compared; meeting one again returns true, which
   * ends cycles such as a parent reached again through its child. Primitives are compared by
   * value, so a float or double NaN never equals itself. guid, as a public String field, must
   * match like any other field, with two nulls counting as equal.
   */
  protected boolean equalsRC(Object obj, HashSet seen) {
    if (obj == null) {
      return false;
    } else if (seen.contains(this)) {
      return true;
    }

    seen.add(this);

    if (getClass() != obj.getClass()) {
      return false;
    }

    try {
      Field[] fields = getClass().getFields();

      for (int i = 0; i < fields.length; i++) {
        Field field = fields[i];
        Class type = field.getType();

        if (type == Integer.TYPE) {
          if (field.getInt(this) != field.getInt(obj)) {
            printEqualsInfo(field);

            return false;
          }
        } else if (type == Long.TYPE) {
          if (field.getLong(this) != field.getLong(obj)) {
            printEqualsInfo(field);

            return false;
          }
        } else if (type == Float.TYPE) {
          if (field.getFloat(this) != field.getFloat(obj)) {
            printEqualsInfo(field);

            return false;
          }
        } else if (type == Double.TYPE) {
          if (field.getDouble(this) != field.getDouble(obj)) {
            printEqualsInfo(field);

            return false;
          }
        } else if (type == Boolean.TYPE) {
          if (field.getBoolean(this) != field.getBoolean(obj)) {
            printEqualsInfo(field);

            return false;
          }
        } else if (type == Character.TYPE) {
          if (field.getChar(this) != field.getChar(obj)) {
            printEqualsInfo(field);

            return false;
          }
        } else if (type == Byte.TYPE) {
          if (field.getByte(this) != field.getByte(obj)) {
            printEqualsInfo(field);

            return false;
          }
        } else {
          Object valA = field.get(this);
          Object valB = field.get(obj);

          if ((valA != null) || (valB != null)) {
            if ((valA == null) || (valB == null)) {
              printEqualsInfo(field);

              return false;
            }

            // Alternate keys are compared only by name and deployment domain.
            if (type == VersionedAltKey.class) {
              if (!(((VersionedAltKey) valA).getName().equals(
                ((VersionedAltKey) valB).getName())) ||
                !(((VersionedAltKey) valA).getDeploymentDomain().equals(
                ((VersionedAltKey) valB).getDeploymentDomain()))) {
                printEqualsInfo(field);

                return false;
              }
            } else if (type == ArrayList.class) {
              ArrayList listA = (ArrayList) valA;
              ArrayList listB = (ArrayList) valB;

              if (listA.size() != listB.size()) {
                printEqualsInfo(field);

                return false;
              }

              for (int k = 0; k < listA.size(); k++) {
                Entity ent = (Entity) listA.get(k);

                if ((ent != null) && !(seen.contains(ent))) {
                  boolean found = false;

                  for (int j = 0; (j < listB.size()); j++) {
                    Entity entB = (Entity) listB.get(j);

                    if ((entB != null) && (entB.guid != null) &&
                      (entB.guid.equals(ent.guid))) {
                      found = true;

                      if (!(ent.equalsRC(entB, seen))) {
                        printEqualsInfo(field);

                        return false;
                      }

                      break;
                    }
                  }

                  // an entry without a guid cannot be paired and is passed over
                  if (!found) {
                    printEqualsInfo(field);

                    // An entry with no partner fails the comparison only when it has a guid; an
                    // entry without one cannot be paired and is ignored.
                    if (ent.guid != null) {
                      return false;
                    }
                  }
                }
              }
            } else if ((type != LocalizedHashMap.class) &&
              (type != NameFinder.class) &&
              !(Entity.class.isAssignableFrom(type))) {
              if (!valA.equals(valB)) {
                printEqualsInfo(field);

                return false;
              }
            }
          }
        }
      }
    } catch (Exception e) {
      throw new DialogMetaException("EXP_ERROR_IN_EQUALS", "An unexpected error has occured", e);
    }

    return true;
  }

  /**
   * Each top-level comparison starts with a new visited set.
   */
  public boolean equals(Object obj) {
    return equalsRC(obj, new HashSet());
  }

  /**
   * Puts "asu_" before the class name converted to snake case: DialogField gives asu_dialog_field.
   * Every capital letter gets its own underscore, so XMLText gives asu_x_m_l_text.
   */
  public static String getTableNameFromEntity(Class entity) {
    String old = getUnQualifiedClassName(entity);

    int len = old.length();

    StringBuffer sb = new StringBuffer();
    sb.append("asu_");
    sb.append(Character.toLowerCase(old.charAt(0)));

    for (int i = 1; i < len; i++) {
      if (Character.isUpperCase(old.charAt(i))) {
        sb.append("_");
        sb.append(Character.toLowerCase(old.charAt(i)));
      } else {
        sb.append(old.charAt(i));
      }
    }

    return sb.toString();
  }

  /**
   * Removes the namespace prefix, splits on '_', and capitalizes each part while lowercasing the
   * rest: "ch:dialog_field" gives DialogField. Because every capital letter was split apart,
   * "x_m_l_text" comes back as XMLText.
   */
  protected String convertXMLNameToEntityName(String xmlName) {
    StringBuffer entityName = new StringBuffer();
    xmlName = convertXMLNameToFieldName(xmlName);

    StringTokenizer st = new StringTokenizer(xmlName, "_");

    while (st.hasMoreTokens()) {
      String tok = st.nextToken();

      entityName.append(Character.toUpperCase(tok.charAt(0)));
      entityName.append(tok.substring(1).toLowerCase());
    }

    return entityName.toString();
  }

  //Only for XML parsing
  protected String convertXMLNameToFieldName(String xmlName) {
    StringTokenizer st = new StringTokenizer(xmlName, ":");
    String ans = null;

    while (st.hasMoreTokens()) {
      ans = st.nextToken();
    }

    return ans;
  }

  /**
   * Uses the same snake-case rule as the table name, without the prefix, applied to the class of
   * the argument.
   */
  protected String getXMLNameFromEntity(Entity entity) {
    String entityName = getUnQualifiedClassName(entity.getClass());
    StringBuffer xmlName = new StringBuffer();

    xmlName.append(Character.toLowerCase(entityName.charAt(0)));

    int len = entityName.length();

    for (int i = 1; i < len; i++) {
      char c = entityName.charAt(i);

      if (Character.isUpperCase(c)) {
        xmlName.append('_');
        xmlName.append(Character.toLowerCase(c));
      } else {
        xmlName.append(c);
      }
    }

    return xmlName.toString();
  }

  //May be overridden in subclass
  protected String convertFieldNameToXMLName(String fieldName) {
    return fieldName;
  }

  /**
   * Keeps the part after the last '.', so a nested class keeps its Outer$Inner form.
   */
  protected static String getUnQualifiedClassName(Class c) {
    String fullName = c.getName();
    StringTokenizer st = new StringTokenizer(fullName, ".");
    String last = null;

    while (st.hasMoreTokens()) {
      last = st.nextToken();
    }

    return last;
  }

  /**
   * Returns null for every type it does not list, including String, entities, lists and byte, char
   * or short, and callers treat that null as a sign to handle the field another way. Reflection
   * errors are logged, and null is returned.
   */
  protected String getPrimitiveFieldAsString(Field field) {
    try {
      Class fClass = field.getType();
      if (fClass == Integer.TYPE) {
        return Integer.toString(field.getInt(this));
      } else if (fClass == Boolean.TYPE) {
        return new Boolean(field.getBoolean(this)).toString();
      } else if (fClass == Long.TYPE) {
        return Long.toString(field.getLong(this));
      } else if (fClass == Float.TYPE) {
        return Float.toString(field.getFloat(this));
      } else if (fClass == Double.TYPE) {
        return Double.toString(field.getDouble(this));
      } else if (fClass == Timestamp.class) {
        Timestamp timestamp = (Timestamp) field.get(this);

        if (timestamp == null) {
          return (new Timestamp(0)).toString();
        } else {
          return timestamp.toString();
        }
      }
    } catch (Exception e) {
      getLogger().error("EXP_ERROR_CONVERTING_VALUE_TO_STRING", "There was an error converting a field into a string", e);
    }

    return null;
  }

  /**
   * A deferred reference: parent.field is to be set to the entity built from node once that node
   * has been processed, found through mapNodeToEntity.
   */
  public static class Tuple {
    public Entity parent;
    public Field field;
    public org.w3c.dom.Node node;

    public Tuple(Entity parent, Field field, org.w3c.dom.Node node) {
      this.parent = parent;
      this.field = field;
      this.node = node;
    }
  }

  /**
   * Only the element's first child node is read, and an empty element leaves the field at its
   * current value. Numbers go through the standard parse methods, so bad text throws, and init
   * turns that into a load error. A Timestamp must use the yyyy-mm-dd hh:mm:ss[.fffffffff] form.
   */
  private void setField(Field field, Class fieldClass,
    org.w3c.dom.Node child, XMLContext context) throws Exception {
    org.w3c.dom.Node fChild = child.getFirstChild();

    if (fChild == null) {
      return;
    }

    String value = fChild.getNodeValue();

    if (value != null) {
      if (fieldClass == Integer.TYPE) {
        field.setInt(this, Integer.parseInt(value));
      } else if (fieldClass == Long.TYPE) {
        field.setLong(this, Long.parseLong(value));
      } else if (fieldClass == Boolean.TYPE) {
        field.setBoolean(this, Boolean.valueOf(value).booleanValue());
      } else if (fieldClass == Float.TYPE) {
        field.setFloat(this, Float.parseFloat(value));
      } else if (fieldClass == Double.TYPE) {
        field.setDouble(this, Double.parseDouble(value));
      } else if (fieldClass == String.class) {
        //Check if the string is a CDATA section
        if (fChild.getNodeType() == org.w3c.dom.Node.CDATA_SECTION_NODE) {
          field.set(this, value);
        } else if (value.startsWith("<![CDATA[")) {
          field.set(this, value.substring("<![CDATA[".length(),
              value.length() - "]]>".length()));
        } else {
          field.set(this, value);
        }
      }
      else if (fieldClass == Timestamp.class) {
        field.set(this, Timestamp.valueOf(value));
      } else if (Entity.class.isAssignableFrom(fieldClass)) {
        // The text is the target's id. A nested entity element must be the very first child,
        // because leading whitespace text would be read as an id here.
        if (fChild.getNodeType() == org.w3c.dom.Node.TEXT_NODE) {
          String id = fChild.getNodeValue();
          org.w3c.dom.Node node = (org.w3c.dom.Node) context.mapIdToNode.get(id);

          if (node == null) {
            Object[] param = {id};
            throw new DialogMetaException("EXP_ID_DOES_NOT_MAP_TO_A_NODE", "The id {0} of an element does not map to any XML tag", param);
          }

          //Else check if we have already processed the node
          Entity e = (Entity) context.mapNodeToEntity.get(node);

          if (e != null) {
            //We have already seen the node so we set the field now
            field.set(this, e);
          } else {
            //We have not seen the node so create a tuple so we can fix this later
            Tuple tup = new Tuple(this, field, node);
            context.fieldsToFix.add(tup);
          }
        }
      } else {
        Object[] params = {field.getType().getName()};
        throw new DialogMetaException("EXP_UNSUPPORTED_TYPE_FOR_ENTITY",
          "The type {0} is not supported for fields", params);
      }
    } else if (fChild.getNodeType() != org.w3c.dom.Node.TEXT_NODE) {
      Entity newObj = (Entity) fieldClass.newInstance();
      newObj.init(fChild, context);

      field.set(this, newObj);
    }
  }

  /**
   * Stores a localized text for this entity in user_defined_text. The object row is found by its
   * parent's key, or inserted if there is none. The locale id and object type id are then looked
   * up, with this entity's table name as the object type name, and the text row is inserted under
   * a new GUID. A missing parent, locale or object type ends with a DialogMetaException.
   */
  protected void saveLocalized(Connection con, ChainManager mgr,
    PersistanceContext ctx, String content, String locale, Field[] fieldsToSave) {
    Statement realStmt = null;
    Statement realStmt2 = null;
    PreparedStatement realStmt3 = null;
    PreparedStatement realStmt4 = null;
    PreparedStatement realStmt5 = null;
    InsertStatement stmt = null;
    InsertStatement stmt2 = null;
    ResultSet rs = null;
    ResultSet rs2 = null;
    ResultSet rs3 = null;

    try {
      SQLFactory sqlFact = SQLFactory.getInstance(con.getMetaData());
      String tableName = getTableNameFromEntity(getClass());

      //First check if a row for the parent already exists

      ArrayList parents = ctx.getParents(this);
      String fguid = null;
      String colName = null;
      String object_id = null;

      if (parents == null) {
        throw new DialogMetaException("EXP_DIALOGS_LOCALIZED_TEXT_ENTITY_HAS_NO_PARENT", "Localized text entity has no parent");
      } else {
        // addEntity adds a pair as soon as it creates a list, so the list is never empty here;
        // when there are several parents, the last pair wins.
        for (int i = 0; i < parents.size(); i++) {
          Pair pair = (Pair) parents.get(i);

          colName = (String) pair.car();
          fguid = (String) pair.cdr();
        }
      }

      realStmt5 = con.prepareStatement("SELECT " + tableName + "_key FROM " +
          tableName + " WHERE " + colName + " = ?");
      realStmt5.setString(1, fguid);
      rs3 = realStmt5.executeQuery();

      // An existing row is reused as object_id, so the text is attached to it without inserting
      // another object row.
      if (rs3.next()) {
        //There is a row that already exists
        //get the object id and save the long text
        object_id = rs3.getString(1);
      } else {
        //We have to insert a new row into the table
        object_id = getID().toString();

        realStmt = con.createStatement();
        stmt = sqlFact.newInsert(realStmt);
        stmt = stmt.table(getTableNameFromEntity(getClass()));

        if (parents != null) {
          stmt = stmt.addColUnicodeValue(colName, fguid, false, false);
        }

        if (fieldsToSave != null) {
          for (int i = 0; i < fieldsToSave.length; i++) {
            //Special processing for Arraylist
            if (fieldsToSave[i].getType() == ArrayList.class) {
              ArrayList list = (ArrayList) fieldsToSave[i].get(this);

              if (list != null) {
                for (int k = 0; k < list.size(); k++) {
                  Entity ent = (Entity) list.get(k);
                  // List children are given this entity's own key column, "<table>_key", as their
                  // parent column, and they are saved before this row's insert runs.
                  FieldColumnDescriptor tcd2 = new FieldColumnDescriptor(getTableNameFromEntity(
                      getClass()) + "_key", fieldsToSave[i], true, FieldColumnDescriptor.ARRAYLIST);
                  ctx.addEntity(this, ent, tcd2);
                  ent.save(con, mgr, ctx);
                }
              }
            } else {
              //If it is a string field ...
              if (fieldsToSave[i].getType() == String.class) {
                // The column name is the Java field name as it stands.
                stmt = stmt.addColUnicodeValue(fieldsToSave[i].getName(),
                    (String) fieldsToSave[i].get(this), false, false);
              } else {
                //Use the generic fallback
                stmt = stmt.addColUnicodeValue(fieldsToSave[i].getName(),
                    getPrimitiveFieldAsString(fieldsToSave[i]), false, false);
              }
            }
          }
        }

        stmt = stmt.addColUnicodeValue(getTableNameFromEntity(getClass()) +
            "_key", getID().toString(), false, false);
        stmt = stmt.addColUnicodeValue("app_module_id",
                ctx.app_module_id, false, false);

        stmt.executeUpdate(null);
      }

      //Now get the id of the locale
      realStmt3 = con.prepareStatement("SELECT locale_id FROM locale WHERE locale_name = ?");
      realStmt3.setString(1, locale);
      rs = realStmt3.executeQuery();

      String locale_id = null;

      if (rs.next()) {
        locale_id = rs.getString(1);
      } else {
        Object[] param = {locale};
        throw new DialogMetaException("EXP_DIALOGS_CANNOT_FIND_LOCALE_ID", "Cannot find locale id for locale {0}", param);
      }

      //Find the object type id
      realStmt4 = con.prepareStatement("SELECT object_type_id FROM object_type WHERE object_type_name = ?");
      realStmt4.setString(1, getTableNameFromEntity(getClass()));
      rs2 = realStmt4.executeQuery();

      if (rs2.next()) {
      } else {
        Object[] param = {getTableNameFromEntity(getClass())};
        throw new DialogMetaException("EXP_DIALOGS_CANNOT_FIND_OBJECT_TYPE", "Cannot find object_type_id for object {0}", param);
      }

      // Read only after the check above has confirmed that the lookup returned a row.
      String object_type_id = rs2.getString(1);

      //Now we got all the values we need !! So finally insert into table
      realStmt2 = con.createStatement();
      stmt2 = sqlFact.newInsert(realStmt2);

      // The text row gets its own new key, and its text_name is built from this entity's guid.
      String pkGUID = new GUID().toString();
      stmt2 = stmt2.table("user_defined_text")
        .addColUnicodeValue("user_defined_text_id", pkGUID, false, false);
      stmt2 = stmt2.addColUnicodeValue("object_id", object_id, false, false);
      stmt2 = stmt2.addColUnicodeValue("object_type_id", object_type_id, false, false);
      stmt2 = stmt2.addColUnicodeValue("locale_id", locale_id, false, false);
      stmt2 = stmt2.addColUnicodeValue("long_text", content, true, false);
      stmt2 = stmt2.addColUnicodeValue("app_module_id", ctx.app_module_id, false, false);
      stmt2 = stmt2.addColUnicodeValue("text_name",
          "TEXT_DIALOG_" + getID().toString(), false, false);
      stmt2.getSQLFactory();
      stmt2.executeUpdate(SQLFactory.getInstance().newSearch(
          "user_defined_text_id='" + pkGUID + "'"));
      Object[] param = {stmt2.toSQLString()};
      LoggerFactory.getInstance(getClass()).debug("INFO_DIALOGS_INSERT_ROW", "Insert Statement {0}", 256L, param);
    } catch (Exception e) {
      throw new DialogMetaException("EXP_DIALOGS_UNEXPECTED_EXCEPTION", "There was an unexpected exception", e);
    } finally {
      SQLFactory.safeClose(rs3);
      SQLFactory.safeClose(realStmt5);
      SQLFactory.safeClose(stmt);
      SQLFactory.safeClose(realStmt);
      SQLFactory.safeClose(stmt2);
      SQLFactory.safeClose(realStmt2);
      SQLFactory.safeClose(rs);
      SQLFactory.safeClose(realStmt3);
      SQLFactory.safeClose(rs2);
      SQLFactory.safeClose(realStmt4);
    }
  }

  /**
   * For DialogField this gives "SELECT * from asu_dialog_field".
   */
  public static String getSelectStringForLoad(Class myClass) {
    return "SELECT * from " + getTableNameFromEntity(myClass);
  }

  /**
   * Returns null both for SQL NULL and for a column that is not a Clob, so a plain text column
   * does not come back as its string. The content is read in 64-character chunks, the reader is
   * closed by try-with-resources, and any failure becomes an EpiException carrying the original
   * message.
   */
  public static String readClob(ResultSet rs, int index)
    throws com.quaretec.shr.util.exceptions.EpiException {
    try {
      Object value = rs.getObject(index);

      if (value == null) {
        return null;
      }

      if (!(value instanceof java.sql.Clob)) {
        return null;
      }
      try (java.io.Reader rdr = rs.getClob(index).getCharacterStream()) {
        StringBuffer sb = new StringBuffer();
        char[] inData = new char[64];
        int bytesRead = 0;

        while ((bytesRead = rdr.read(inData)) != -1)
          sb.append(inData, 0, bytesRead);

        return sb.toString();
      }
    } catch (Exception ex) {
      throw new com.quaretec.shr.util.exceptions.EpiException(
        "EXP_LoadMetadataIOException",
        "The following exception occurred: {0}", ex,
        new Object[]{ex.getMessage()});
    }
  }

  /**
   * Same as the ResultSet version, but for a value that has already been fetched.
   */
  public static String readClob(Object value)
    throws com.quaretec.shr.util.exceptions.EpiException {
    try {
      if (value == null) {
        return null;
      }

      if (!(value instanceof java.sql.Clob)) {
        return null;
      }

      try (java.io.Reader rdr = ((java.sql.Clob) value).getCharacterStream()) {
        StringBuffer sb = new StringBuffer();
        char[] inData = new char[64];
        int bytesRead = 0;

        while ((bytesRead = rdr.read(inData)) != -1)
          sb.append(inData, 0, bytesRead);

        return sb.toString();
      }
    } catch (Exception ex) {
      throw new com.quaretec.shr.util.exceptions.EpiException(
        "EXP_LoadMetadataIOException",
        "The following exception occurred: {0}", ex,
        new Object[]{ex.getMessage()});
    }
  }
}
