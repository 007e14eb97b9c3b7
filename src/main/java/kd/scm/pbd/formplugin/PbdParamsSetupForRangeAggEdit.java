/*
 * Edits a list of range-aggregation bounds in an entry grid. On creation it replaces the grid rows
 * with rows parsed from the JSON array passed as the "params" custom parameter. On the "confirm"
 * operation it reads every row back into EsRangeAggParam objects and returns that list to the
 * parent form.
 */
package kd.scm.pbd.formplugin;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.pbd.domain.model.esconfig.EsRangeAggParam;

public class PbdParamsSetupForRangeAggEdit extends AbstractFormPlugin {
	public static final String PARAMS = "params";

	@SuppressWarnings("unchecked")
	@Override
	public void afterCreateNewData(EventObject e) {
		String params = (String) this.getView().getFormShowParameter().getCustomParam(PARAMS);
		if (StringUtils.isNotBlank(params)) {
			// Removes the default first row so the parsed rows start at index 0; with a blank
			// parameter the default row stays.
			this.getModel().deleteEntryRow("entryentity", 0);
			JSONArray ja = JSONArray.parseArray(params);
			TableValueSetter vs = new TableValueSetter();
			// index and i advance together, so JSON element i becomes row i; for example, two
			// elements fill rows 0 and 1 with their key, from and to values.
			for (int index = 0, i = 0; i < ja.size(); index++, i++) {
				vs.set("key", ja.getJSONObject(i).get("key"), index);
				vs.set("from", ja.getJSONObject(i).get("from"), index);
				vs.set("to", ja.getJSONObject(i).get("to"), index);

			}
			((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("entryentity", vs);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		if ("confirm".equals(afterDoOperationEventArgs.getOperateKey())) {
			DynamicObjectCollection entryCol = this.getModel().getEntryEntity("entryentity");
			List<EsRangeAggParam> esRangeAggParams = new ArrayList<>(entryCol.size());
			for (DynamicObject entry : entryCol) {
				EsRangeAggParam esRangeAggParam = new EsRangeAggParam();
				esRangeAggParam.setKey(entry.getString("key"));
				// Bounds are read from the grid as BigDecimal and handed on as double values.
				esRangeAggParam.setFrom(entry.getBigDecimal("from").doubleValue());
				esRangeAggParam.setTo(entry.getBigDecimal("to").doubleValue());
				esRangeAggParams.add(esRangeAggParam);
			}
			this.getView().returnDataToParent(esRangeAggParams);
		}
	}
}
