package arc.mf.test;

import com.google.gwt.junit.tools.GWTTestSuite;

import junit.framework.Test;

import arc.mf.client.BrowserGwtTest;
import arc.mf.client.LocalAgentGwtTest;
import arc.mf.client.ServiceRequestGwtTest;

/**
 * All GWT tests of the module arc.mf.ClientTest, so that it is compiled once for them all. A new
 * *GwtTest class is added here.
 */
public class ClientGwtSuite {

    public static Test suite() {
        // GWTTestSuite groups the added classes by module, so all three run after a single compile
        // of arc.mf.ClientTest.
        GWTTestSuite suite = new GWTTestSuite("GWT tests of the client library");
        suite.addTestSuite(ServiceRequestGwtTest.class);
        suite.addTestSuite(LocalAgentGwtTest.class);
        suite.addTestSuite(BrowserGwtTest.class);
        return suite;
    }
}
