// Stand-in for the OMERO blitz API's query service; see README.
package omero.api;

import java.util.List;

import omero.ServerError;
import omero.model.IObject;
import omero.sys.ParametersI;

public interface IQueryPrx {
	List<IObject> findAllByQuery(String query, ParametersI params) throws ServerError;
}
