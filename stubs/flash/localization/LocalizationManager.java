package flash.localization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Replacement of the localization library: asks its localizers in turn and fills ${name} from the map. */
public class LocalizationManager {
	private List<ILocalizer> m_localizers = new ArrayList<ILocalizer>();

	public void addLocalizer(ILocalizer localizer) {
		m_localizers.add(localizer);
	}

	public String getLocalizedTextString(String id) {
		return getLocalizedTextString(id, null);
	}

	public String getLocalizedTextString(String id, Map args) {
		for (ILocalizer l : m_localizers) {
			String text = l.getLocalizedText(id);
			if (text == null)
				continue;
			if (args != null)
				for (Object key : args.keySet())
					text = text.replace("${" + key + "}", String.valueOf(args.get(key)));
			return text;
		}
		return null;
	}
}
