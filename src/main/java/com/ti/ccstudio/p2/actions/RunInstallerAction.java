/*
 * Implements a p2 provisioning action that turns an update installer's report into a local feature
 * repository. execute builds all working paths from the install folder and opens an append-mode
 * log. It then requires a *_manifest.xml in downloads, copies the utils folder into downloads, and
 * runs the highest-versioned ccs_update_ file found there. The installer must have written
 * ccs_p2_updates.properties, and each ius_N/repos_N pair in that file is mirrored into
 * downloads/featurerepo through a p2 agent; undo deletes that folder. The log writer is a static
 * field shared with the static helpers and reset to null by close.
 */
package com.ti.ccstudio.p2.actions;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;
import org.eclipse.equinox.p2.internal.repository.tools.MirrorApplication;
import org.eclipse.equinox.p2.internal.repository.tools.RepositoryDescriptor;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.osgi.framework.ServiceReference;

/**
 * Runs the update installer in a p2 action
 * 
 */
@SuppressWarnings("restriction")
public class RunInstallerAction extends ProvisioningAction {
	/** ID for the runInstaller action */
	public static final String ID = "runInstaller";

	/**
	 * Parameter key whose value, a path string, is the install folder that every other path is
	 * built from.
	 */
	private static final String INSTALLFOLDER = "installFolder";
	private static final String UTILS = "utils";
	private static final String DOWNLOADS = "downloads";
	/**
	 * Property-name prefixes; the entries read are ius_1/repos_1, ius_2/repos_2 and so on.
	 */
	private static final String IUS = "ius_";
	private static final String REPOS = "repos_";

	/**
	 * Static, so log and copyFile write through the same writer as the instance; null means no log
	 * file is open and log falls back to System.out.
	 */
	private static PrintWriter out = null;

	/**
	 * Set by mirrorSource to a newly created agent on each call and stopped there once that
	 * repository's IUs are mirrored.
	 */
	IProvisioningAgent agent = null;

	private File eclipseDir;
	private FileWriter logFile;
	private String logFileName;
	private String repoDirName;
	private File updateInstaller;
	private String propertiesFileName;
	private String downloadsDirName;
	private String utilsDirName;
	private IPath propertiesFile;

	/**
	 * Executes the update installer
	 * @param parameters - used to located the directories where downloads and utils are located
	 * @return status - returns an OK status if the execution of the update executable was successful 
	 * 		  or a status of ERROR if the update executable was not successful or if the executable was
	 * 		  not found
	 */
	public IStatus execute(Map<String, Object> parameters) {
		// The cast assumes the parameter is a String; setLocalVariables must run before
		// createLogFile because the log path is computed there.
		eclipseDir = new File((String) parameters.get(INSTALLFOLDER));
		setLocalVariables();
		createLogFile();

		try {
			File downloadsDir = new File(downloadsDirName);
			File newRepoDir = new File(repoDirName);
			File utilsDir = new File(utilsDirName);

			// Abort if no manifest found
			if (!findManifest(downloadsDir)) {
				throw new Exception("No manifest file, can't continue");
			}

			// find the update installer and make a local copy that shall be
			// run
			updateInstaller = findUpdateInstaller(utilsDir, downloadsDir);
			if (updateInstaller == null) {
				throw new Exception(
						"Can't find update installer, can't continue");
			}

			// Copy of the chosen installer into utils; the command below still runs the file found
			// in downloads.
			File utilFile = new File(utilsDir + File.separator
					+ updateInstaller.getName());

			copyFile(updateInstaller, utilFile);

			String cmdArgs[] = new String[3];
			cmdArgs[0] = updateInstaller.getAbsolutePath();
			cmdArgs[1] = "--list-updates";
			cmdArgs[2] = "true";

			// run the exe and log the results from the exe
			RunHelper.RC rc = RunHelper.runCmd(cmdArgs);
			// rc.cmds stays null if runCmd failed before recording the command, and on Windows it
			// holds the cmd.exe /c wrapped form, which is what gets logged here.
			if (rc.cmds != null && rc.cmds.length > 0) {
				log("Main: Find file to run " + cmdArgs[0]);
				for (int c = 0; c < rc.cmds.length; c++) {
					log("Main: exec cmdargs[" + c + "] "
							+ rc.cmds[c]);
				}
			}
			log("Main: exit code " + rc.exitCode);
			File file = propertiesFile.toFile();
			// Abort if no properties file found
			if (!file.exists()) {
				log("UpdateInstaller didn't run, can't continue");
				throw new Exception(
						"UpdateInstaller didn't run, can't continue");
			}
			// create the local repo
			createLocalRepo(newRepoDir, propertiesFile);
		} catch (IOException e) {
			log("ioexception " + e.getMessage());
			e.printStackTrace();
			return new Status(IStatus.ERROR, "com.ti.ccstudio.p2.actions",
					"Cannot execute " + updateInstaller);
		} catch (Exception e) {
			log("general exception " + e.getMessage());
			e.printStackTrace();
			return new Status(IStatus.ERROR, "com.ti.ccstudio.p2.actions",
					"Cannot install, please check " + logFileName
							+ " for more details.");
		} finally {
			close();
		}
		return Status.OK_STATUS;
	}

	/**
	 * Same flow as execute(Map), but it takes the folder directly and runs the installer with no
	 * arguments.
	 */
	public IStatus execute(String installFolder) {
		eclipseDir = new File(installFolder);
		setLocalVariables();
		createLogFile();

		try {
			File downloadsDir = new File(downloadsDirName);
			File newRepoDir = new File(repoDirName);
			File utilsDir = new File(utilsDirName);

			// Abort if no manifest found
			if (!findManifest(downloadsDir)) {
				throw new Exception("No manifest file, can't continue");
			}

			// find the update installer and make a local copy that shall be
			// run
			updateInstaller = findUpdateInstaller(utilsDir, downloadsDir);
			if (updateInstaller == null) {
				throw new Exception(
						"Can't find update installer, can't continue");
			}

			File utilFile = new File(utilsDir + File.separator
					+ updateInstaller.getName());

			copyFile(updateInstaller, utilFile);

			String cmdArgs[] = new String[1];
			cmdArgs[0] = updateInstaller.getAbsolutePath();

			RunHelper.RC rc = RunHelper.runCmd(cmdArgs);
			if (rc.cmds != null && rc.cmds.length > 0) {
				log("Main: Find file to run " + cmdArgs[0]);
				for (int c = 0; c < rc.cmds.length; c++) {
					log("Main: exec cmdargs[" + c + "] "
							+ rc.cmds[c]);
				}
			}
			log("Main: exit code " + rc.exitCode);
			File file = propertiesFile.toFile();
			if (!file.exists()) {
				log("UpdateInstaller didn't run, can't continue");
				throw new Exception("UpdateInstaller didn't generate properties file, can't continue");
			}
			createLocalRepo(newRepoDir, propertiesFile);
		} catch (IOException e) {
			log("ioexception " + e.getMessage());
			e.printStackTrace();
			return new Status(IStatus.ERROR, "com.ti.ccstudio.p2.actions",
					"Cannot execute " + updateInstaller);
		} catch (Exception e) {
			log("general exception " + e.getMessage());
			e.printStackTrace();
			return new Status(IStatus.ERROR, "com.ti.ccstudio.p2.actions",
					"Cannot install, please check " + logFileName
							+ " for more details.");
		} finally {
			close();
		}
		return Status.OK_STATUS;
	}

	/**
	 * Copying utils into downloads first lets an installer shipped in utils compete with
	 * downloaded ones in the version search.
	 */
	private File findUpdateInstaller(File utilsDir, File downloadsDir) {

		copyFiles(utilsDir, downloadsDir);

		// search for and identify the highest version to run
		return findHighestFileToRun(downloadsDir);
	}

	private void createLogFile() {
		// initialize logging
		try {
			// Append mode keeps entries from earlier runs and the PrintWriter flushes on every
			// println; if opening fails, out is left unchanged and messages go wherever log
			// currently sends them.
			logFile = new FileWriter(logFileName, true);
			out = new PrintWriter(logFile, true);
		} catch (IOException e) {
			System.out.println("Unable to create logfile " + logFileName + ":"
					+ e.getMessage());
		}
	}

	private void setLocalVariables() {

		// For an install folder of /opt/ccs this yields /opt/ccs/utils, /opt/ccs/downloads and
		// /opt/ccs/downloads/featurerepo, with the .properties and .log files inside downloads.
		utilsDirName = eclipseDir.getAbsolutePath() + File.separator + UTILS;
		downloadsDirName = eclipseDir.getAbsolutePath() + File.separator
				+ DOWNLOADS;
		repoDirName = downloadsDirName + File.separator + "featurerepo";
		propertiesFileName = downloadsDirName + File.separator
				+ "ccs_p2_updates.properties";
		logFileName = downloadsDirName + File.separator + "ccs_p2_updates.log";
		propertiesFile = new Path(propertiesFileName);

	}

	/**
	 * Loads a properties file with lock protection.
	 * 
	 * @param path
	 *            the properties file to load
	 * @return the properties from the given file or an empty properties
	 *         instance
	 */
	private synchronized Properties loadProperties(IPath path)
			throws ProvisionException {
		Properties properties = new Properties();
		File file = path.toFile();
		// A missing file is not an error: an empty Properties comes back and createLocalRepo then
		// mirrors nothing.
		if (file.exists()) { // only try to read it if it exists
			InputStream in = null;
			try {
				FileInputStream fis = new FileInputStream(file);
				in = new BufferedInputStream(fis);

				FileChannel channel = fis.getChannel();
				// A shared lock over the whole file range, because the channel is read-only and an
				// exclusive lock would need write access; it is held only while loading.
				FileLock lock = channel.lock(0, Long.MAX_VALUE, true);
				try {
					properties.load(in);
				} finally {
					lock.release();
				}
			} catch (Exception e) {
				log(e.getMessage());
				// Any failure, lock errors included, is logged and rethrown wrapped, which
				// execute's generic catch turns into an ERROR status.
				throw new ProvisionException(e.getMessage(), e);
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (Exception e) {
					// ignore exception
				}
			}
		}
		return properties;
	}

	private void createLocalRepo(File repoDir, IPath propertiesFile)
			throws ProvisionException, URISyntaxException {
		int i = 1;
		repoDir.mkdirs();

		// load the properties
		Properties properties = loadProperties(propertiesFile);

		// iterate starting with the suffix of 1 until either one of the iu's
		// or repo's is missing
		while (true) {
			String ius = (String) properties.get(IUS + i);
			String repo = (String) properties.get(REPOS + i);
			if (ius == null || repo == null) {
				break;
			}

			List<String> iusList = new ArrayList<String>();
			// Example: ius_1=com.a,com.b.feature.group gives com.a.feature.group and
			// com.b.feature.group; the unescaped dots in the pattern match any character.
			StringTokenizer iusST = new StringTokenizer(ius, ",");
			while (iusST.hasMoreTokens()) {
				String iu = iusST.nextToken();
				if (!(iu.matches(".*.feature.group$"))) {
					iu = iu.concat(".feature.group");
				}
				iusList.add(iu);
			}
			// Now try to copy
			mirrorSource(repo, iusList, repoDir);
			i++;
		}

	}

	/**
	 * p2 engine roll back
	 * 
	 * The file repository is deleted.
	 */
	public IStatus undo(Map<String, Object> parameters) {
		// Rebuilds the featurerepo path from the install folder without setLocalVariables, so it
		// works on an instance whose execute never ran.
		eclipseDir = new File((String) parameters.get(INSTALLFOLDER));
		File repoDir = new File(eclipseDir.getAbsolutePath()
				+ File.separator + DOWNLOADS + File.separator + "featurerepo");
		RunInstallerAction.deleteDirectory(repoDir);
		return Status.OK_STATUS;
	}

	/**
	 * Static and usable before the log file is opened or after it is closed; a new
	 * SimpleDateFormat per call avoids sharing that non-thread-safe formatter.
	 */
	public static void log(String text) {
		if (out != null) {
			out.println(getTimeStamp() + ": " + text);
			out.flush();
		} else {
			System.out.println(getTimeStamp() + ": " + text);
		}
	}

	public static String getTimeStamp() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
				.format(new Date());
	}

	private void mirrorSource(String repo, List<String> iusList,
			File repoDir) throws ProvisionException, URISyntaxException {
		List<IInstallableUnit> ius = null;
		Collection<? extends IInstallableUnit> featureIU = null;
		ProvisionException failure = null;

		// set the destination repo
		RepositoryDescriptor destinationRepo = new RepositoryDescriptor();
		// All IUs of this call go into one file-based destination repository given by its URI.
		destinationRepo.setLocation(repoDir.toURI());

		// get the agent
		ServiceReference<?> sr = Activator.scontext
				.getServiceReference(IProvisioningAgentProvider.SERVICE_NAME);
		IProvisioningAgentProvider agentProvider = (IProvisioningAgentProvider) Activator.scontext
				.getService(sr);

		if (agentProvider != null) {
			agent = agentProvider.createAgent(null); // self
			if (agent != null) {

				// Each IU gets its own MirrorApplication and a fresh repository load, and the
				// finally removes the repository from the manager after every IU.
				for (String iu : iusList) {
					MirrorApplication mirror = new MirrorApplication();
					URI featureLocation = new URI(repo);
					IMetadataRepositoryManager metadataManager = (IMetadataRepositoryManager) agent
							.getService(IMetadataRepositoryManager.SERVICE_NAME);
					IMetadataRepository metadataRepo = metadataManager
							.loadRepository(featureLocation,
									new NullProgressMonitor());
					try {
						RepositoryDescriptor sourceRepo = new RepositoryDescriptor();
						sourceRepo.setLocation(featureLocation);
						mirror.addSource(sourceRepo);
						// Query for IU that match user's selection
						featureIU = metadataRepo.query(
								QueryUtil.createIUQuery(iu),
								new NullProgressMonitor()).toSet();
						ius = new ArrayList<IInstallableUnit>(featureIU);
						mirror.addDestination(destinationRepo);
						mirror.setSourceIUs(ius);
						mirror.setRaw(true);
						IStatus status = null;
						try {
							status = mirror.run(new NullProgressMonitor());
							if (!status.isOK()) {
								for (IStatus stat : status.getChildren()) {
									log("Unable to complete mirror for " + ius
											+ ": " + stat.getMessage());
								}
								// Only ERROR severity becomes a failure; warnings and info are
								// just logged, and a later error overwrites an earlier one, so
								// only the last is thrown.
								if (status.matches(IStatus.ERROR)) {
									failure = new ProvisionException(status);
								}
							} else {
								log("Mirrored " + ius + ": "
										+ status.getMessage());
							}
						} catch (NullPointerException e) {
							log("caught a nullpointer exception: "
									+ e.getMessage());
							e.printStackTrace();
							failure = new ProvisionException(
									"Unable to complete mirror for " + ius, e);
						}
					} finally {
						// Always remove the repository from the manager.
						metadataManager.removeRepository(featureLocation);
					}
				}
				agent.stop();

			} else {
				log("Could not create agent");
			}
			// release the service
			Activator.scontext.ungetService(sr);
		} else {
			// Logs which lookup step failed; this branch throws nothing, so the caller continues
			// with the next pair.
			if (sr == null) {
				log("Could not Service reference: "
						+ IProvisioningAgentProvider.SERVICE_NAME);
			}
			if (agentProvider == null) {
				log("Could not retrieve agent provider");
			}
		}
		// Thrown only after the loop, the agent stop and the service release, so one failed IU
		// does not stop the rest from being mirrored.
		if (failure != null) {
			throw failure;
		}

	}

	// used to remove the local feature repo
	public static boolean deleteDirectory(File path) {
		// Depth-first: contents go before the directory itself because a non-empty directory can't
		// be deleted; returns false when the path is absent or the final delete fails.
		if (path.exists()) {
			File[] files = path.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		return (path.delete());
	}

	/**
	 * Setting out to null makes later log calls fall back to standard output and lets
	 * createLogFile open a fresh writer.
	 */
	public static void close() {
		if (out != null) {
			out.flush();
			out.close();
			out = null;
		}
	}

	/**
	 * Only the top level of downloads is checked, and the first name ending in _manifest.xml is
	 * enough.
	 */
	private static boolean findManifest(File downloadsDir) {

		if (downloadsDir == null) {
			return false;
		}
		File files[] = downloadsDir.listFiles();
		if (files == null) {
			return false;
		}
		boolean found = false;
		for (File f : files) {
			if (f.getName().endsWith("_manifest.xml")) {
				log("found manifest file " + f.getAbsolutePath());
				found = true;
				break;
			}
		}
		return found;
	}

	private void copyFiles(File fromDir, File toDir) {
		if (fromDir == null || toDir == null) {
			return;
		}
		File[] files = fromDir.listFiles();
		if (files == null || files.length == 0) {
			return;
		}
		for (File file : files) {
			String fn = file.getName();
			File dest = new File(toDir, fn);
			copyFile(file, dest);
			// A file counts as executable by extension, or else by the source's own executable
			// bit; matches mark the copy executable for all users, since ownerOnly is false.
			boolean canexe = fn.endsWith(".exe") || fn.endsWith(".bin")
					|| fn.endsWith(".bat") || fn.endsWith(".sh");
			if (!canexe) {
				try {
					canexe = file.canExecute();
				} catch (Exception e1) {
					log(e1.getMessage());
				}
			}
			if (canexe) {
				try {
					dest.setExecutable(true, false);
				} catch (Exception e1) {
					log(e1.getMessage());
				}
			}
		}
	}

	/**
	 * Failures are logged, never thrown, so callers carry on even when a copy fails; an existing
	 * destination is truncated and overwritten.
	 */
	private static void copyFile(File source, File dest) {
		FileChannel inputChannel = null;
		FileChannel outputChannel = null;
		try {
			log("copyFile: " + source.getAbsolutePath() + " to "
					+ dest.getAbsolutePath());
			inputChannel = new FileInputStream(source).getChannel();
			outputChannel = new FileOutputStream(dest).getChannel();
			outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
		} catch (FileNotFoundException e1) {
			log("RunInstallerAction: unable to copyFile: "
					+ source.getAbsolutePath() + " to "
					+ dest.getAbsolutePath());
		} catch (IOException e1) {
			log(e1.getMessage());
		} finally {
			try {
				if (inputChannel != null) {
					inputChannel.close();
				}
			} catch (IOException e) {
				log(e.getMessage());
			}
			try {
				if (outputChannel != null) {
					outputChannel.close();
				}
			} catch (IOException e) {
				log(e.getMessage());
			}
		}
	}

	/**
	 * Compares element by element up to the shorter length and returns -1, 0 or 1; the only caller
	 * passes five-element arrays, so lengths match.
	 */
	private static int cmp(int[] a, int[] b) {
		for (int i = 0; i < a.length && i < b.length; i++) {
			if (a[i] < b[i]) {
				return -1;
			} else if (a[i] > b[i]) {
				return 1;
			}
		}
		return 0;
	}


	/**
	 * Picks the file in the top level of a folder whose ccs_update_ name carries the highest
	 * version, or null if none matches or the folder can't be listed.
	 */
	private static File findHighestFileToRun(File searchFromDir) {

		if (searchFromDir == null) {
			return null;
		}
		File files[] = searchFromDir.listFiles();
		if (files == null) {
			return null;
		}

		// Starts at all zeros, and a file replaces the current best only when strictly greater, so
		// on a tie the first file in listing order stays.
		int highest[] = new int[5];
		File highestfile = null;
		// The whole name must match: three required numbers, an optional fourth, and an optional
		// .exe, .bin, .bat or .sh extension, giving five groups.
		Pattern p = Pattern
				.compile("ccs_update_(\\d+)\\.(\\d+)\\.(\\d+)(?:\\.(\\d+))?(\\.exe|\\.bin|\\.bat|\\.sh)?$");
		for (File file : files) {
			if (!file.isFile()) {
				continue;
			}
			String filename = file.getName();
			Matcher m = p.matcher(filename);
			if (m.matches()) {
				// Groups 1 to 4 fill ver[0..3], with a missing fourth left at 0; group 5 fills
				// ver[4] with 0 for .exe, .bin or no extension and 1 for .bat or .sh. Example:
				// ccs_update_1.2.3.exe gives [1,2,3,0,0] and ccs_update_1.2.3.4.sh gives
				// [1,2,3,4,1], which wins at index 3.
				int gcount = m.groupCount();
				int ver[] = new int[5];
				for (int g = 1; g <= gcount; g++) {
					String t = m.group(g);
					if (g < gcount) {
						if (t != null) {
							try {
								// A number too large for int throws here and leaves that position
								// at 0.
								ver[g - 1] = Integer.parseInt(t);
							} catch (NumberFormatException e) {
								// ignore
							}
						}
					} else {
						if (".exe".equals(t) || ".bin".equals(t) || t == null) {
							ver[g - 1] = 0;
						} else {
							ver[g - 1] = 1;
						}
					}
				}
				if (cmp(highest, ver) == -1) {
					highest = ver;
					highestfile = file;
				}
			}
		}
		return highestfile;
	}
}
