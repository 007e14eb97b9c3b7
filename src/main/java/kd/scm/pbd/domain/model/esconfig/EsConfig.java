package kd.scm.pbd.domain.model.esconfig;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A search configuration (pbd_esconfig): the index entity whose records the index holds, and the region whose
 * services serve it.
 */
public class EsConfig {
	private final DynamicObject esConfigDyn;

	public EsConfig(DynamicObject esConfigDyn) {
		this.esConfigDyn = esConfigDyn;
	}

	public EsConfig(Long esConfigId) {
		// The config is loaded by id from the cache.
		this(BusinessDataServiceHelper.loadSingleFromCache(esConfigId, "pbd_esconfig"));
	}

	/** The number of the index entity, which also names the index; blank when none is chosen. */
	public String getIndexEntityNumber() {
		DynamicObject indexEntity = esConfigDyn.getDynamicObject("indexentity");
		// Search and index calls pass this number as the index name.
		return indexEntity == null ? "" : indexEntity.getString("number");
	}

	public String getRegion() {
		return esConfigDyn.getString("region");
	}
}
