/*
 * Adds nothing to QueryParam and is kept as a separate type for action queries.
 */
package com.quaretec.asu.metadata;

public class ActionQueryParam extends QueryParam {
}
