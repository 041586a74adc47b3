// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.runtime;

import coldfusion.xml.rpc.SkeletonClassLoader;

public class MetadataUtils {
	// The metadata of the component at this web path (without ".cfc"); "skeleton" holds its class.
	public static Object getComponentMetadata(String path, NeoPageContext pageContext, Object unused) {
		return SkeletonClassLoader.getMetadata(path);
	}
}
