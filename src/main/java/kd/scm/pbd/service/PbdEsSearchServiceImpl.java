package kd.scm.pbd.service;

import kd.scm.common.es.storage.EsResultVo;
import kd.scm.common.es.storage.EsSearchParam;
import kd.scm.common.helper.apiconnector.api.util.Parser;
import kd.scm.pbd.domain.model.esconfig.EsConfig;
import kd.scm.pbd.domain.service.EsSearchService;
import kd.scm.pbd.domain.service.PbdDomainServiceFactory;

/**
 * The search service other forms reach through the dispatch (scm, pbd, PbdEsSearchService): a search on the index
 * of the search configuration given by its id.
 */
public class PbdEsSearchServiceImpl {
	public EsResultVo search(EsSearchParam esSearchParam, Object esConfigId) {
		// esConfigId may be any value Parser.toLong accepts. The configuration's region selects
		// which EsSearchService carries out the search.
		EsConfig esConfig = new EsConfig(Parser.toLong(esConfigId));
		return PbdDomainServiceFactory.serviceOf(EsSearchService.class, esConfig.getRegion()).search(esSearchParam,
				esConfig);
	}
}
