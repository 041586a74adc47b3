// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.xml.rpc;

import coldfusion.runtime.NeoPageContext;

/**
 * Base of the Java classes that stand for published components (see SkeletonClassLoader). Axis 1
 * reads this class's bytecode: keep it free of invokedynamic (no string concatenation, no lambdas).
 */
public abstract class CFComponentSkeleton {
	protected NeoPageContext pageContext;

	public void __setPageContext(NeoPageContext pageContext) {
		this.pageContext = pageContext;
	}

	public void __release() {
		pageContext = null;
	}

	public boolean __needQuery() {
		return false;
	}

	public TemplateProxy __getTemplateProxy() {
		return new TemplateProxy(getClass());
	}

	public static CFCInvocationException __createCFCInvocationException(Throwable t) {
		return t instanceof CFCInvocationException ? (CFCInvocationException) t : new CFCInvocationException(t);
	}

	public static class TemplateProxy {
		private final Class skeleton;

		TemplateProxy(Class skeleton) {
			this.skeleton = skeleton;
		}

		/** The component's AttributeCollection. */
		public Object getMetadata() {
			return SkeletonClassLoader.getMetadata(skeleton);
		}
	}
}
