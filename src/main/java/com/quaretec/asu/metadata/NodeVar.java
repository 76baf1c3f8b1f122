/*
 * Entity carrying one public string field, asu_node_var_name, and nothing else.
 */
package com.quaretec.asu.metadata;

public class NodeVar extends Entity {
   public String          asu_node_var_name;
   
}
