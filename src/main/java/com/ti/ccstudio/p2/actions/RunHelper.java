/*
 * Runs an external command to completion: runCmd wraps it in cmd.exe /c on Windows, waits for it
 * to exit, and returns the argument list actually run, the exit code and any throwable in an RC
 * holder.
 */
package com.ti.ccstudio.p2.actions;

class RunHelper {
	private static String getOsName() {
		return System.getProperty("os.name");
	}
	
	private static boolean isWindows() {
		return getOsName().startsWith("Windows");
	}
	
	static class RC {
		String[] cmds = null;
		int exitCode = 0;
		Throwable t = null;
	}
	
	static RC runCmd(String[] cmds) {
		RC rc = new RC();
		Process p;

		try {
			if (isWindows()) {
				cmds = convertCmdToUACCmd(cmds);
			}
			rc.cmds = cmds;
			// Output is merged and discarded so the child never stalls on a full pipe, and stdin
			// is closed at once so any read sees end-of-file.
			p = new ProcessBuilder(cmds).redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			p.getOutputStream().close();
			rc.exitCode = p.waitFor();
		} catch (Throwable t) {
			rc.exitCode = -1;
			rc.t = t;
		}

		return rc;
	}

	private static String[] convertCmdToUACCmd(String[] cmds) {
		// Wrap the command with "cmd.exe /c" if it is not already wrapped
		if (cmds.length >= 2 && "cmd.exe".equalsIgnoreCase(cmds[0]) //$NON-NLS-1$
				&& "/c".equalsIgnoreCase(cmds[1])) { //$NON-NLS-1$
			return cmds;
		}

		String[] uacCmds = new String[cmds.length + 2];
		uacCmds[0] = "cmd.exe"; //$NON-NLS-1$
		uacCmds[1] = "/c"; //$NON-NLS-1$
		System.arraycopy(cmds, 0, uacCmds, 2, cmds.length);
		return uacCmds;
	}
}
