// Stand-in for the maker's platform class com.quaretec.shr.util.testing.EpnyTestCase: base of the platform's JUnit tests.
package com.quaretec.shr.util.testing;

import junit.framework.TestCase;

public class EpnyTestCase extends TestCase {
    public EpnyTestCase(String name) { super(name); }
}
