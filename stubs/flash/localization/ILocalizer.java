package flash.localization;

/** Replacement of the localization library: a source of texts by id. */
public interface ILocalizer {
	/** @return the text for id, or null when this localizer has none */
	String getLocalizedText(String id);
}
