/*
 * Edits the index settings of one search-engine configuration as a tree of key and value rows. On
 * new data it parses the JSON passed in the setting custom parameter and builds one row per key,
 * recursing into nested objects and arrays so that structures become STRUCT rows. Rows whose key
 * is not in the comma-separated field_update field are locked, and so is every STRUCT row. After
 * update_setting the editable rows are folded back into a nested map through their id and pid
 * links. That map goes to the region's EsConfigService for the configuration named by the
 * esconfigid custom parameter.
 */
package kd.scm.pbd.formplugin;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.scm.pbd.domain.model.esconfig.EsConfig;
import kd.scm.pbd.domain.service.EsConfigService;
import kd.scm.pbd.domain.service.PbdDomainServiceFactory;

public class PbdEsSettingEdit extends AbstractBasePlugIn {

    private static final String TREEENTRYENTITY = "treeentryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String setting = (String) getView().getFormShowParameter().getCustomParam("setting");
        if(StringUtils.isEmpty(setting)){
            return;
        }
        Object res = parseJson2Map(setting);
        getModel().beginInit();
        // Existing rows are removed first so the tree is rebuilt from the setting alone, with all
        // writes inside the model's init state.
        getModel().deleteEntryData(TREEENTRYENTITY);
        autoCreateEntry(res, 0, Boolean.FALSE);
        getModel().endInit();
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) getView().getControl(TREEENTRYENTITY);
        // Expanding the tree shows the nested setting rows at once.
        treeEntryGrid.setCollapse(false);
        getView().updateView();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        if ("update_setting".equals(afterDoOperationEventArgs.getOperateKey())) {
            String fieldUpdate = (String) getModel().getValue("field_update");
            Set<String> canUpdateFields = new HashSet<>(16);
            // field_update holds comma-separated keys; blank pieces, such as those left by a
            // trailing comma, are dropped, so a,b, yields {a, b}.
            if (!StringUtils.isEmpty(fieldUpdate)) {
                canUpdateFields.addAll(Arrays.asList(fieldUpdate.split(",")));
            }
            canUpdateFields.removeIf(StringUtils::isEmpty);
            //index-setting
            Map<String, Object> settingsMap = new HashMap<>();
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(TREEENTRYENTITY);
            Set<String> subFieldKeySet = new HashSet<>();
            Map<Long,String> idFieldKeyMap = new HashMap<>();
            // A row reaches the map only if its key is editable. A STRUCT row contributes an empty
            // map, and a child is added to its parent's map when the parent row was read earlier
            // and kept; such child keys are marked for removal from the top level. For example
            // parent index (STRUCT, id 1) and child refresh_interval (pid 1, value 1s) give
            // {index={refresh_interval=1s}}.
            for (DynamicObject entry : entryEntity) {
                String fieldKey = entry.getString("fieldkey");
                if (!canUpdateFields.contains(fieldKey)) {
                    continue;
                }
                String fieldType = entry.getString("fieldtype");
                // Values are read back as strings whatever their fieldtype, so booleans and
                // numbers are sent as text.
                Object value = entry.getString("fieldvalue");
                long id = entry.getLong("id");
                long pid = entry.getLong("pid");
                idFieldKeyMap.put(id, fieldKey);
                if ("STRUCT".equals(fieldType)) {
                    value = new HashMap<>();
                }
                settingsMap.put(fieldKey, value);
                if (pid != 0) {
                    Map<String,Object> parentValue = (Map<String, Object>) settingsMap.get(idFieldKeyMap.get(pid));
                    if(parentValue != null){
                        parentValue.put(fieldKey,value);
                        subFieldKeySet.add(fieldKey);
                    }
                }
            }

            // Removing nested keys by name leaves only top-level settings in the map sent to the
            // service.
            subFieldKeySet.forEach(settingsMap::remove);

            EsConfig esConfig = new EsConfig((Long) getView().getFormShowParameter().getCustomParam("esconfigid"));
            // No update call is made when no editable row was found.
            if(!settingsMap.isEmpty()){//收搜待更新参数
                EsConfigService esConfigService = PbdDomainServiceFactory.serviceOf(EsConfigService.class, esConfig.getRegion());
                esConfigService.updateIndexSetting(esConfig, settingsMap);
            }
        }
    }

    /**
     * Builds rows for a parsed value: each map entry gets a row, inserted at rowIndex when
     * isInsert is true and appended otherwise, with its key set and its row locked unless the key
     * is editable. Null input adds nothing.
     */
    private void autoCreateEntry(Object res, int rowIndex, boolean isInsert) {
        if (Objects.isNull(res)) {
            return;
        }
        if (res instanceof Map) {
            int index;
            TreeEntryGrid treeEntryGrid = (TreeEntryGrid) getControl(TREEENTRYENTITY);
            String fieldUpdate = (String) getModel().getValue("field_update");
            Set<String> canUpdateFields = new HashSet<>(16);
            if (!StringUtils.isEmpty(fieldUpdate)) {
                canUpdateFields.addAll(Arrays.asList(fieldUpdate.split(",")));
            }
            Map<String, Object> map = (Map<String, Object>) res;
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (isInsert) {
                    index = getModel().insertEntryRow(TREEENTRYENTITY, rowIndex);
                } else {
                    index = getModel().createNewEntryRow(TREEENTRYENTITY);
                }
                getModel().setValue("fieldkey", key, index);

                if (!canUpdateFields.contains(key)) {
                    treeEntryGrid.setRowLock(true, new int[]{index});
                }

                resolveValue(value, index);
            }
        } else if (res instanceof List) {
            List<Object> list = (List<Object>) res;
            if (CollectionUtils.isEmpty(list)) {
                return;
            }
            // Only the first element of a list is turned into rows, always in insert mode, so an
            // array of objects shows the shape of its first item; an empty list adds nothing.
            autoCreateEntry(list.get(0), rowIndex, Boolean.TRUE);
        }
    }

    /**
     * Sets the row type from the Java type fastjson produced: lists and maps become locked STRUCT
     * rows whose content is built by recursion, Boolean gives boolean, BigDecimal gives decimal,
     * and anything else, including whole numbers parsed as Integer, is typed string. For example
     * {"number_of_shards":3} gives a string row.
     */
    private void resolveValue(Object value, int index) {
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) getControl(TREEENTRYENTITY);
        if(value instanceof List){
            getModel().setValue("fieldtype", "STRUCT", index);
            treeEntryGrid.setRowLock(true, new int[]{index});
            autoCreateEntry(value, index, Boolean.FALSE);
        }else if(value instanceof Map){
            getModel().setValue("fieldtype", "STRUCT", index);
            treeEntryGrid.setRowLock(true, new int[]{index});
            autoCreateEntry(value, index, Boolean.TRUE);
        }else if(value instanceof Boolean){
            getModel().setValue("fieldtype", "boolean", index);
            getModel().setValue("fieldvalue", value, index);
        }else if(value instanceof BigDecimal){
            getModel().setValue("fieldtype", "decimal", index);
            getModel().setValue("fieldvalue", value, index);
        }else {
            getModel().setValue("fieldtype", "string", index);
            getModel().setValue("fieldvalue", value, index);
        }
    }


    /**
     * Only text wrapped in braces is parsed, with OrderedField keeping key order so rows follow
     * the JSON; anything else, such as an array, yields an empty map and so no rows.
     */
    private static Map<String,Object> parseJson2Map(String result) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (result.startsWith("{") && result.endsWith("}")) {
            return JSONObject.parseObject(result,Feature.OrderedField);
        }
        return map;
    }
}
