package com.caltenia.i18n;

import java.util.Locale;
import java.util.Set;

/**
 * Translation of user texts. No translation tables are shipped, so every text is given back
 * as it is; a phrase asked for in another language than English is noted as untranslated.
 */
public final class I18n {
	private I18n() {
	}

	public static String getLanguage() {
		// The language of the JVM's default locale, such as "de", not that of the request.
		return Locale.getDefault().getLanguage();
	}

	public static String tr(String text) {
		return tr(text, getLanguage(), null);
	}

	public static String tr(String text, String language, Set<String> unTranslatedPhrases) {
		// Phrases are collected only when a set is given and the language is not "en"; a null text
		// is never added. The text is returned either way.
		if (text != null && unTranslatedPhrases != null && !"en".equals(language))
			unTranslatedPhrases.add(text);
		return text;
	}

	public static String tr2(String text, String context, String language) {
		return tr2(text, context, language, null);
	}

	/**
	 * The context has no effect, since only the text is looked at.
	 */
	public static String tr2(String text, String context, String language, Set<String> unTranslatedPhrases) {
		return tr(text, language, unTranslatedPhrases);
	}
}
