/*
 * Drives the supplier access registration form through its plugin. The tests cover what it shows
 * on open, the tenant logo, asking for a code through a captcha, the sixty-tick countdown and the
 * submit checks. The login config key and the message channel flag steer outside state and are
 * reset after each test. Outcomes are read from messages, control states, shown forms and sent
 * messages. The captcha answers through closedCallBack with action verifycode, and the value
 * "passed" leads to a code being sent.
 */
package kd.scm.pbd.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.portal.util.LoginMCServiceUtil;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.message.MessageServiceHelper;
import kd.bos.url.UrlService;
import kd.scm.pbd.formplugin.Host;

class PbdAccessRegisterEditPluginTest {
	private static final String FORM = "pbd_accessregister";
	/**
	 * Key of the tenant login config; tests put JSON or non-JSON text under it.
	 */
	private static final String LOGIN_CONFIG = "_tenant_login_config_values_";
	/**
	 * incrementAndGet makes the first number 13900000001, and each later call returns a new one,
	 * so no two callers share an account.
	 */
	private static final AtomicLong PHONES = new AtomicLong(13900000000L);

	@AfterEach
	void reset() {
		LoginMCServiceUtil.setMcData(LOGIN_CONFIG, null);
		MessageServiceHelper.setChannelReady(false);
	}

	private static String phone() {
		return String.valueOf(PHONES.incrementAndGet());
	}

	private static String lastMessage(FormView view) {
		// Newest message; on an empty list get(-1) throws IndexOutOfBoundsException.
		return view.getMessages().get(view.getMessages().size() - 1);
	}

	@Test
	void opensWithMarkersHiddenAndTheAgreementTaken() {
		// The agree param as the string "true" turns isagreed on and locks it.
		FormView view = Host.open(FORM, new PbdAccessRegisterEditPlugin(), "agree", "true");
		assertFalse(view.isVisible("namefail"));
		assertFalse(view.isVisible("progressbarap"));
		assertEquals(true, view.getModel().getValue("isagreed"));
		assertFalse(view.isEnabled("isagreed"));
		assertNull(((Image) view.getControl("imageap")).getUrl());
		assertTrue(view.getMessages().isEmpty());
	}

	@Test
	void showsTheTenantLogoOrATipWhenTheCenterFails() {
		// The config's /logo.png is looked up in the image file service, and the stored name's
		// full url becomes the image.
		FileServiceFactory.getImageFileService().putFile("/logo.png", "tenant/logo.png");
		LoginMCServiceUtil.setMcData(LOGIN_CONFIG, "{\"lefttoplogoimg\":\"/logo.png\"}");
		FormView view = Host.open(FORM, new PbdAccessRegisterEditPlugin());
		assertEquals(UrlService.getImageFullUrl("tenant/logo.png"), ((Image) view.getControl("imageap")).getUrl());
		// Text that is not JSON yields the tenant center failure message instead of a logo.
		LoginMCServiceUtil.setMcData(LOGIN_CONFIG, "not json");
		view = Host.open(FORM, new PbdAccessRegisterEditPlugin());
		assertEquals("调用租户管理中心失败，无有效数据。", view.getMessages().get(0));
	}

	@Test
	void codeIsAskedOnlyForAValidAccountAndAtMostSixTimes() {
		FormView view = Host.open(FORM, new PbdAccessRegisterEditPlugin());
		Control getMsg = view.getControl("getmsg");
		// Five digits match no phone, email or landline, so no captcha opens.
		view.getModel().setValue("number", "12345");
		getMsg.click();
		assertEquals("请输入正确的手机号、邮箱或固定电话。", lastMessage(view));
		assertTrue(view.getShownForms().isEmpty());
		// A landline with area code is accepted and opens the captcha with callback action
		// verifycode.
		view.getModel().setValue("number", "0755-12345678");
		getMsg.click();
		FormShowParameter captcha = view.getShownForms().get(0);
		assertEquals("adm_getverifycodeimg", captcha.getFormId());
		assertEquals("verifycode", captcha.getCloseCallBack().getActionId());
		view.getModel().setValue("number", phone());
		// Seven clicks on one fresh number: six open captchas and the seventh is refused. With the
		// landline's captcha the total is 1 + 6 = 7.
		for (int i = 0; i < 7; i++) {
			getMsg.click();
		}
		assertEquals("操作频繁，请稍后再试。", lastMessage(view));
		assertEquals(7, view.getShownForms().size());
	}

	@Test
	void passedCaptchaSendsTheCodeCountsDownAndSubmitChecksIt() {
		MessageServiceHelper.setChannelReady(true);
		PbdAccessRegisterEditPlugin plugin = new PbdAccessRegisterEditPlugin();
		FormView view = Host.open(FORM, plugin);
		String phone = phone();
		// The code goes to the bare number without the +86 prefix.
		view.getModel().setValue("number", "+86" + phone);
		view.getControl("getmsg").click();
		plugin.closedCallBack(new ClosedCallBackEvent(view, "verifycode", "passed"));
		List<String[]> sent = MessageServiceHelper.getSent();
		assertEquals(phone, sent.get(sent.size() - 1)[0]);
		// The code is taken from the sent text by dropping every non-digit.
		String code = sent.get(sent.size() - 1)[2].replaceAll("\\D", "");
		assertFalse(view.isEnabled("getmsg"));
		assertTrue(view.isVisible("htmlap"));
		ProgressBar bar = view.getControl("progressbarap");
		// After 59 ticks the button is still locked. The 60th tick ends the countdown, re-enables
		// the button, and hides and stops the bar.
		for (int i = 0; i < 59; i++) {
			bar.tick();
		}
		assertFalse(view.isEnabled("getmsg"));
		bar.tick();
		assertTrue(view.isEnabled("getmsg"));
		assertFalse(view.isVisible("progressbarap"));
		assertFalse(bar.isStarted());

		view.getModel().setValue("name", "Administrator");
		assertFalse(view.invokeOperation("submit").isSuccess());
		// The reserved-name check ignores case: Administrator is refused, with the lowercase name
		// quoted.
		assertEquals("不能注册用户名为“administrator”的用户。", lastMessage(view));
		view.getModel().setValue("name", "supplier");
		// A wrong code fails; the exact code then passes, and the record is stored with the name.
		view.getModel().setValue("validate", "x" + code);
		assertFalse(view.invokeOperation("submit").isSuccess());
		assertTrue(view.getMessages().contains("验证码错误。"));
		view.getModel().setValue("validate", code);
		assertTrue(view.invokeOperation("submit").isSuccess());
		assertEquals("supplier", DataStore.find(FORM, view.getModel().getDataEntity().getPkValue()).getString("name"));
	}

	@Test
	void unpassedCaptchaOrDownChannelKeepsNoCodeAndAnEmptyAccountIsRefused() {
		PbdAccessRegisterEditPlugin plugin = new PbdAccessRegisterEditPlugin();
		FormView view = Host.open(FORM, plugin);
		String phone = phone();
		view.getModel().setValue("number", phone);
		view.getControl("getmsg").click();
		// A null captcha result adds no message.
		plugin.closedCallBack(new ClosedCallBackEvent(view, "verifycode", null));
		assertTrue(view.getMessages().isEmpty());
		// The channel is not set ready in this test, so a passed captcha ends in the send failure
		// message and the button stays usable.
		plugin.closedCallBack(new ClosedCallBackEvent(view, "verifycode", "passed"));
		assertEquals("验证码发送失败，请稍后再试。", lastMessage(view));
		assertTrue(view.isEnabled("getmsg"));
		view.getModel().setValue("name", "supplier");
		view.getModel().setValue("validate", "123456");
		// With no code sent, any entered code is reported as expired.
		assertFalse(view.invokeOperation("submit").isSuccess());
		assertTrue(view.getMessages().contains("验证码已失效，请重新获取。"));
		// An empty account adds its own message, and the summary message comes last.
		view.getModel().setValue("number", "");
		assertFalse(view.invokeOperation("submit").isSuccess());
		assertTrue(view.getMessages().contains("账号不能为空。"));
		assertEquals("注册资料不符合要求，请查看详情。", lastMessage(view));
	}

	@Test
	void shortAccountAfterTheCountryCodeIsRefused() {
		FormView view = Host.open(FORM, new PbdAccessRegisterEditPlugin());
		view.getModel().setValue("name", "supplier");
		view.getModel().setValue("validate", "123456");
		// After the country code only 138 remains, which is refused as an account.
		view.getModel().setValue("number", "+86138");
		assertFalse(view.invokeOperation("submit").isSuccess());
		assertTrue(view.getMessages().contains("请输入正确的手机号、邮箱或固定电话。"));
	}
}
