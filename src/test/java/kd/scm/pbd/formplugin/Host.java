package kd.scm.pbd.formplugin;

import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;

/** The host's part in tests: opens a form with custom parameters given as key, value pairs. */
public final class Host {
	private Host() {
	}

	public static FormView open(String formId, Object pkId, AbstractFormPlugin plugin, Object... params) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(formId);
		parameter.setPkId(pkId);
		// Parameters are read as key/value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < params.length; i += 2) {
			parameter.setCustomParam((String) params[i], params[i + 1]);
		}
		return new FormView(parameter, plugin);
	}

	/**
	 * Opens the form without a primary key.
	 */
	public static FormView open(String formId, AbstractFormPlugin plugin, Object... params) {
		return open(formId, null, plugin, params);
	}
}
