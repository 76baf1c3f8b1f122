// Stand-in for the maker's platform class com.quaretec.shr.util.testing.ServerSideEpnyTestCase: base of server-side JUnit tests.
package com.quaretec.shr.util.testing;

public class ServerSideEpnyTestCase extends EpnyTestCase {
    public ServerSideEpnyTestCase(String name) { super(name); }
}
