/*
 * Starts an Equinox framework once for the whole class, with the compiled plugin and every jar in
 * target/bundles, and then calls RunInstallerAction.execute through reflection on a fresh install
 * folder for each test. Each test fills the folder with RunInstallerActionTest.prepare and may
 * alter it. It then checks the severity of the returned status and the update log. The framework
 * must be running before any test calls execute, because the action's class is loaded through the
 * plugin bundle.
 */
package com.ti.ccstudio.p2.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/** execute(String) called inside a running framework, with the bundles run.sh starts. */
class ExecuteInFrameworkTest {
	/**
	 * Set in start only when a bundle with the plugin's symbolic name is found.
	 */
	static Bundle plugin;

	/**
	 * This is an instance field, so each test gets its own empty install folder, apart from the
	 * class-wide configuration folder.
	 */
	@TempDir
	Path install;

	@BeforeAll
	static void start(@TempDir Path config) throws Exception {
		// Each entry is reference: plus a file URI plus @start, so the framework uses the bundle
		// where it lies and starts it; the compiled classes come first.
		StringBuilder bundles = new StringBuilder("reference:" + new File("target/classes").toURI() + "@start");
		for (File jar : new File("target/bundles").listFiles()) {
			bundles.append(",reference:").append(jar.toURI()).append("@start");
		}
		// These properties are read by startup, so they must be set before it; the configuration
		// area goes to a temporary folder.
		EclipseStarter.setInitialProperties(
				Map.of("osgi.bundles", bundles.toString(), "osgi.configuration.area", config.toString()));
		// Starts with no arguments and returns the framework's bundle context, which is used only
		// to find the plugin bundle.
		BundleContext context = EclipseStarter.startup(new String[0], null);
		for (Bundle b : context.getBundles()) {
			if ("com.ti.ccstudio.p2.actions".equals(b.getSymbolicName())) {
				plugin = b;
			}
		}
	}

	@AfterAll
	static void stop() throws Exception {
		EclipseStarter.shutdown();
	}

	/** Runs execute(String) on the folder; returns the status's severity and message. */
	Object[] execute() throws Exception {
		// The class is loaded through the bundle rather than the test class path, so the action
		// uses the classes the framework resolved for it.
		Class<?> action = plugin.loadClass("com.ti.ccstudio.p2.actions.RunInstallerAction");
		Object status = action.getMethod("execute", String.class).invoke(action.getConstructor().newInstance(),
				install.toString());
		// IStatus is also taken from the bundle, so the status returned by execute is queried
		// against the framework's copy of the interface.
		Class<?> type = plugin.loadClass("org.eclipse.core.runtime.IStatus");
		return new Object[] { type.getMethod("getSeverity").invoke(status),
				type.getMethod("getMessage").invoke(status) };
	}

	/** An installer that writes nothing. */
	void idleInstaller(String name) throws Exception {
		// utils/ must already exist, so prepare runs first; an existing file with this name is
		// overwritten.
		Path file = install.resolve("utils").resolve(name);
		Files.writeString(file, "#!/bin/sh\nexit 0\n");
		file.toFile().setExecutable(true);
	}

	void assertErrorPointsAtLog() throws Exception {
		Object[] status = execute();
		assertEquals(IStatus.ERROR, status[0]);
		// The message must name ccs_p2_updates.log, the file under downloads/ that log() reads.
		assertTrue(((String) status[1]).contains("ccs_p2_updates.log"));
	}

	@Test
	void executeBuildsFeatureRepo() throws Exception {
		RunInstallerActionTest.prepare(install);
		assertEquals(IStatus.OK, execute()[0]);
		assertTrue(Files.exists(install.resolve("downloads/featurerepo/plugins/demo.bundle_1.0.0.jar")));
	}

	@Test
	void highestInstallerIsRun() throws Exception {
		RunInstallerActionTest.prepare(install);
		// A lower-versioned installer sits next to 1.0.0; the log must show that 1.0.0 was picked,
		// and that it ran from downloads/.
		idleInstaller("ccs_update_0.9.0.sh");
		assertEquals(IStatus.OK, execute()[0]);
		Path highest = install.resolve("downloads/ccs_update_1.0.0.sh");
		assertTrue(RunInstallerActionTest.log(install).contains("Find file to run " + highest));
	}

	@Test
	void missingInstallerOrPropertiesIsErrorPointingAtLog() throws Exception {
		RunInstallerActionTest.prepare(install);
		// The first call has no installer at all; the second has one that exits 0 but writes no
		// properties file, and the log collects both messages.
		Files.delete(install.resolve("utils/ccs_update_1.0.0.sh"));
		assertErrorPointsAtLog();
		idleInstaller("ccs_update_1.0.0.sh");
		assertErrorPointsAtLog();
		assertTrue(RunInstallerActionTest.log(install).contains("Can't find update installer"));
		assertTrue(RunInstallerActionTest.log(install).contains("UpdateInstaller didn't generate properties file"));
	}

	@Test
	void failedMirrorIsErrorPointingAtLog() throws Exception {
		RunInstallerActionTest.prepare(install);
		// Only the two metadata files are copied and the manifest is rewritten to point here, so
		// the artifacts they list are absent and mirroring fails.
		Path repo = Files.createDirectory(install.resolve("repo"));
		Files.copy(Path.of("stubs/repo/content.xml"), repo.resolve("content.xml"));
		Files.copy(Path.of("stubs/repo/artifacts.xml"), repo.resolve("artifacts.xml"));
		Files.writeString(install.resolve("downloads/demo_manifest.xml"),
				"<update repo=\"" + repo.toUri() + "\" ius=\"demo\"/>\n");
		assertErrorPointsAtLog();
	}
}
