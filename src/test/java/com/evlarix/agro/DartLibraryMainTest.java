/*
 * Checks the library jar's main class by building a real jar, with a manifest and the class files,
 * and running it in a child JVM, then comparing stdout, stderr and the exit code. buildJar and run
 * both use the temporary folder. run leaves exitCode and stderr in fields, so each check on them
 * must come right after the run it belongs to; a later run overwrites them.
 */
package com.evlarix.agro;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs DartLibraryMain from a jar named like the library jar the build makes. */
public class DartLibraryMainTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private int exitCode;
	private String stderr;

	private String run(File jar, String... args) throws Exception {
		// Four fixed slots come before the caller's arguments: the java binary, -cp, the jar path
		// and the class name. With "-a" the array therefore has five entries.
		String[] cmd = new String[4 + args.length];
		cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
		cmd[1] = "-cp";
		cmd[2] = jar.getPath();
		cmd[3] = DartLibraryMain.class.getName();
		System.arraycopy(args, 0, cmd, 4, args.length);
		File out = folder.newFile();
		File err = folder.newFile();
		// Output and errors go to files rather than pipes, so a child that writes a lot cannot
		// block on a full pipe while waitFor waits.
		Process p = new ProcessBuilder(cmd).redirectOutput(out).redirectError(err).start();
		exitCode = p.waitFor();
		stderr = new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8);
		return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
	}

	/** dartlib4agro.jar holding DartLibraryMain's classes and a manifest with the build's attributes. */
	private File buildJar() throws Exception {
		Manifest mf = new Manifest();
		Attributes a = mf.getMainAttributes();
		a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		a.putValue("Built-By", "tester");
		a.putValue("Build-Date", "2025-01-02");
		a.putValue("DartLibraryVersion", "0.9.3");
		a.putValue("Main-Class", DartLibraryMain.class.getName());
		a.putValue("Implementation-Title", "agrofims2kdx");
		File jar = new File(folder.newFolder(), "dartlib4agro.jar");
		// Finds the directory that holds the compiled DartLibraryMain.class. Converting the
		// resource URI to a File works only when the class was loaded from a directory.
		File classDir = new File(DartLibraryMain.class.getResource("DartLibraryMain.class").toURI()).getParentFile();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf)) {
			// The name filter also picks nested classes, whose file names start with
			// DartLibraryMain, so the jar can run with only itself on the class path.
			for (File f : classDir.listFiles((d, n) -> n.startsWith("DartLibraryMain") && n.endsWith(".class"))) {
				out.putNextEntry(new JarEntry("com/evlarix/agro/" + f.getName()));
				out.write(Files.readAllBytes(f.toPath()));
			}
		}
		return jar;
	}

	@Test
	public void printsTheLibraryJarsBuildAttributes() throws Exception {
		File jar = buildJar();
		String nl = System.lineSeparator();
		// With no option, three attributes are expected in a fixed order that differs from their
		// order in the manifest.
		assertEquals("DartLibraryVersion: 0.9.3" + nl + "Build-Date: 2025-01-02" + nl + "Built-By: tester" + nl, run(jar));
		assertEquals(0, exitCode);

		// -a: every attribute but Main-Class, in manifest order
		assertEquals("Manifest-Version: 1.0" + nl + "Built-By: tester" + nl + "Build-Date: 2025-01-02" + nl
				+ "DartLibraryVersion: 0.9.3" + nl + "Implementation-Title: agrofims2kdx" + nl, run(jar, "-a"));

		// An unknown option writes nothing to stdout, exits with 1 and names the option on stderr.
		assertEquals("", run(jar, "-x"));
		assertEquals(1, exitCode);
		assertEquals("?Invalid option: -x", stderr.trim());
	}

	@Test
	public void aJarWithAnotherNameIsNotRead() throws Exception {
		File jar = buildJar();
		File renamed = new File(jar.getParentFile(), "other.jar");
		// After the rename, the empty output with exit code 0 shows that attributes are read only
		// from a jar carrying the library's file name.
		jar.renameTo(renamed);
		assertEquals("", run(renamed, "-a"));
		assertEquals(0, exitCode);
	}
}
