/*
 * Controls a microservice config bill: key fields are locked with EDIT status except for the
 * Kingdee ISV. On save it calls the configured service once with no arguments as a check. The
 * cloud number is lowercased and mapped ("eip" → "isc", "pur" → "scm"), the app number is
 * lowercased, and the record's name and number serve as service and method names.
 */
package kd.scm.pbd.formplugin.multijoint;

import java.util.EventObject;
import java.util.Locale;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.scm.common.store.SRMStoreExceptionTraceHelper;

public final class PbdMServiceConfigPlugin extends AbstractBillPlugIn {

	/**
	 * Fields disabled, with EDIT status, for any ISV other than the Kingdee ISV.
	 */
	private String[] lockFileds = new String[] { "bizcloud", "bizapp", "name" ,"number"};

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 非金蝶ISV时锁定字段，不可编辑
		if (!ISVServiceHelper.isKingdeeISV()) {
			this.getView().setEnable(false, lockFileds);
			((IBillView)this.getView()).setBillStatus(BillOperationStatus.EDIT);
		}else{
			((IBillView)this.getView()).setBillStatus(BillOperationStatus.ADDNEW);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {

		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate)args.getSource();
		String operateKey = formOperate.getOperateKey();
		if("save".equals(operateKey)){
			// Reads bizcloud, bizapp, name and number; bizcloud and bizapp must be set, since
			// their numbers are read without a null check.
			DynamicObject dataEntity = this.getModel().getDataEntity(true);

			//调用服务
			DynamicObject bizcloud = dataEntity.getDynamicObject("bizcloud");
			//云代码变小写
			String cloudId = bizcloud.getString("number").toLowerCase(Locale.ROOT);
			//处理 云编码 分别对应到服务调用中的编码
			// 供应链---SCM 采购 使用PUR
			if("eip".equalsIgnoreCase(cloudId)){cloudId="isc";}
			else if("pur".equalsIgnoreCase(cloudId)){cloudId="scm";}

			//应用编码转为小写
			DynamicObject bizapp = dataEntity.getDynamicObject("bizapp");
			// Only the cloud number is remapped; the app number just goes lowercase, so app "PUR"
			// becomes "pur".
			String bizAppId = bizapp.getString("number").toLowerCase(Locale.ROOT);
			// 服务名称
			String serviceName = dataEntity.getString("name");
			// 方法名称
			String methodName =  dataEntity.getString("number");
			// An Exception only shows its message and lets the save go on. Any other Throwable is
			// recorded through SRMStoreExceptionTraceHelper, shown, and cancels the save.
			try {
				DispatchServiceHelper.invokeBizService(cloudId, bizAppId, serviceName,
					methodName, new Object[] {});
			} catch (Exception exception) {
				showMessage(String.valueOf(exception.getMessage()));
			} catch (Throwable throwable) {
				SRMStoreExceptionTraceHelper.saveExceptionData(throwable);
				showMessage(String.valueOf(throwable.getMessage()));
				args.setCancel(true);
			}
		}
	}

	private void showMessage(String message) {
		// The parsed 12000 is passed as the second argument of showTipNotification, next to the
		// message.
		getView().showTipNotification(message,Integer.parseInt("12000"));
	}
}
