/*
 * Value key made of a name, a deployment domain and a timestamp, any of which may be null. equals
 * and hashCode are built from the same three parts, so the key can serve in hash-based
 * collections.
 */
package com.quaretec.asu.metadata;

import java.sql.Timestamp;
import java.util.Objects;

public class VersionedAltKey {
  
  protected String _name;
  protected String _deploymentDomain;
  protected Timestamp _timestamp;

  public VersionedAltKey(String name, String deploymentDomain, Timestamp timestamp) {
    _name = name;
    _deploymentDomain = deploymentDomain;
    _timestamp = timestamp;
  }

  public String getName() {
    return _name;
  }

  public String getDeploymentDomain() {
    return _deploymentDomain;
  }

  public Timestamp getTimestamp() {
    return _timestamp;
  }
  
  public int hashCode() {
    // Null parts are skipped, so a key with only the name "a" hashes to 31 * 1 + 97 = 128.
    int hashCode = 1;
    if (_name != null)
      hashCode = 31 * hashCode + _name.hashCode();
    if (_deploymentDomain != null)
      hashCode = 31 * hashCode + _deploymentDomain.hashCode();
    if (_timestamp != null)
      hashCode = 31 * hashCode + _timestamp.hashCode();
    return hashCode;
  }

  public boolean equals(Object o) {
    if (!(o instanceof VersionedAltKey))
      return false;
    VersionedAltKey vakOther = (VersionedAltKey) o; 
    // Objects.equals treats two nulls as equal, which matches hashCode skipping null parts.
    return Objects.equals(_name, vakOther._name) && 
    	   Objects.equals(_deploymentDomain, vakOther._deploymentDomain) &&
    	   Objects.equals(_timestamp, vakOther._timestamp);
  }
}
