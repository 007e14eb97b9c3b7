// Stand-in for the supply-chain library's form helpers.
package kd.scm.common.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillFormUtil {
    /** The parameters to show a dynamic form with the given custom parameters and callback. */
    public static FormShowParameter assembleShowDynamicFormParam(String formId, Map<String, Object> params,
            CloseCallBack closeCallBack, ShowType showType) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        if (params != null) {
            parameter.setCustomParams(params);
        }
        parameter.setCloseCallBack(closeCallBack);
        parameter.getOpenStyle().setShowType(showType);
        return parameter;
    }

    /** The first selected record of a list, loaded; null when nothing is selected. */
    public static DynamicObject getSelectData(IFormView view, String entity) {
        ListSelectedRowCollection rows = ((ListView) view).getSelectedRows();
        return rows.isEmpty() ? null : BusinessDataServiceHelper.loadSingle(rows.get(0).getPrimaryKeyValue(), entity);
    }
}
