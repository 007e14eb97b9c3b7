/*
 * Limits the lookup list of the executeentity field to entries of the business application chosen
 * on the bill. registerListener attaches this plugin as the F7 listener, and beforeF7Select
 * filters the list, or cancels it, just before it opens.
 */
package kd.scm.pbd.formplugin.billrelation;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public final class PbdBillRelationGraphEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit executeentity = this.getControl("executeentity");
		if (executeentity != null) {
			executeentity.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String proName = beforeF7SelectEvent.getProperty().getName();
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		if ("executeentity".equals(proName)) {
			String bizAppId = dataEntity.getString("bizapp.id");
			// With no application chosen the lookup is cancelled, so nothing can be picked until
			// bizapp is filled in.
			if (bizAppId != null) {
				showParameter.getListFilterParameter().getQFilters().add(new QFilter("bizappid", "=", bizAppId));
			} else {
				beforeF7SelectEvent.setCancel(true);
			}
		}
	}
}
