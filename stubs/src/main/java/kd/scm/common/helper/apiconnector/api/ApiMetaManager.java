// Stand-in for the supply-chain library's API metadata manager: the metadata of an API record in the store.
package kd.scm.common.helper.apiconnector.api;

import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ApiMetaManager {
    public static AbstractApiMeta getById(long id, String entityId) {
        return new AbstractApiMeta(BusinessDataServiceHelper.loadSingleFromCache(id, entityId)
                .getDynamicObjectCollection("inputs")) {
        };
    }
}
