// Stand-in for the platform's list view: the list of an entity (its show parameter's bill form id), with the rows
// the host selects; its operations run on the selected records.
package kd.bos.mvc.list;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ListView extends FormView {
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final TreeListModel treeModel = new TreeListModel();

    public ListView(ListShowParameter showParameter, AbstractFormPlugin... plugins) {
        super(showParameter, plugins);
    }

    @Override
    protected String entityIdOf(FormShowParameter parameter) {
        return ((ListShowParameter) parameter).getBillFormId();
    }

    /** The host's part: the rows the user selected. */
    public void setSelectedRows(ListSelectedRowCollection rows) {
        selectedRows = rows;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ITreeListView getTreeListView() {
        return () -> treeModel;
    }

    @Override
    protected OperationResult execute(String operateKey, OperateOption option) {
        return OperationServiceHelper.executeOperate(operateKey, getEntityId(), selectedRows.getPrimaryKeyValues(),
                option);
    }
}
