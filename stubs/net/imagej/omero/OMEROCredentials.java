// Stand-in for imagej-omero's OMEROCredentials; see README.
package net.imagej.omero;

public class OMEROCredentials {
	private final String user;
	private final String password;

	public OMEROCredentials(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public void setEncrypted(boolean encrypted) {
		// The folder store has no connection to encrypt.
	}
}
