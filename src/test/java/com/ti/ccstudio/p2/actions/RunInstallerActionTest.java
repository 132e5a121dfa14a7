/*
 * Runs the p2 director through run.sh to install update.check from the stub repository into one
 * shared temporary folder, then checks what the install action left behind. The tests run in
 * @Order sequence: the second relies on the install made by the first, removes the manifest, and
 * checks that the failed install is rolled back. prepare and log are also used by
 * ExecuteInFrameworkTest.
 */
package com.ti.ccstudio.p2.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarFile;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The action as p2 runs it: the director started by run.sh installs update.check. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RunInstallerActionTest {
	/**
	 * The stub repository's file URI, passed to the director as -repository and written into
	 * manifests as their repo attribute.
	 */
	static final String REPO = new File("stubs/repo").toURI().toString();

	/**
	 * Static, so the same folder is shared by both ordered tests.
	 */
	@TempDir
	static Path install;

	/** An install folder: the installer stand-in in utils/, a manifest naming demo in downloads/. */
	static void prepare(Path dir) throws IOException {
		Files.createDirectories(dir.resolve("utils"));
		Files.createDirectories(dir.resolve("downloads"));
		// Files.copy fails if the installer is already there, so a folder can be prepared only
		// once.
		Files.copy(Path.of("stubs/ccs_update_1.0.0.sh"), dir.resolve("utils/ccs_update_1.0.0.sh"));
		Files.writeString(dir.resolve("downloads/demo_manifest.xml"),
				"<update repo=\"" + REPO + "\" ius=\"demo\"/>\n");
	}

	static String log(Path dir) throws IOException {
		return Files.readString(dir.resolve("downloads/ccs_p2_updates.log"));
	}

	/**
	 * Returns the director's exit code; inheritIO sends its output to the test console, and each
	 * call passes its own profile name.
	 */
	static int director(String profile) throws Exception {
		return new ProcessBuilder("./run.sh", "-application", "org.eclipse.equinox.p2.director", "-repository",
				REPO, "-installIU", "update.check", "-destination", install.toString(), "-profile", profile)
				.inheritIO().start().waitFor();
	}

	@Test
	@Order(1)
	void directorMirrorsListedFeature() throws Exception {
		prepare(install);
		assertEquals(0, director("first"));
		Path repo = install.resolve("downloads/featurerepo");
		try (JarFile content = new JarFile(repo.resolve("content.jar").toFile())) {
			// The mirrored metadata must list the demo feature and bundle but not update.check, so
			// only the IUs named in the manifest are mirrored.
			String xml = new String(content.getInputStream(content.getEntry("content.xml")).readAllBytes());
			assertTrue(xml.contains("id='demo.feature.group'"));
			assertTrue(xml.contains("id='demo.bundle'"));
			assertFalse(xml.contains("update.check"));
		}
		assertTrue(Files.exists(repo.resolve("plugins/demo.bundle_1.0.0.jar")));
		// Shows that the installer was run with --list-updates.
		assertTrue(log(install).contains("--list-updates"));
	}

	@Test
	@Order(2)
	void rollbackDeletesFeatureRepo() throws Exception {
		// With no manifest the second install must fail, and its rollback must delete the
		// featurerepo left by the first test.
		Files.delete(install.resolve("downloads/demo_manifest.xml"));
		assertNotEquals(0, director("second"));
		assertTrue(log(install).contains("No manifest file"));
		assertFalse(Files.exists(install.resolve("downloads/featurerepo")));
	}
}
