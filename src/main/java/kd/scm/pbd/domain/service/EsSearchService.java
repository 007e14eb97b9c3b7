package kd.scm.pbd.domain.service;

import kd.scm.common.es.storage.EsResultVo;
import kd.scm.common.es.storage.EsSearchParam;
import kd.scm.pbd.domain.model.esconfig.EsConfig;

/**
 * Searches the index of a search configuration.
 */
public interface EsSearchService {
	/**
	 * Returns one page of hits matching all filters of the parameter.
	 */
	EsResultVo search(EsSearchParam esSearchParam, EsConfig esConfig);
}
