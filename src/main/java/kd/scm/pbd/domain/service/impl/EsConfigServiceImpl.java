/*
 * Hands the index entity number of a search configuration to EsEngine, which reads that index's
 * mapping or updates its settings; a configuration without an index entity passes a blank name.
 */
package kd.scm.pbd.domain.service.impl;

import java.util.Map;

import kd.scm.common.es.EsEngine;
import kd.scm.pbd.domain.model.esconfig.EsConfig;
import kd.scm.pbd.domain.service.EsConfigService;

/**
 * Reads and updates the index that a search configuration names.
 */
public class EsConfigServiceImpl implements EsConfigService {
	@Override
	public Map<String, Object> getIndexMapping(EsConfig esConfig) {
		return EsEngine.getMapping(esConfig.getIndexEntityNumber());
	}

	@Override
	public void updateIndexSetting(EsConfig esConfig, Map<String, Object> settings) {
		EsEngine.updateSettings(esConfig.getIndexEntityNumber(), settings);
	}
}
