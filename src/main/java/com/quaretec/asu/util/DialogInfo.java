/*
 * Value pair of dialog name and deployment domain, equal when both fields match; hashCode agrees
 * with equals, so list contains() removes duplicates.
 */
package com.quaretec.asu.util;

public class DialogInfo
{
  public String dialogName;
  public String deplDomain;
  public boolean equals(Object obj)
  {
    if (!(obj instanceof DialogInfo))
      return false;
    DialogInfo di=(DialogInfo)obj;
    if (di.deplDomain.equals(deplDomain) && 
        di.dialogName.equals(dialogName))
      return true;
    return false;
  }
  public int hashCode()
  {
    return java.util.Objects.hash(dialogName, deplDomain);
  }
}
