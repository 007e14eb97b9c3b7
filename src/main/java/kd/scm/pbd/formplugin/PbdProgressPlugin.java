/*
 * Shows a progress dialog while polling the execution state of a remote call identified by the
 * "number" custom parameter. Creation starts the bar at 1% and stores the percent and the number
 * in the page cache, which carries state between progress events. Each event queries ApiAccessor.
 * A state of "S" sets 100%, stops the bar and returns the success count; any other state advances
 * the shown percent.
 */
package kd.scm.pbd.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.common.helper.apiconnector.api.ApiAccessor;

/**
 * 进度条插件，轮询接口执行状态
 * 
 */
@SuppressWarnings("unused")
public class PbdProgressPlugin extends AbstractFormPlugin implements ProgresssListener {
	/**
	 * State value that marks the execution as finished.
	 */
	private static final String S = "S";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Map<String, Object> customParams =
				getView().getFormShowParameter().getShowParameter().getCustomParams();
		ProgressBar bar = (ProgressBar) this.getView().getControl("progressbarap");
		bar.setPercent(1);
		bar.start();
		Label label = (Label) this.getView().getControl("labelap");
		label.setText("1%");
		this.getPageCache().put("percent", "1");
		this.getModel().setValue("text", ResManager.loadKDString("正在更新，大约需要六分钟。", "PbdProgressPlugin_0", "scm-pbd-formplugin", new Object[0]));
		this.getPageCache().put("number", customParams.get("number").toString());
	}

	@Override
	public void registerListener(EventObject event) {
		ProgressBar bar = (ProgressBar) this.getView().getControl("progressbarap");// 控件标识
		// Without this registration onProgress is never invoked, so no polling happens.
		bar.addProgressListener(this);
	}

	@Override
	public void onProgress(ProgressEvent e) {

		Map<String, Object> invokeExecutionState = ApiAccessor.invokeExecutionState(getPageCache().get("number"));

		ProgressBar bar = (ProgressBar) this.getView().getControl("progressbarap");// 控件标识
		Object state = invokeExecutionState.get("state");
		if (S.equals(state)) {
			// 代表执行完毕
			bar.setPercent(100);
			Label label = (Label) this.getView().getControl("labelap");
			label.setText("100%");
			bar.stop();
			setReturnDataToParent(invokeExecutionState.get("success_count"));
		} else {
			// 未执行完毕
			// 从 pageCache 获取当前 进度
			String percent = this.getPageCache().get("percent");
			Integer parseInt = Integer.parseInt(percent);
			Integer percents = 0;

			// The percent climbs by 2 from the starting 1 (1, 3, 5, … 97, 99) and then holds at 99
			// until the state becomes "S", so it never shows 100 before completion.
			if (parseInt == 99) {
				percents = parseInt;

			} else {
				percents = parseInt + 2;

			}
			e.setProgress(percents);
			Label label = (Label) this.getControl("labelap");
			label.setText(percents + "%");
			this.getPageCache().put("percent", String.valueOf(percents));

		}
	}

	/**
	 * Returns a map whose "progress" key holds the success count, then closes the dialog.
	 */
	private void setReturnDataToParent(Object count) {
		Map<String, Object> info = new HashMap<>();
		info.put("progress", count);
		this.getView().returnDataToParent(info);
		this.getView().close();// 关闭窗口
	}
}
