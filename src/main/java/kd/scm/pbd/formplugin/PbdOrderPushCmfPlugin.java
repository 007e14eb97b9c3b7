/*
 * Drives a confirmation dialog. On creation it shows any "message" custom parameter in the label
 * control, and when the "enter" operation starts it returns the string "enter" to the parent form
 * and closes the view.
 */
package kd.scm.pbd.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

@SuppressWarnings("unused")
public class PbdOrderPushCmfPlugin extends AbstractFormPlugin {
	@SuppressWarnings("unchecked")
	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		String message = (String) customParams.get("message");
		// An empty or absent message leaves the label's designed text unchanged.
		if (StringUtils.isNotEmpty(message)) {
			Label label = (Label) this.getView().getControl("labelap");
			label.setText(message);
		}
	}

	@Override
	public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String opKey = ((AbstractOperate) args.getSource()).getOperateKey();
		if (StringUtils.equals("enter", opKey)) {
			this.getView().returnDataToParent("enter");
			this.getView().close();
		}
	}
}
