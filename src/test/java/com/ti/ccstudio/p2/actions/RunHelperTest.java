/*
 * Checks two behaviours of RunHelper.runCmd: on Windows a command is wrapped in cmd.exe /c exactly
 * once, and a child process that writes a large amount of output still finishes.
 */
package com.ti.ccstudio.p2.actions;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class RunHelperTest {
	@Test
	void windowsCommandsAreWrappedOnce() {
		// the JDK reads os.name once, at the first start, for its launcher and DISCARD
		RunHelper.runCmd(new String[] { "true" });
		// os.name is changed only after that first call, and it is restored in finally so later
		// tests see the real value.
		String os = System.getProperty("os.name");
		System.setProperty("os.name", "Windows 10");
		try {
			assertArrayEquals(new String[] { "cmd.exe", "/c", "update.exe", "--list-updates", "true" },
					RunHelper.runCmd(new String[] { "update.exe", "--list-updates", "true" }).cmds);
			// A command that is already wrapped must come back unchanged, not prefixed a second
			// time.
			String[] wrapped = { "cmd.exe", "/c", "update.exe" };
			assertArrayEquals(wrapped, RunHelper.runCmd(wrapped).cmds);
		} finally {
			System.setProperty("os.name", os);
		}
	}

	@Test
	void outputBeyondThePipeBufferDoesNotBlock() {
		// A million bytes of output; if runCmd did not drain the output, the child would block and
		// the preemptive 30-second timeout would fail the test.
		assertEquals(0, assertTimeoutPreemptively(Duration.ofSeconds(30),
				() -> RunHelper.runCmd(new String[] { "sh", "-c", "head -c 1000000 /dev/zero" })).exitCode);
	}
}
