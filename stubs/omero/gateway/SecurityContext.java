// Stand-in for the OMERO Java gateway's SecurityContext; the folder store has no groups. See README.
package omero.gateway;

public class SecurityContext {
	public SecurityContext(long groupId) {
	}
}
