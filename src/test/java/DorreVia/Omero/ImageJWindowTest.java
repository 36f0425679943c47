package DorreVia.Omero;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ij.IJ;

import org.junit.Test;

/** Runs in its own JVM with a screen, as SmallOmeroTest.main shows ImageJ's window. */
public class ImageJWindowTest {

	@Test
	public void mainShowsImageJAndLogsWhereDatasetWrapperIsLoadedFrom() {
		SmallOmeroTest.main(new String[0]);
		assertNotNull(IJ.getInstance());
		String log = IJ.getLog();
		assertTrue(log, log.contains("fr/igred/omero/repository/DatasetWrapper.class"));
	}
}
