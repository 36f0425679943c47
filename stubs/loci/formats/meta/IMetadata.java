// Stand-in for Bio-Formats' IMetadata store; see README.
package loci.formats.meta;

public interface IMetadata {
}
