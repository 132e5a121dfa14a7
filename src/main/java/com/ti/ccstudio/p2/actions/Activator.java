package com.ti.ccstudio.p2.actions;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Keeps the bundle context that the runInstaller action uses to reach p2's
 * services
 */
public class Activator implements BundleActivator {
	static BundleContext scontext = null;

	public void start(BundleContext context) throws Exception {
		scontext = context;
	}

	public void stop(BundleContext context) throws Exception {
		scontext = null;
	}
}
