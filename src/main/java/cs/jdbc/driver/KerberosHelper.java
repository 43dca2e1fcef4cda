/*
 * Logs a subject in to Kerberos through the JDK's Krb5 login module and builds GSS-API client
 * contexts for a named service. The constructor sets up the module from one Properties object,
 * login then commits credentials into the subject, and createClientContext runs under that subject
 * so the GSS layer can find them. The same options also supply the service name through getSpn.
 */
package cs.jdbc.driver;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class KerberosHelper {
    private Properties     options              = null;
    private static final String loginModule = "com.sun.security.auth.module.Krb5LoginModule";
    private LoginModule    krb5Module           = null;
    private Subject        subject              = null;
    private boolean loginSuccessed        = false;

    public KerberosHelper(Subject subject, Map sharedState, Properties kerberosProps)
            throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException {
        options = kerberosProps;

        krb5Module = (LoginModule) Class.forName(loginModule).newInstance();

        if (subject == null) {
            subject = new Subject();
        }

        this.subject = subject;

        String debug = (String) options.get("debug");

        // System properties are JVM-wide, so these settings also change Kerberos behaviour for any
        // other code in the same process.
        if (debug != null) {
            System.setProperty("sun.security.krb5.debug", debug);
        }

        String krb5Conf = (String) options.get("krb5.conf");

        if (krb5Conf != null) {
            System.setProperty("java.security.krb5.conf", krb5Conf);
        }

        // No callback handler is passed, so the module cannot ask for a password and must get
        // credentials from the options or shared state.
        krb5Module.initialize(subject, null, sharedState, (Map) options);
    }
    public void login() throws LoginException {
        try {
            // Commit is the step that places the principal and its credentials in the subject; on
            // failure, abort discards any partial state before the exception is rethrown.
            krb5Module.login();
            krb5Module.commit();
            loginSuccessed = true;
        } catch (LoginException e) {
            krb5Module.abort();
            throw e;
        }
    }
    public void logout() throws LoginException {
        krb5Module.logout();
    }

    public String getSpn() {
        return options.getProperty("spn");
    }

    // Hands on the subject that the constructor may have made.
    public Subject getSubject() {
        return subject;
    }

    public static GSSContext createClientContext(Subject subject, String spn,  GSSCredential userGSSCredential, Oid oid ) throws Exception {
      // Running inside doAs lets GSSManager find the credentials held by the subject; checked
      // exceptions from run reach the caller wrapped in PrivilegedActionException.
      return (GSSContext) Subject.doAs(subject, new PrivilegedExceptionAction() {
	        public Object run() throws Exception {
                    GSSManager manager = GSSManager.getInstance();
                    GSSName serverName = null;

                    //a full principal (service/host@REALM) uses the Kerberos principal name type,
                    //anything else is treated as a host-based service name
                    if (spn.matches("(.+)/(.+)@(.+)")) {
                        serverName = manager.createName(spn,
                        new Oid("1.2.840.113554.1.2.2.1"),
                        oid
                        );

                    } else {
                        serverName = manager.createName(spn,
                        GSSName.NT_HOSTBASED_SERVICE,
                        oid
						);
                    }
                    GSSContext context = manager.createContext(serverName,
                                oid,
                                userGSSCredential,
                                GSSContext.DEFAULT_LIFETIME);

                    // With no explicit credential the subject's own credentials are used, and the
                    // server is asked to accept delegated credentials.
                    if (userGSSCredential == null)
                        context.requestCredDeleg(true);
                    return context;
              }
           } );
    }
}
