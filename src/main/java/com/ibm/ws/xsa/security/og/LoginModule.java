package com.ibm.ws.xsa.security.og;

import java.security.Principal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;

import zero.core.logging.LogHelper;
import zero.core.security.LoginService;

/**
 * The login step validates the user and stages the principal and password locally. Commit copies
 * them into the Subject, and abort and logout clear both the staged sets and the Subject.
 */
public class LoginModule implements javax.security.auth.spi.LoginModule {

	static String CLASS_NAME = LoginModule.class.getName();
	static Logger log = Logger.getLogger(CLASS_NAME);

	private CallbackHandler handler;
	private Subject subject;
    private Set<Principal> principals = new HashSet<Principal>();
	private Set<Object> publicCreds = new HashSet<Object>();
	private Set<Object> privateCreds = new HashSet<Object>();

	public void initialize(Subject subject, CallbackHandler handler,
			Map<String, ?> options, Map<String, ?> state) {

		if (subject == null)
			throw new IllegalArgumentException("Subject is not specified");
		if (handler == null)
			throw new IllegalArgumentException("CallbackHander is not specified");

		this.subject = subject;
		this.handler = handler;

	}

	public boolean login() throws LoginException {

		String un = null;
		char[] pw = null;

		// Guards against login being called without a successful initialize.
		if (subject == null || handler == null)
			throw new LoginException("Module initialization failed");

		NameCallback nc = new NameCallback("Username:");
		PasswordCallback pc = new PasswordCallback("Password:", false);

		try {
			handler.handle(new Callback[] { nc, pc });
		} catch (Exception e) {
			throw new LoginException("Callback failed: " + e);
		}

		un = nc.getName();
		// A null password from the handler is treated as empty instead of causing a
		// NullPointerException in the copy below.
		if ((pw = pc.getPassword()) == null) {
			pw = new char[0];
		}
		// The copy must be taken before clearPassword wipes the callback's array.
		char[] tmpPassword = new char[pw.length];
		System.arraycopy(pw, 0, tmpPassword, 0, pw.length);
		pc.clearPassword();
		if (log.isLoggable(Level.FINE)) {
			LogHelper.log(log, Level.FINE, CLASS_NAME, "login", "login: user="
					+ un);
		}

		// authenticate the user using the userId and password.
		try {
			validate(un, new String(tmpPassword));
		} catch (SecurityException se) {
			// This indicates an authentication failure. Clear the
			// temporary state variables and then throw a
			// LoginException back to the caller. This will
			// indicate to the caller that this LoginModule has
			// failed due to an authentication error.
			principals.clear();
			publicCreds.clear();
			privateCreds.clear();
			LoginException le = new LoginException(
					"Exception encountered during login");
			le.initCause(se);
			if (log.isLoggable(Level.FINE)) {
				LogHelper.log(log, Level.FINE, CLASS_NAME, "login",
						"login: user login failed");
			}
			throw le;
		}
		return true;
	}

	public boolean commit() throws LoginException {
		// Principals are only added by a successful validate, so an empty set means login did not
		// succeed.
		if (principals.isEmpty())
			throw new IllegalStateException("Commit is called out of sequence");
		if (subject.isReadOnly())
			throw new LoginException("Subject is Readonly");

		// Add all of the local Sets of principals, public credentials, and
		// private credentials to the Subject.
		subject.getPrincipals().addAll(principals);
		subject.getPublicCredentials().addAll(publicCreds);
		subject.getPrivateCredentials().addAll(privateCreds);

		// Clear all the local state variables.
		principals.clear();
		publicCreds.clear();
		privateCreds.clear();
		return true;
	}

	/**
	 * Abort reuses logout, so it also clears the Subject's sets, not just the staged state.
	 */
	public boolean abort() throws LoginException {
		return logout();
	}

	public boolean logout() throws LoginException {
		// Clear all the local Sets of principals, public credentials, and
		// private credentials. Clear the Subject Sets of principals, public
		// credentials, and private credentials.
		principals.clear();
		publicCreds.clear();
		privateCreds.clear();
		// A read-only Subject is left as it is. The local sets are still cleared above.
		if (!subject.isReadOnly()) {
			if (subject.getPrincipals() != null)
				subject.getPrincipals().clear();
			if (subject.getPublicCredentials() != null)
				subject.getPublicCredentials().clear();
			if (subject.getPrivateCredentials() != null)
				subject.getPrivateCredentials().clear();
		}

		return true;
	}

	private void validate(String userName, String password)
			throws SecurityException {

		// check for admin user
		if (userName.equals(AdminCredential.ADMIN_IDENTITY)) {
			if (!AdminCredential.getAdminIdentityPassword().equals(password)) {
				throw new SecurityException("invalid secret key");
			}
		} else {
			// authenticate credential
			if (!LoginService.login(userName, password)) {
				throw new SecurityException("invalid userName/password combination for userName "+userName);
			}
		}

		// add authenticated credential
		principals.add(new XSAPrincipal(userName));
		// After commit, the plain password string stays in the Subject as a private credential.
		privateCreds.add(password);

	}

}
