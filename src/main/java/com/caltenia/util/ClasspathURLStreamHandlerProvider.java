package com.caltenia.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;

/**
 * Serves the "classpath:" URLs that XmlUtils gives its schemas, so that their imports resolve:
 * classpath:xsd/a.xsd is the resource xsd/a.xsd of the context class loader.
 */
public class ClasspathURLStreamHandlerProvider extends URLStreamHandlerProvider {

	@Override
	public URLStreamHandler createURLStreamHandler(String protocol) {
		// Other protocols get null, so the platform falls back to its own handlers for them.
		if (!"classpath".equals(protocol))
			return null;
		return new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL u) throws IOException {
				// ClassLoader resource names have no leading slash, so classpath:/xsd/a.xsd and
				// classpath:xsd/a.xsd name the same resource.
				URL resource = Thread.currentThread().getContextClassLoader().getResource(u.getPath().replaceFirst("^/+", ""));
				// A missing resource fails with the URL in the message instead of returning a
				// connection.
				if (resource == null)
					throw new FileNotFoundException(u.toString());
				return resource.openConnection();
			}
		};
	}
}
