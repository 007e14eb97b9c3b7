// Stand-in for the supply-chain library's system joint channel helper: the default channel, read from the store.
package kd.scm.common.systemjoint;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SystemJointChannelHelper {
    /** The joint channel (pbd_jointchannel) marked as the default, with its channel type; null when none is. */
    public static DynamicObject getDefaultJointChannelData() {
        return BusinessDataServiceHelper.loadSingle("pbd_jointchannel", "jointchanneltype",
                new QFilter[] {new QFilter("isdefault", "=", true)});
    }
}
