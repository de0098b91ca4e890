package com.caltenia.util.thymeleaf;

import org.thymeleaf.TemplateEngine;
import org.thymeleaf.templatemode.StandardTemplateModeHandlers;
import org.thymeleaf.templateresolver.FileTemplateResolver;

/**
 * A static singleton that holds an instance of Thymeleaf {@link TemplateEngine}
 * configured with a file template resolver in {@code XML} template mode.
 * <p>
 * Template files are usual XML files, containing Thymeleaf expressions.
 */
public class XmlTemplateEngine {
	
	private static final XmlTemplateEngine INST = new XmlTemplateEngine();
	
	private TemplateEngine engine;
	
	private XmlTemplateEngine() {
		FileTemplateResolver templateResolver = new FileTemplateResolver();
		templateResolver.setTemplateMode(StandardTemplateModeHandlers.XML
				.getTemplateModeName());
		// Caching is off, so each template is re-read from disk on every use and file edits take
		// effect without a restart.
		templateResolver.setCacheable(false);
		
		TemplateEngine local = new TemplateEngine();
		local.setTemplateResolver(templateResolver);
		this.engine = local;
	}
	
	/**
	 * Returns the one shared engine; the instance is built once when the class loads.
	 */
	public static TemplateEngine get() {
		return INST.engine;
	}
	
}
