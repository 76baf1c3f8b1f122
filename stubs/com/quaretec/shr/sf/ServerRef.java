// Stand-in for the maker's platform class com.quaretec.shr.sf.ServerRef: reference to the server offering a service.
package com.quaretec.shr.sf;

public class ServerRef {
}
