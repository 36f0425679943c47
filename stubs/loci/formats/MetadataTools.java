// Stand-in for Bio-Formats' MetadataTools; see README.
package loci.formats;

import loci.formats.meta.IMetadata;

public class MetadataTools {
	public static IMetadata createOMEXMLMetadata() {
		return new IMetadata() {
		};
	}
}
