package cs.jdbc.driver;

import java.io.FileReader;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Properties;

import javax.security.auth.Subject;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.Oid;

/**
 * Example caller of KerberosHelper: logs in with the settings of a properties file, makes the
 * first token for the service, and logs out.
 */
public class KerberosExample {
	public static void main(String[] args) throws Exception {
		Properties props = new Properties();
		props.load(new FileReader(args[0]));
		KerberosHelper helper = new KerberosHelper(null, new HashMap<>(), props);
		helper.login();
		Subject subject = helper.getSubject();
		GSSContext context = KerberosHelper.createClientContext(subject, helper.getSpn(), null,
				new Oid("1.2.840.113554.1.2.2"));
		// GSS looks up the subject's tickets when the token is made, so that runs under doAs too.
		byte[] token = Subject.doAs(subject,
				(PrivilegedExceptionAction<byte[]>) () -> context.initSecContext(new byte[0], 0, 0));
		System.out.println("Client: " + subject.getPrincipals().iterator().next());
		System.out.println("Target: " + context.getTargName());
		System.out.println("Token: " + token.length + " bytes");
		helper.logout();
	}
}
