/*
 * Drives the get-code flow of a registration form. addOnProgressListener must run first: it stores
 * the keys of the progress bar, button and tip in the page cache and hooks one listener per
 * progress bar. getMsg then sends a six-digit code by email or SMS, caches it under the account
 * and starts a countdown that is kept in the page cache. The listener counts that down on each
 * progress event. isPhone and validateVerycode return messages instead of throwing.
 */
package kd.scm.pbd.common.utils;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.IFormView;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.message.MessageServiceHelper;

/**
 * 注册公共工具：账号校验、验证码发送与校验、重新获取倒计时
 */
public class PbdRegCommonUtils {
	private static final String PROJECT = "scm-pbd-common";
	/** 倒计时秒数，进度条每秒一次进度事件 */
	private static final int COUNTDOWN = 60;
	private static final String KEYS = "pbdreg_progresskeys";
	private static final String LEFT = "pbdreg_countdown";
	private static final SecureRandom RANDOM = new SecureRandom();
	/** 已挂上倒计时监听的进度条，同一控件只挂一次 */
	private static final Set<ProgressBar> WIRED = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

	/**
	 * 进度条驱动获取验证码按钮的倒计时：倒计时中按钮不可用，结束后恢复并隐藏进度条与提示
	 */
	public static void addOnProgressListener(AbstractFormPlugin plugin, String progressBarKey, String buttonKey, String htmlKey) {
		plugin.getPageCache().put(KEYS, progressBarKey + "," + buttonKey + "," + htmlKey);
		ProgressBar progressBar = plugin.getControl(progressBarKey);
		// The set holds controls weakly, so its entries go away with the controls; calling this
		// again re-stores the keys but hooks no second listener on the same bar.
		if (!WIRED.add(progressBar)) {
			return;
		}
		progressBar.addProgressListener(evt -> {
			String left = plugin.getPageCache().get(LEFT);
			if (left == null) {
				return;
			}
			// Each event takes one second off the count. Example: from 60, the first event leaves
			// 59 and shows (60-59)*100/60 = 1 percent.
			int seconds = Integer.parseInt(left) - 1;
			if (seconds > 0) {
				plugin.getPageCache().put(LEFT, String.valueOf(seconds));
				evt.setProgress((COUNTDOWN - seconds) * 100 / COUNTDOWN);
				evt.setText(ResManager.loadKDString("{0}秒后重新获取", "PbdRegCommonUtils_0", PROJECT, seconds));
				return;
			}
			// At zero the count is removed, so later events return at once until getMsg sets it
			// again.
			plugin.getPageCache().remove(LEFT);
			evt.setProgress(100);
			progressBar.stop();
			plugin.getView().setEnable(Boolean.TRUE, buttonKey);
			plugin.getView().setVisible(Boolean.FALSE, progressBarKey, htmlKey);
		});
	}

	/**
	 * 固定电话、400/800 电话校验
	 * @return succed 是否通过；不通过时 message 为提示
	 */
	public static Map<String, Object> isPhone(String number) {
		Map<String, Object> result = new HashMap<>(4);
		// Dashes are dropped first. A 0 followed by 9 to 11 digits is a fixed line, and 400 or 800
		// followed by 7 digits is a service number; 010-12345678 passes as 01012345678.
		boolean succed = number != null && number.replace("-", "").matches("0\\d{9,11}|[48]00\\d{7}");
		result.put("succed", succed);
		if (!succed) {
			result.put("message", ResManager.loadKDString("请输入正确的手机号、邮箱或固定电话。", "PbdRegCommonUtils_1", PROJECT));
		}
		return result;
	}

	/**
	 * 生成验证码，按账号发短信或邮件，存入验证码缓存并开始倒计时
	 * @param bizName 业务名称，写入消息
	 */
	public static void getMsg(AbstractFormPlugin plugin, IAppCache verifyCodeExpire, String bizName) {
		IFormView view = plugin.getView();
		String account = plugin.getModel().getValue("number").toString().replace(" ", "");
		if (account.contains("+86")) {
			// The first three characters are cut and at most 11 are kept after them, so
			// +8612345678901 becomes 12345678901.
			account = account.substring(3, Math.min(account.length(), 14));
		}
		// nextInt(1000000) gives 0 to 999999, and %06d pads with zeros, so 4321 becomes 004321.
		String code = String.format("%06d", RANDOM.nextInt(1000000));
		String content = ResManager.loadKDString("您正在进行{0}操作，验证码为{1}，请勿泄露给他人。", "PbdRegCommonUtils_2", PROJECT, bizName, code);
		boolean sent = StringUtils.isEmail(account) ? MessageServiceHelper.sendEmail(account, bizName, content)
				: MessageServiceHelper.sendSms(account, content);
		if (!sent) {
			view.showTipNotification(ResManager.loadKDString("验证码发送失败，请稍后再试。", "PbdRegCommonUtils_3", PROJECT));
			return;
		}
		// The code is cached only after sending succeeds, keyed by the account with spaces and +86
		// removed, so validation must look it up with that same form.
		verifyCodeExpire.put(account, code);
		// Throws when addOnProgressListener has not run for this page, because KEYS is then absent
		// from the page cache.
		String[] keys = plugin.getPageCache().get(KEYS).split(",");
		plugin.getPageCache().put(LEFT, String.valueOf(COUNTDOWN));
		ProgressBar progressBar = plugin.getControl(keys[0]);
		progressBar.setPercent(0);
		progressBar.start();
		view.setEnable(Boolean.FALSE, keys[1]);
		view.setVisible(Boolean.TRUE, keys[0], keys[2]);
		view.showTipNotification(ResManager.loadKDString("验证码已发送。", "PbdRegCommonUtils_4", PROJECT));
	}

	/**
	 * 校验输入的验证码
	 * @return 通过时为空，否则为提示
	 */
	public static String validateVerycode(String cachedCode, String inputCode) {
		if (StringUtils.isBlank(inputCode)) {
			return ResManager.loadKDString("请输入验证码。", "PbdRegCommonUtils_5", PROJECT);
		}
		if (cachedCode == null) {
			return ResManager.loadKDString("验证码已失效，请重新获取。", "PbdRegCommonUtils_6", PROJECT);
		}
		// The input is trimmed but the cached code is not; an empty string means the check passed.
		return cachedCode.equals(inputCode.trim()) ? "" : ResManager.loadKDString("验证码错误。", "PbdRegCommonUtils_7", PROJECT);
	}
}
