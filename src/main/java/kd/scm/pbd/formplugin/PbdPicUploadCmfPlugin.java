/*
 * Asks whether to overwrite a product picture. When the "hiddenLabel" custom parameter is empty,
 * it hides the OK button and shows a localized prompt about overwriting the existing picture. The
 * "increase" or "cover" operation returns its own key to the parent and closes the dialog.
 */
package kd.scm.pbd.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

@SuppressWarnings("unused")
public class PbdPicUploadCmfPlugin extends AbstractFormPlugin {
	@SuppressWarnings("unchecked")
	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		Object hiddenLabel = customParams.get("hiddenLabel");
		if (ObjectUtils.isEmpty(hiddenLabel)) {
			getView().setVisible(false, "btnok");
			Label label = (Label) this.getControl("labelap");
			label.setText(ResManager.loadKDString("商品已存在图片，请确认是否覆盖更新？", "PbdPicUploadCmfPlugin_0", "scm-pbd-formplugin", new Object[0]));
		}
	}

	@Override
	public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String opKey = ((AbstractOperate) args.getSource()).getOperateKey();
		// The parent tells the two choices apart only by the returned operation key.
		if (StringUtils.equals("increase", opKey) || StringUtils.equals("cover", opKey)) {
			this.getView().returnDataToParent(opKey);
			this.getView().close();
		}
	}
}
