/*
 * Checks that Log writes formatted lines into per-day files below the project's log directory, and
 * that LogDeleter removes aged files and the folders they leave empty.
 */
package com.caltenia.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class LogTest {
	private static final File LOG_DIR = new File(System.getenv("PROJECTDIR"), Log.TARGET_LOG_DIRECTORY);

	@Test
	public void linesGoToTheDailyFile() throws Exception {
		Log log = new Log("logtest");
		log.note(null, "hello %s", "world");
		// addCode puts the code in parentheses before the message.
		log.error(null, Log.addCode("E1", "broken %d"), 5);
		// The "l(3)" tag marks a detail level that the default settings do not write, so this line
		// must be missing.
		log.note("l(3)", "too detailed");
		File file = new File(Log.getFileName("logtest", System.currentTimeMillis()));
		assertTrue(file.getPath().startsWith(LOG_DIR.getPath()));
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("NOTE: hello world"));
		assertTrue(text, text.contains("ERROR: (E1) broken 5"));
		assertFalse(text, text.contains("too detailed"));
	}

	@Test
	public void logDeleterRemovesOldFilesAndEmptyFolders() throws Exception {
		File oldDir = new File(LOG_DIR, "2001/01/01");
		oldDir.mkdirs();
		File oldFile = new File(oldDir, "old.log");
		Files.write(oldFile.toPath(), "old".getBytes(StandardCharsets.UTF_8));
		// The file is made 400 days old, past the age at which the deleter is expected to remove
		// files.
		oldFile.setLastModified(System.currentTimeMillis() - 400L * 24 * 3600 * 1000);
		File newFile = new File(LOG_DIR, "2001/new.log");
		Files.write(newFile.toPath(), "new".getBytes(StandardCharsets.UTF_8));

		LogDeleter.main(new String[0]);

		assertFalse(oldFile.exists());
		// Removing the file empties 2001/01/01 and then 2001/01, so both go; 2001 stays because
		// new.log is in it.
		assertFalse(new File(LOG_DIR, "2001/01").exists());
		assertTrue(newFile.exists());
		assertEquals("new", new String(Files.readAllBytes(newFile.toPath()), StandardCharsets.UTF_8));
	}
}
