/*
 * A static helper that loads a config object from a file, picking X2O for ".xml" and Jackson for
 * ".json", and writes any object back as JSON.
 */
package com.caltenia.remoteObserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.caltenia.xplatform.X2O;
import com.caltenia.xplatform.XException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Config
{
	private Config(){}

	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

	/**
	 * The type is the text after the last dot of the absolute path, matched case-sensitively.
	 * "cfg.XML", a name without a dot, or "/etc/a.d/cfg" (type "d/cfg") all throw
	 * UnsupportedOperationException.
	 */
	public static<T> T getConfig(String path, Class<T> clazz) throws IOException, XException {
		final File configFile = new File(path);
		if (! configFile.exists())
			throw new FileNotFoundException();
		final int extensionPos = configFile.getAbsolutePath().lastIndexOf('.');
		
		switch (configFile.getAbsolutePath().substring(extensionPos + 1)) {
			case "xml":
				return clazz.cast(X2O.mapFromXML(configFile));
			case "json":
				return (OBJECT_MAPPER.readValue(new File(path), clazz));
		}

		throw new UnsupportedOperationException();
	}

	public static<T> T getConfig(File file, Class<T> clazz) throws IOException, XException {
		return getConfig(file.getAbsolutePath(), clazz);
	}

	/**
	 * Always writes JSON, whatever the file's extension.
	 */
	public static void createConfig(File file, Object cfgToWrite) throws IOException {
		OBJECT_MAPPER.writeValue(file, cfgToWrite);
	}
}
