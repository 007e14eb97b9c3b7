// Stand-in for the supply-chain library's data-handle channel types: the config form of a channel, from the store.
package kd.scm.common.helper.scdatahandle.args;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ScDataHandleConfigType {
    /** The form id that edits a data config of the channel (pbd_scdatachannel.configform); null for no channel. */
    public static String getChannelType(String scdatachannelId) {
        if (scdatachannelId == null) {
            return null;
        }
        DynamicObject channel = QueryServiceHelper.queryOne("pbd_scdatachannel", "configform",
                new QFilter[] {new QFilter("id", "=", scdatachannelId)});
        return channel == null ? null : channel.getString("configform");
    }
}
