/*
 * Starts an in-process KDC once and logs a client and a service in through KerberosHelper. The
 * tests check what logins, logouts and failed logins leave in a Subject. The context test makes a
 * token under the client's subject and accepts it under the service's.
 */
package cs.jdbc.driver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.security.PrivilegedExceptionAction;
import java.util.*;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** Logs in, out and to a service through KerberosHelper against the TestKdc. */
class KerberosHelperTest {
	static File dir;
	static Subject client, service;
	static Oid krb5;

	@BeforeAll
	static void start(@TempDir File tmp) throws Exception {
		dir = TestKdc.start(tmp);
		krb5 = new Oid("1.2.840.113554.1.2.2");
		client = login(TestKdc.keytab(dir, TestKdc.CLIENT)).getSubject();
		Properties p = TestKdc.keytab(dir, TestKdc.SERVICE);
		// The service logs in as acceptor and keeps its key in the subject, which acceptSecContext
		// needs to read the client's ticket.
		p.setProperty("isInitiator", "false");
		p.setProperty("storeKey", "true");
		service = login(p).getSubject();
	}

	static KerberosHelper login(Properties p) throws Exception {
		KerberosHelper helper = new KerberosHelper(null, new HashMap<>(), p);
		helper.login();
		return helper;
	}

	static void login(Subject subject, String name, String password) throws Exception {
		Properties p = new Properties();
		p.setProperty("krb5.conf", dir + "/krb5.conf");
		// useFirstPass makes the login module take name and password from the shared-state map
		// below rather than prompting.
		p.setProperty("useFirstPass", "true");
		new KerberosHelper(subject, Map.of("javax.security.auth.login.name", name,
				"javax.security.auth.login.password", password.toCharArray()), p).login();
	}

	/**
	 * True when login left no principal and no private credential, the state that logout and
	 * failed logins must leave.
	 */
	static boolean empty(Subject subject) {
		return subject.getPrincipals().isEmpty() && subject.getPrivateCredentials().isEmpty();
	}

	static <T> T as(Subject subject, PrivilegedExceptionAction<T> action) throws Exception {
		return Subject.doAs(subject, action);
	}

	@Test
	void keytabLoginFillsNewSubjectAndLogoutEmptiesIt() throws Exception {
		KerberosHelper helper = login(TestKdc.keytab(dir, TestKdc.CLIENT));
		Subject subject = helper.getSubject();
		assertEquals(TestKdc.CLIENT, subject.getPrincipals().iterator().next().getName());
		KerberosTicket tgt = subject.getPrivateCredentials(KerberosTicket.class).iterator().next();
		assertEquals("krbtgt/EXAMPLE.COM@EXAMPLE.COM", tgt.getServer().getName());
		helper.logout();
		assertTrue(empty(subject));
	}

	@Test
	void passwordLoginFillsGivenSubjectAndFailuresLeaveItEmpty() throws Exception {
		Subject subject = new Subject();
		login(subject, "user", "secret");
		assertEquals("user@EXAMPLE.COM", subject.getPrincipals().iterator().next().getName());
		// An unknown name and a wrong password must both throw and leave the fresh subject
		// untouched.
		for (String[] bad : new String[][] {{"nobody", "secret"}, {"user", "wrong"}}) {
			Subject failed = new Subject();
			assertThrows(LoginException.class, () -> login(failed, bad[0], bad[1]));
			assertTrue(empty(failed));
		}
	}

	@Test
	void clientContextsForBothSpnFormsAreAcceptedAndAskDelegationOnlyWithoutCredential() throws Exception {
		// The realm principal name and the service@host form must both reach the service whose key
		// the acceptor holds.
		for (String spn : new String[] {TestKdc.SERVICE, "jdbc@localhost"}) {
			GSSContext context = KerberosHelper.createClientContext(client, spn, null, krb5);
			assertTrue(context.getCredDelegState());
			byte[] token = as(client, () -> context.initSecContext(new byte[0], 0, 0));
			// A null credential lets the acceptor use the key found in the service subject.
			GSSContext acceptor = GSSManager.getInstance().createContext((GSSCredential) null);
			as(service, () -> acceptor.acceptSecContext(token, 0, token.length));
			assertEquals(TestKdc.CLIENT, acceptor.getSrcName().toString());
		}
		// With an explicit credential the helper does not request delegation, unlike the
		// null-credential calls above.
		GSSCredential credential = as(client, () -> GSSManager.getInstance().createCredential(GSSCredential.INITIATE_ONLY));
		assertFalse(KerberosHelper.createClientContext(client, TestKdc.SERVICE, credential, krb5).getCredDelegState());
	}
}
