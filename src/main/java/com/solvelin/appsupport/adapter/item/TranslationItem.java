package com.solvelin.appsupport.adapter.item;

/**
 * One translatable string resource: its English text and its text in the language being translated.
 */
public class TranslationItem extends Item {
	/**
	 * Serial version UID for TranslationItem.
	 */
	private static final long serialVersionUID = 6588665523060303973L;

	/**
	 * Id of the string resource; name is its resource entry name.
	 */
	public int resourceId;
	public String englishString;
	/**
	 * Text being edited.
	 */
	public String foreignString;
	/**
	 * Text the app shows now, the user's translation included; changes are measured against it.
	 */
	public String savedForeignString;
	/**
	 * Text the app ships for the language, without the user's translation.
	 */
	public String appForeignString;
	/**
	 * The user has a stored translation for this string.
	 */
	public boolean translated;
	/**
	 * foreignString differs from savedForeignString.
	 */
	public boolean modified;

	public TranslationItem(String name, int resourceId, String englishString) {
		super(name, false);
		this.resourceId = resourceId;
		this.englishString = englishString;
	}

	/**
	 * Sets the current text as both the saved and the edited text, so the item is unmodified.
	 * @param savedString
	 */
	public void setSavedString(String savedString) {
		savedForeignString = savedString;
		foreignString = savedString;
		modified = false;
	}

	public void setTranslated(boolean translated) {
		this.translated = translated;
	}

	public void setForeignString(String foreignString) {
		this.foreignString = foreignString;
		validateForeignString();
	}

	/**
	 * Updates modified from the edited text.
	 */
	public void validateForeignString() {
		modified = !foreignString.equals(savedForeignString);
	}

	/**
	 * An emptied translation: saving removes it.
	 */
	public boolean isDeleted() {
		return foreignString.length() == 0;
	}

	/**
	 * Whether the name, English or edited text contains query, ignoring case.
	 * @param query lowercase text
	 */
	public boolean contains(String query) {
		return name.toLowerCase().contains(query)
				|| englishString.toLowerCase().contains(query)
				|| foreignString.toLowerCase().contains(query);
	}
}
