package flash.tools.debugger;

import flash.localization.ILocalizer;

import java.util.ResourceBundle;

/** Replacement of the debugger API's localizer: reads the bundle that its prefix, less the final dot, names. */
public class DebuggerLocalizer implements ILocalizer {
	private ResourceBundle m_bundle;

	public DebuggerLocalizer(String prefix) {
		m_bundle = ResourceBundle.getBundle(prefix.substring(0, prefix.length() - 1));
	}

	public String getLocalizedText(String id) {
		return m_bundle.containsKey(id) ? m_bundle.getString(id) : null;
	}
}
