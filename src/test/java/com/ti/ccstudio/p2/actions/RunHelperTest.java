package com.ti.ccstudio.p2.actions;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class RunHelperTest {
	@Test
	void windowsCommandsAreWrappedOnce() {
		String os = System.getProperty("os.name");
		System.setProperty("os.name", "Windows 10");
		try {
			assertArrayEquals(new String[] { "cmd.exe", "/c", "update.exe", "--list-updates", "true" },
					RunHelper.runCmd(new String[] { "update.exe", "--list-updates", "true" }).cmds);
			String[] wrapped = { "cmd.exe", "/c", "update.exe" };
			assertArrayEquals(wrapped, RunHelper.runCmd(wrapped).cmds);
		} finally {
			System.setProperty("os.name", os);
		}
	}
}
