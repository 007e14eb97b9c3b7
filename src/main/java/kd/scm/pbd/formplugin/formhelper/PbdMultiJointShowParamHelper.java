package kd.scm.pbd.formplugin.formhelper;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/** <p>多系统对接：选择微服务、场景适配插件的列表</p> */
public final class PbdMultiJointShowParamHelper {

    private PbdMultiJointShowParamHelper() {
    }

    /**
     * <p>微服务配置（pbd_mserviceconfig）选择列表，有业务云、业务应用时按其过滤</p>
     *
     * @param bizCloudId 业务云id
     * @param bizAppId 业务应用id
     * @param closeCallBack 关闭回调
     * @return 列表参数
     */
    public static ListShowParameter showMServiceConfigList(final String bizCloudId, final String bizAppId,
            final CloseCallBack closeCallBack) {
        // A blank cloud or app id drops that filter, so the list shows configurations of every
        // cloud or app.
        return showLookUpList("pbd_mserviceconfig", closeCallBack, "bizcloud", bizCloudId, "bizapp", bizAppId);
    }

    /**
     * <p>场景适配插件（pbd_jointscenestd）选择列表，有渠道类型、场景时按其过滤</p>
     *
     * @param channelTypeId 渠道类型id
     * @param sceneId 场景id
     * @param closeCallBack 关闭回调
     * @return 列表参数
     */
    public static ListShowParameter showJointScenePluginList(final String channelTypeId, final String sceneId,
            final CloseCallBack closeCallBack) {
        // A blank channel type or scene id drops that filter in the same way.
        return showLookUpList("pbd_jointscenestd", closeCallBack, "channeltype", channelTypeId, "pluginscene", sceneId);
    }

    /** A modal single-select picker list of an entity, filtered by each field whose value is not blank. */
    private static ListShowParameter showLookUpList(final String entityNumber, final CloseCallBack closeCallBack,
            final String... fieldValues) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId(entityNumber);
        listShowParameter.setLookUp(true);
        listShowParameter.setMultiSelect(false);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The arguments are read as field, value pairs and must be of even length. With an odd
        // count, the last field reads past the end of the array.
        for (int i = 0; i < fieldValues.length; i += 2) {
            // A blank value means no filter on that field, not a filter on an empty value.
            if (StringUtils.isNotBlank(fieldValues[i + 1])) {
                listShowParameter.getListFilterParameter().getQFilters()
                        .add(new QFilter(fieldValues[i], "=", fieldValues[i + 1]));
            }
        }
        listShowParameter.setCloseCallBack(closeCallBack);
        return listShowParameter;
    }
}
