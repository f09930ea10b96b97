package com.solvelin.appsupport.adapter.item;

import java.util.Locale;

/**
 * Language or regional language offered for choice. The code is null for the placeholder entries.
 */
public class LanguageItem extends Item {
	/**
	 * Serial version UID for LanguageItem.
	 */
	private static final long serialVersionUID = 1675202979666689420L;

	/**
	 * Locale code, e.g. "pt" or "pt_BR"; null for a placeholder.
	 */
	public String code;
	public String title;
	public String subtitle;
	/**
	 * Lists sort by this first, lowest first; locales get 0.
	 */
	public int sortPriority;

	public LanguageItem(String code, String title, String subtitle, boolean checked, int sortPriority) {
		super(title, checked);
		this.code = code;
		this.title = title;
		this.subtitle = subtitle;
		this.sortPriority = sortPriority;
	}

	/**
	 * Titled with the locale's name in the current language, subtitled with its own name for itself.
	 * @param locale
	 */
	public LanguageItem(Locale locale) {
		this(locale.toString(), locale.getDisplayName(), locale.getDisplayName(locale), false, 0);
	}

	@Override
	public String toString() {
		return title;
	}
}
