// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.xml.rpc;

import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.NeoPageContext;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.axis.MessageContext;

/**
 * Stands in for the host's component compiler: resolves a component path ("/app/Echo.cfc") to the
 * CFComponentSkeleton subclass registered for it. A skeleton class declares its component metadata
 * (style, hint, namespace, functions, ...) in a field {@code public static final AttributeCollection
 * __metadata}; getMetadata returns it with "skeleton" set to the class.
 */
public class SkeletonClassLoader {
	private static final Map<String, Class<? extends CFComponentSkeleton>> skeletons = new ConcurrentHashMap<String, Class<? extends CFComponentSkeleton>>();

	// Paths registered again (a changed component compiled again): no skeleton in their metadata until newInstance.
	private static final Set<String> recompiled = ConcurrentHashMap.newKeySet();

	public static void register(String path, Class<? extends CFComponentSkeleton> skeleton) {
		if (skeletons.put(cfcPath(path), skeleton) != null) {
			recompiled.add(cfcPath(path));
		}
	}

	public static CFComponentSkeleton newInstance(String path, NeoPageContext pageContext) throws Exception {
		recompiled.remove(cfcPath(path));
		CFComponentSkeleton skeleton = skeleton(path).getDeclaredConstructor().newInstance();
		skeleton.__setPageContext(pageContext);
		return skeleton;
	}

	public static CFComponentSkeleton newInstance(String path, NeoPageContext pageContext, MessageContext msgContext) throws Exception {
		return newInstance(path, pageContext);
	}

	/** The metadata of the component at this path (with or without ".cfc"). */
	public static AttributeCollection getMetadata(String path) {
		AttributeCollection metadata = getMetadata(skeleton(path));
		if (recompiled.contains(cfcPath(path))) {
			metadata = new AttributeCollection(metadata);
			metadata.remove("skeleton");
		}
		return metadata;
	}

	static AttributeCollection getMetadata(Class skeleton) {
		AttributeCollection metadata;
		try {
			metadata = (AttributeCollection) skeleton.getField("__metadata").get(null);
		} catch (ReflectiveOperationException e) {
			metadata = new AttributeCollection();
		}
		metadata.put("skeleton", skeleton);
		return metadata;
	}

	private static Class<? extends CFComponentSkeleton> skeleton(String path) {
		Class<? extends CFComponentSkeleton> skeleton = skeletons.get(cfcPath(path));
		if (skeleton == null) {
			throw new IllegalArgumentException("No component at " + path);
		}
		return skeleton;
	}

	private static String cfcPath(String path) {
		return (path.startsWith("/") ? "" : "/") + (path.endsWith(".cfc") ? path : path + ".cfc");
	}
}
