// Stand-in for imagej-omero's DefaultOMEROService. Logs in to the folder store named by the
// system property omero.root, checking the password against its users.properties; see README.
package net.imagej.omero;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

import omero.gateway.Gateway;
import omero.gateway.model.ExperimenterData;
import omero.model.Experimenter;

public class DefaultOMEROService {

	/**
	 * Host and port appear only in an error message here, whereas imagej-omero connects to that
	 * server.
	 */
	public OMEROSession createSession(OMEROServer server, OMEROCredentials credentials) throws OMEROException {
		Gateway gateway = new Gateway(new File(System.getProperty("omero.root", ".")));
		Properties users = new Properties();
		try (Reader in = new FileReader(new File(gateway.root, "users.properties"))) {
			users.load(in);
		} catch (IOException e) {
			throw new OMEROException("Cannot connect to " + server.host + ": " + e.getMessage());
		}
		String password = users.getProperty(String.valueOf(credentials.getUser()));
		if (password == null || !password.equals(credentials.getPassword())) {
			throw new OMEROException("Login credentials not valid for " + credentials.getUser());
		}
		for (File user : gateway.level(Gateway.USER)) {
			if (Gateway.name(user).equals(credentials.getUser())) {
				return new OMEROSession(gateway, new ExperimenterData(new Experimenter(user)));
			}
		}
		throw new OMEROException("No experimenter " + credentials.getUser());
	}
}
