package DorreVia.Omero;

import java.util.Map;

import loci.formats.ImageReader;
import loci.formats.MetadataTools;
import loci.formats.meta.IMetadata;

public class TiffHeaderReader {
	public static void parseTiff(final String path) {
		// Create a new OME-XML metadata store
		IMetadata meta = MetadataTools.createOMEXMLMetadata();

		// Initialize the reader and attach metadata store
		ImageReader reader = new ImageReader();
		reader.setMetadataStore(meta);

		// Keep all metadata, including the original (raw) entries
		reader.setMetadataFiltered(false);
		reader.setOriginalMetadataPopulated(true);

		// A failed setId is printed and ends the method, as the reader then has nothing to report.
		try {
			// Open the file
			reader.setId(path);
		} catch (Exception e) {
			System.out.println(e.toString());
			return;
		}

		// === CORE METADATA ===
		System.out.println("=== CORE METADATA ===");

		int seriesCount = reader.getSeriesCount();
		System.out.println("Series count = " + seriesCount);

		for (int s = 0; s < seriesCount; s++) {
			// setSeries selects which series the size and pixel getters below report on.
			reader.setSeries(s);
			System.out.println("\nSeries " + s + ":");
			System.out.println("  SizeX = " + reader.getSizeX());
			System.out.println("  SizeY = " + reader.getSizeY());
			System.out.println("  SizeZ = " + reader.getSizeZ());
			System.out.println("  SizeC = " + reader.getSizeC());
			System.out.println("  SizeT = " + reader.getSizeT());
			System.out.println("  PixelType = " + reader.getPixelType());
			System.out.println("  ImageCount = " + reader.getImageCount());
		}

		// === ORIGINAL METADATA ===
		System.out.println("\n=== ORIGINAL METADATA ===");

		// Global metadata belongs to the whole file, so it is read outside the series loop.
		Map<String, Object> global = reader.getGlobalMetadata();
		global.forEach((k, v) -> System.out.println(k + " = " + v));

		// === GLOBAL METADATA version 2 ===
		System.out.println("\n=== GLOBAL METADATA ===");

		// Prints the same map as above, looking up each value by key.
		for (String key : reader.getGlobalMetadata().keySet()) {
			Object value = reader.getGlobalMetadata().get(key);
			System.out.println(key + ": " + value);
		}

		System.out.println("\n=== OME-XML METADATA ===");
		try {
			// Releases the file opened by setId.
			reader.close();
		} catch (Exception e) {
			System.out.println(e.toString());
		}

	}

	public static void main(final String[] unused) {
		parseTiff("C:\\temp\\EvosData\\TestFolder\\TestTif.tif");
	}
}
