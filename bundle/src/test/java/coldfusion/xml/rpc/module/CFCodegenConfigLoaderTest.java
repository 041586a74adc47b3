/*
 * Tests how loadConfig maps Axis2 WSDL2Java options onto a CodeGenConfiguration: long names
 * beating short ones, namespace-to-package mappings, sync and async modes, extra E-prefixed
 * properties and the output directory. Options are built from name and value pairs, each wrapped
 * in a single-valued CommandLineOption, and every case writes under a JUnit temporary directory.
 */
package coldfusion.xml.rpc.module;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.axis2.util.CommandLineOption;
import org.apache.axis2.wsdl.codegen.CodeGenConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CFCodegenConfigLoaderTest {

	@TempDir
	Path dir;

	/**
	 * Arguments come in name and value pairs; a flag with no value is given an empty string.
	 */
	private static CodeGenConfiguration load(CodeGenConfiguration config, String... nameValues) throws Exception {
		Map<String, CommandLineOption> options = new HashMap<String, CommandLineOption>();
		for (int i = 0; i < nameValues.length; i += 2) {
			options.put(nameValues[i], new CommandLineOption(nameValues[i], new String[] { nameValues[i + 1] }));
		}
		CFCodegenConfigLoader.loadConfig(config, options);
		return config;
	}

	@Test
	void longNameWinsOverShortName() throws Exception {
		File longOut = dir.resolve("long/out").toFile();
		CodeGenConfiguration config = new CodeGenConfiguration();
		config.setPortName("oldPort");
		// Both o and output are given; only the long one is used and created as a directory, while
		// the short path is never created.
		load(config, "o", dir.resolve("short").toString(), "output", longOut.getPath(),
				"p", "short.pkg", "package", "long.pkg", "ss", "");
		assertEquals(longOut, config.getOutputLocation());
		assertTrue(longOut.isDirectory());
		assertFalse(dir.resolve("short").toFile().exists());
		assertEquals("long.pkg", config.getPackageName());
		assertTrue(config.isServerSide());
		// The port name set before loading ends up null when no port option is passed.
		assertNull(config.getPortName());
	}

	@Test
	void namespaceToPackageListAndFileForms() throws Exception {
		Map<String, String> list = load(new CodeGenConfiguration(), "output", dir.toString(),
				"ns2p", "urn:a=com.a,urn:b=com.b,broken").getUri2PackageNameMap();
		assertEquals(Map.of("urn:a", "com.a", "urn:b", "com.b"), list);

		File props = dir.resolve("ns.properties").toFile();
		// In the file form the option names a properties file, so the colons in the keys are
		// escaped as the properties format requires.
		Files.writeString(props.toPath(), "urn\\:c=com.c\nurn\\:d=com.d\n");
		Map<String, String> fromFile = load(new CodeGenConfiguration(), "output", dir.toString(),
				"namespace2package", props.getPath()).getUri2PackageNameMap();
		assertEquals(Map.of("urn:c", "com.c", "urn:d", "com.d"), fromFile);

		// A value naming a file that does not exist fails with an IOException wrapped in a
		// RuntimeException.
		RuntimeException missing = assertThrows(RuntimeException.class, () -> load(new CodeGenConfiguration(),
				"output", dir.toString(), "ns2p", dir.resolve("none.properties").toString()));
		assertInstanceOf(IOException.class, missing.getCause());
	}

	@Test
	void asyncOrSyncAloneSetsTheModeBothLeaveDefaults() throws Exception {
		CodeGenConfiguration async = load(new CodeGenConfiguration(), "output", dir.toString(), "a", "");
		assertTrue(async.isAsyncOn());
		assertFalse(async.isSyncOn());
		CodeGenConfiguration sync = load(new CodeGenConfiguration(), "output", dir.toString(), "sync", "");
		assertFalse(sync.isAsyncOn());
		assertTrue(sync.isSyncOn());
		CodeGenConfiguration defaults = new CodeGenConfiguration();
		// Asking for both async and sync leaves both flags at the defaults of a fresh
		// configuration.
		CodeGenConfiguration both = load(new CodeGenConfiguration(), "output", dir.toString(), "async", "", "s", "");
		assertEquals(defaults.isAsyncOn(), both.isAsyncOn());
		assertEquals(defaults.isSyncOn(), both.isSyncOn());
	}

	@Test
	void extraPropertiesRunLastAndDropOnlyTheFirstE() throws Exception {
		// Exc wins over xc because E-prefixed options are applied last with one leading E removed,
		// so EEnested becomes Enested.
		Map<Object, Object> props = load(new CodeGenConfiguration(), "output", dir.toString(),
				"xc", "first.xml", "Exc", "second.xml", "Efoo", "bar", "EEnested", "v").getProperties();
		assertEquals("second.xml", props.get("xc"));
		assertEquals("bar", props.get("foo"));
		assertEquals("v", props.get("Enested"));
	}

	@Test
	void existingFileAsOutputFails() throws Exception {
		File file = Files.createFile(dir.resolve("plain.txt")).toFile();
		// A plain file given as output throws, and the file is left in place.
		assertThrows(RuntimeException.class, () -> load(new CodeGenConfiguration(), "output", file.getPath()));
		assertTrue(file.isFile());
	}
}
