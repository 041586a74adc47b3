// Stand-in for the host application server's class of this name: only the members this bundle calls.
package coldfusion.jsp;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

// Compiles Java sources into the output directory, on the given classpath or else the running one.
public class JavaCompiler {
	private String classpath;
	private String outputDirectory;
	private String saveJava;

	public JavaCompiler() {
	}

	public void setCompilerSpec(Object spec) {
	}

	public void setClasspath(String classpath) {
		this.classpath = classpath;
	}

	public void setOutputDirectory(String outputDirectory) {
		this.outputDirectory = outputDirectory;
	}

	public void setSaveJava(String saveJava) {
		this.saveJava = saveJava;
	}

	public void compileClass(List paths, boolean unused) throws Exception {
		javax.tools.JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
		try (StandardJavaFileManager fm = javac.getStandardFileManager(diagnostics, null, null)) {
			List<String> options = Arrays.asList("-classpath", classpath != null ? classpath : runningClasspath(),
					"-d", outputDirectory, "-encoding", "UTF-8", "-proc:none", "-nowarn");
			if (!javac.getTask(null, fm, diagnostics, options, null, fm.getJavaFileObjectsFromStrings(paths)).call()) {
				StringBuilder sb = new StringBuilder("Compilation failed:");
				for (Object d : diagnostics.getDiagnostics()) sb.append('\n').append(d);
				throw new RuntimeException(sb.toString());
			}
		}
	}

	private static String runningClasspath() throws Exception {
		StringBuilder sb = new StringBuilder(System.getProperty("java.class.path"));
		for (ClassLoader cl : new ClassLoader[] { Thread.currentThread().getContextClassLoader(), JavaCompiler.class.getClassLoader() }) {
			if (cl instanceof URLClassLoader) {
				for (URL u : ((URLClassLoader) cl).getURLs()) {
					if ("file".equals(u.getProtocol())) sb.append(File.pathSeparator).append(new File(u.toURI()).getPath());
				}
			}
		}
		return sb.toString();
	}
}
