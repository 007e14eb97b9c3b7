package kd.scm.pbd.domain.service;

import java.util.Map;

import kd.scm.pbd.domain.model.esconfig.EsConfig;

/**
 * The index of a search configuration: its mapping and its settings.
 */
public interface EsConfigService {
	/**
	 * This is the mapping of the index named by the config's index entity number.
	 */
	Map<String, Object> getIndexMapping(EsConfig esConfig);

	/** Updates the settings given (nested as the index keeps them); the others stay. */
	void updateIndexSetting(EsConfig esConfig, Map<String, Object> settings);
}
