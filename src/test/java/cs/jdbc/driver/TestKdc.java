package cs.jdbc.driver;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.Properties;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.apache.kerby.util.NetworkUtil;

/**
 * Test-scope stand-in for a site's KDC: Apache Kerby's in-process KDC on a free localhost port,
 * for the tests and, from main, for the example.
 */
public class TestKdc {
	static final String REALM = "EXAMPLE.COM";
	static final String CLIENT = "client@" + REALM;
	static final String SERVICE = "jdbc/localhost@" + REALM;

	static File start(File dir) throws Exception {
		SimpleKdcServer kdc = new SimpleKdcServer();
		kdc.setWorkDir(dir);
		kdc.setKdcHost("localhost");
		kdc.setKdcRealm(REALM);
		kdc.setAllowUdp(false);
		kdc.setKdcTcpPort(NetworkUtil.getServerPort());
		kdc.init();
		// Kerby points the JVM at its krb5.conf; undone so that only the krb5.conf setting does.
		System.clearProperty("java.security.krb5.conf");
		kdc.start();
		kdc.createAndExportPrincipals(new File(dir, "keytab"), CLIENT, SERVICE);
		kdc.createPrincipal("user@" + REALM, "secret");
		return dir;
	}

	/** Options for a keytab login of the principal. */
	static Properties keytab(File dir, String principal) {
		Properties p = new Properties();
		p.setProperty("krb5.conf", dir + "/krb5.conf");
		p.setProperty("useKeyTab", "true");
		p.setProperty("keyTab", dir + "/keytab");
		p.setProperty("principal", principal);
		p.setProperty("doNotPrompt", "true");
		return p;
	}

	/** Keeps a KDC running in args[0], with the example's kerberos.properties. */
	public static void main(String[] args) throws Exception {
		File dir = new File(args[0]).getAbsoluteFile();
		dir.mkdirs();
		Properties p = keytab(start(dir), CLIENT);
		p.setProperty("spn", SERVICE);
		try (Writer w = new FileWriter(new File(dir, "kerberos.properties"))) {
			p.store(w, null);
		}
		System.out.println("KDC for " + REALM + " running");
		Thread.currentThread().join();
	}
}
