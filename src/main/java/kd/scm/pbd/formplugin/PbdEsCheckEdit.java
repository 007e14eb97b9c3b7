/*
 * Serves a check form opened for one search-engine configuration, whose id arrives as the custom
 * parameter esConfigId. After the check_mapping operation it loads the index mapping through the
 * region's EsConfigService. After search it builds a one-filter query from the form fields and
 * runs it through the region's EsSearchService. Both results are shown as pretty-printed JSON in
 * the code editor codeeditap. After returnfilter the same filter list goes back to the parent view
 * and the form closes, while the F7 listener narrows the query field lookup to fields of the
 * configuration's index entity.
 */
package kd.scm.pbd.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.es.storage.EsFilterField;
import kd.scm.common.es.storage.EsResultVo;
import kd.scm.common.es.storage.EsSearchParam;
import kd.scm.pbd.domain.model.esconfig.EsConfig;
import kd.scm.pbd.domain.service.EsConfigService;
import kd.scm.pbd.domain.service.EsSearchService;
import kd.scm.pbd.domain.service.PbdDomainServiceFactory;

public class PbdEsCheckEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {

    /**
     * Custom parameter key read by all three id lookups; the opener must store a Long under it,
     * since the operation branches cast it to Long.
     */
    public static final String ES_CONFIG_ID = "esConfigId";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here is what lets beforeF7Select narrow the field lookup.
        BasedataEdit queryField = (BasedataEdit) getControl("queryField");
        queryField.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        if ("check_mapping".equals(afterDoOperationEventArgs.getOperateKey())) {
            Object esConfigId = this.getView().getFormShowParameter().getCustomParam(PbdEsCheckEdit.ES_CONFIG_ID);
            // Without a config id the operation leaves the editor untouched.
            if (esConfigId != null) {
                EsConfig esConfig = new EsConfig((Long) esConfigId);
                EsConfigService service = PbdDomainServiceFactory.serviceOf(EsConfigService.class, esConfig.getRegion());
                Map<String, Object> indexMapping = service.getIndexMapping(esConfig);

                CodeEdit codeEdit = (CodeEdit) getControl("codeeditap");
                // WriteMapNullValue keeps mapping entries whose value is null, so they still show
                // in the editor.
                codeEdit.setText(JSON.toJSONString(indexMapping, SerializerFeature.PrettyFormat,
                        SerializerFeature.WriteMapNullValue,
                        SerializerFeature.WriteDateUseDateFormat));
            }
        }

        if ("search".equals(afterDoOperationEventArgs.getOperateKey())) {
            Object esConfigId = this.getView().getFormShowParameter().getCustomParam(PbdEsCheckEdit.ES_CONFIG_ID);
            if (esConfigId != null) {
                EsConfig esConfig = new EsConfig((Long) esConfigId);
                EsSearchParam esSearchParam = buildSearchParam();

                EsSearchService service = PbdDomainServiceFactory.serviceOf(EsSearchService.class, esConfig.getRegion());
                EsResultVo esResultVo = service.search(esSearchParam, esConfig);
                // The target object is cleared before serializing so the JSON shown holds only the
                // rest of the result.
                esResultVo.setTargetDyn(null);

                CodeEdit codeEdit = (CodeEdit) getControl("codeeditap");
                codeEdit.setText(JSON.toJSONString(esResultVo, SerializerFeature.PrettyFormat,
                        SerializerFeature.WriteMapNullValue,
                        SerializerFeature.WriteDateUseDateFormat));
            }
        }

        if ("returnfilter".equals(afterDoOperationEventArgs.getOperateKey())) {
            // Unlike the other two operations, returnfilter needs no config id; it sends back
            // whatever filter the form holds, which may be an empty list.
            List<EsFilterField> esFilterFields = getEsFilterFields();

            getView().returnDataToParent(esFilterFields);
            getView().close();
        }
    }

    /**
     * Combines the filter list with the paging fields; pagenum and pagesize must hold Integer
     * values or the casts fail.
     */
    private EsSearchParam buildSearchParam() {
        EsSearchParam searchParam = new EsSearchParam();

        List<EsFilterField> esFilterFields = getEsFilterFields();

        searchParam.setEsFilterFields(esFilterFields);

        searchParam.setPageNum((Integer) getModel().getValue("pagenum"));
        searchParam.setPageSize((Integer) getModel().getValue("pagesize"));

        return searchParam;
    }

    /**
     * Builds at most one filter from queryfield, qcp and value: the chosen field's number becomes
     * the field name, a blank operator falls back to match, and the value is wrapped in a
     * one-element array. For example field number goodsid, blank qcp and value 5 give (goodsid,
     * match, [5]); with no field chosen the list is empty.
     */
    private List<EsFilterField> getEsFilterFields() {
        List<EsFilterField> esFilterFields = new ArrayList<>();
        DynamicObject queryfieldDyn = (DynamicObject) getModel().getValue("queryfield");
        String qcp = (String) getModel().getValue("qcp");
        if (StringUtils.isBlank(qcp)) {
            qcp = "match";
        }

        if (queryfieldDyn != null) {
            EsFilterField esFilterField = new EsFilterField(queryfieldDyn.getString("number"), qcp,
                    new Object[] {getModel().getValue("value")});
            esFilterFields.add(esFilterField);
        }
        return esFilterFields;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        BasedataEdit basedataEdit = (BasedataEdit) evt.getSource();
        // Only the queryfield lookup is narrowed: the configuration row is read from the
        // pbd_esconfig cache and only fields whose indexentity.id equals the config's are offered.
        // If the id or the row is missing, the lookup is left unfiltered.
        if ("queryfield".equals(basedataEdit.getKey())) {
            Object esConfigId = this.getView().getFormShowParameter().getCustomParam(PbdEsCheckEdit.ES_CONFIG_ID);
            if (esConfigId != null) {
                DynamicObject esConfigDyn =
                        BusinessDataServiceHelper.loadSingleFromCache(esConfigId, "pbd_esconfig");
                if (esConfigDyn != null) {
                    evt.addCustomQFilter(new QFilter("indexentity.id", QCP.equals,
                            esConfigDyn.getString("indexentity.id")));
                }
            }
        }

    }
}
