/*
 * Drives the supplier registration form, where a user enters an account (phone number or email),
 * gets a verification code and submits. On a new form it hides the status and progress controls
 * and, if the caller passed agree=true, ticks and locks the agreement box; after binding it loads
 * the tenant logo. A click on getmsg is first checked in beforeClick, which validates the account
 * and counts the request in a shared cache. If that check passes, click opens a picture-code
 * dialog, and closedCallBack then renews the counter and sends the code. On submit,
 * beforeDoOperation checks the name, normalizes the account and compares the typed code with the
 * cached one, cancelling the submit on any failure.
 */
package kd.scm.pbd.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.portal.util.LoginMCServiceUtil;
import kd.bos.url.UrlService;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.pbd.common.utils.PbdRegCommonUtils;

/**
 * 供应商注册编辑插件
 */
public class PbdAccessRegisterEditPlugin extends AbstractFormPlugin {
	/**
	 * Cache that holds the sent code under the account as key; it is passed to
	 * PbdRegCommonUtils.getMsg and read again at submit to compare with the typed code.
	 */
	protected IAppCache verifyCodeExpire = AppCache.get("verifyCodeExpire");
	/**
	 * Distributed cache shared across sessions that keeps, per tenant plus account, the number of
	 * code requests as a numeric string, written with a 180 timeout.
	 */
	private static DistributeSessionlessCache cache= CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("SCM_PBD_LOGIN_DATA");
	
	@Override
	public void initialize() {	
		// Ties the progress bar and html panel to the getmsg button; registerListener makes the
		// same call again.
		PbdRegCommonUtils.addOnProgressListener(this, "progressbarap", "getmsg", "htmlap");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		setStatusVisible(true);
		final Map<String, Object> customParams = this.getView().getFormShowParameter().getShowParameter().getCustomParams();
		Object agree = customParams.get("agree");
		// Only a value whose text is exactly "true" presets the agreement box, and the box is then
		// disabled so the user cannot untick it.
		if (Objects.nonNull(agree) && "true".equals(agree.toString())) {
			this.getView().getModel().setValue("isagreed", agree);
			this.getView().setEnable(Boolean.FALSE, new String[] { "isagreed" });
		}
	}

	/**
	 * 设置组件状态
	 * @param isInit 是否初始化
	 */
	private void setStatusVisible(boolean isInit) {
		if (isInit) {
			this.getView().setVisible(Boolean.FALSE,
					new String[] { "namefail", "namesuccess", "nofail", "nosuccess", "htmlap", "progressbarap" });
		}
	}
	
	@Override
	public void afterBindData(EventObject e){
		super.afterBindData(e);
		setLogo();
	}
	
	/**
	 * 设置登录页面Logo
	 */
	private void setLogo(){
		try {
			// Tenant login configuration as JSON; when it is empty the logo control keeps its
			// default, and any failure in this block only shows a tip instead of breaking the
			// page.
			String value = LoginMCServiceUtil.getMcData("_tenant_login_config_values_");
			if(!StringUtils.isNotEmpty(value)) {
				return;
			}
			HashMap<String, String> resultMap = (HashMap<String, String>) SerializationUtils.fromJsonString(value, HashMap.class);
			if( resultMap != null){
				FileService imageFileService = FileServiceFactory.getImageFileService();
				// The lefttoplogoimg entry is a stored file path, turned into a real path and then
				// into a full URL for the image control.
				String realPath = imageFileService.getRealPath(resultMap.get("lefttoplogoimg"));
				if(StringUtils.isNotBlank(realPath)){
					realPath = UrlService.getImageFullUrl(realPath);
					Image imageap = getControl("imageap");
					if(imageap != null){
						imageap.setUrl(realPath);
					}
				}
			}
		} catch (Exception e) {
			getView().showTipNotification(ResManager.loadKDString("调用租户管理中心失败，无有效数据。",
					"PbdAccessRegisterEditPlugin_0", "scm-pbd-formplugin", new Object[0]));
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "agreement", "close"});
		// 注册验证码确定监听
		Button getMsg = this.getView().getControl("getmsg");
		getMsg.addClickListener(this);
		PbdRegCommonUtils.addOnProgressListener(this, "progressbarap", "getmsg", "htmlap");
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		final Control source = (Control) evt.getSource();
		// Validation runs before the click so that cancelling the event keeps click from opening
		// the picture-code dialog.
		if (StringUtils.equals("getmsg", source.getKey())) {
			this.validateInfo(evt);// 获取验证码前，验证手机号是否有效
		}
	}
	
	private void validateInfo(EventObject evt) {
		boolean isFail = true; 
		String number = this.getModel().getValue("number").toString();
		String resMsg = "";
		Map<String, Object> resMap = null;
		// The conditions short-circuit: resMap is filled and isPhone consulted only when the value
		// is neither an email nor a valid phone number, and when isPhone also fails its message is
		// shown and isFail stays true.
		if (!StringUtils.isEmail(number) &&!StringUtils.isPhoneNumberValid(number)&&!(Boolean) (resMap = PbdRegCommonUtils.isPhone(number)).get("succed")) {// 不是邮箱或者是手机号,也不是800电话
			 resMsg = resMap.get("message").toString();
			 this.getView().showTipNotification(resMsg);
		} else {
			// isRegisterPhoneBusy also increments the counter, so each click that gets past it
			// counts as one request.
			if(isRegisterPhoneBusy(number) && evt instanceof BeforeClickEvent){
				this.getView().showTipNotification(ResManager.loadKDString("操作频繁，请稍后再试。", "PbdAccessRegisterEditPlugin_1", "scm-pbd-formplugin", new Object[0]));
				((BeforeClickEvent)evt).setCancel(true);
				return;
			}
			Map<String, Object> resultMap = PbdAccessRegisterEditPlugin.getMsgValid(number, this.verifyCodeExpire);// 出现问题才进行提示

			if ((Boolean) resultMap.get("success")) {
				isFail = false;
			} else {				
				this.getView().showMessage(resultMap.get("msg").toString());
			}
		}		
		// A failed check cancels the event, which stops the dialog from opening on a click or
		// stops the operation.
		if(evt instanceof BeforeClickEvent) {
			((BeforeClickEvent)evt).setCancel(isFail);
		}else if((Object) evt instanceof BeforeDoOperationEventArgs) {
			((BeforeDoOperationEventArgs) (Object) evt).setCancel(isFail); 
		}
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		final Control source = (Control) evt.getSource();
		if (StringUtils.equals(source.getKey(), "getmsg")) {
			String verifyCodeImgForm = "adm_getverifycodeimg";
			// The close callback action id verifycode is what closedCallBack matches on when the
			// dialog closes.
			OpenFormUtil.openDynamicPage(this.getView(), verifyCodeImgForm, ShowType.Modal, null, new CloseCallBack(this, "verifycode"));
		}
	}

	/**
	 * Returns success=true, or success=false with msg holding a StringBuilder that gives the
	 * reason: a blank account, an account that is not an email or valid phone and has no dash, or
	 * a null code cache.
	 */
	public static Map<String, Object> getMsgValid(String account, IAppCache verifyCodeExpire) {
		final Map<String, Object> resultMap = new HashMap<String, Object>(8);
		resultMap.put("success", true);
		StringBuilder msg = new StringBuilder();
		if (StringUtils.isNotBlank(account)) {
			// Strips the country prefix and keeps the next 11 characters, for example
			// "+8613812345678" becomes "13812345678"; shorter inputs keep what follows the prefix.
			if(account.contains("+86")) {
				account = account.substring(3,Math.min(account.length(), 14));
			}
			// Any account containing a dash passes this format check.
			if (!StringUtils.isEmail(account) && !StringUtils.isPhoneNumberValid(account) && !account.contains("-")) {
				msg.append(ResManager.loadKDString("手机号/邮箱输入错误。", "PbdAccessRegisterEditPlugin_3", "scm-pbd-formplugin", new Object[0]));
				resultMap.put("success", false);
                resultMap.put("msg", msg);
			}else if (verifyCodeExpire == null) {
				msg.append(ResManager.loadKDString("验证码仍有效，无需再次获取。", "PbdAccessRegisterEditPlugin_2", "scm-pbd-formplugin", new Object[0]));
				resultMap.put("success", false);
				resultMap.put("msg", msg);
			}
		} else {
			msg.append(ResManager.loadKDString("请输入手机号/邮箱。", "PbdAccessRegisterEditPlugin_4", "scm-pbd-formplugin", new Object[0]));
			resultMap.put("success", false);
			resultMap.put("msg", msg);
		}

		return resultMap;
	}
	/**
	 * 手机号获取验证码次数限制，缓存有效期内最多6次
	 * <p>是否忙碌</p>
	 * @return 超过次数限制时返回true
	 */
	private boolean isRegisterPhoneBusy(String phone) {
		// Prefixing the tenant id keeps the counts of different tenants apart for the same
		// account.
		String tenantId = RequestContext.get().getTenantId();
		String key = tenantId + phone;
		String value = (String) cache.get(key);
		if (StringUtils.isNotBlank(value) && StringUtils.isNumeric(value)) {
			// Example: stored "6" becomes 7, which is over 6, so the method reports busy without
			// writing and the entry runs out on its old timeout; stored "2" writes "3" and
			// restarts the 180 timeout; a missing or non-numeric value starts at "1". At most six
			// requests pass in one window.
			int time = Integer.parseInt(value);
			if (++time > 6) {
				return true;
			}
			cache.put(key, ""+time, 180);
		} else {
			cache.put(key, "1", 180);
		}
		return false;
	}
	
	/**
	 * 弹出框关闭事件
	 */
	@Override
	public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// When the counter entry has expired or is not numeric, nothing is sent.
		if ("verifycode".equals(closedCallBackEvent.getActionId())) {
			String number = this.getModel().getValue("number").toString();
			String tenantId = RequestContext.get().getTenantId();
			String key = tenantId + number;
			String value = (String) cache.get(key);
			if (StringUtils.isNotBlank(value) && StringUtils.isNumeric(value)) {
				int time = Integer.parseInt(value);
				// beforeClick has already counted this request, so the counter is only renewed here.
				if (time > 6) {
					this.getView().showTipNotification(ResManager.loadKDString("操作频繁，请稍后再试。", "PbdAccessRegisterEditPlugin_1", "scm-pbd-formplugin", new Object[0]));
				} else {
					// Rewrites the same count to restart its timeout, then sends the code only
					// when the dialog returned data.
					cache.put(key, ""+time, 180);
					Object returnData = closedCallBackEvent.getReturnData();
					if(Objects.nonNull(returnData)) {
						PbdRegCommonUtils.getMsg(this, this.verifyCodeExpire, ResManager.loadKDString("注册", "PbdAccessRegisterEditPlugin_5", "scm-pbd-formplugin", new Object[0]));
					}
				}
			}
		}
	}
	
	@Override
	public void beforeDoOperation(final BeforeDoOperationEventArgs beforeDoOperationArgs) {
		super.beforeDoOperation(beforeDoOperationArgs);
		String operateKey = ((AbstractOperate) beforeDoOperationArgs.getSource()).getOperateKey();
		switch (operateKey) {
		case "submit":
			String name=this.getModel().getValue("name").toString();
			// The check ignores case, so names such as Administrator are refused too.
			if(StringUtils.equalsIgnoreCase("administrator", name )){
				this.getView().showTipNotification(ResManager.loadKDString("不能注册用户名为“administrator”的用户。", "PbdAccessRegisterEditPlugin_6", "scm-pbd-formplugin", new Object[0]));
				beforeDoOperationArgs.setCancel(true);
				return;
			}
			
			Object numberobj = this.getModel().getValue("number");
			if (numberobj != null) {
				// Spaces are removed and written back, so the checks below and the saved record
				// use the compact value.
				this.getModel().setValue("number", numberobj.toString().replace(" ", ""));
			}
			String number = this.getModel().getValue("number").toString();
			
			if(!StringUtils.isBlank(number) && !StringUtils.isEmail(number) && !StringUtils.isPhoneNumberValid(number)){
				// Neither email nor valid phone: formatPhone rewrites the dashes in the model
				// value; the local number keeps the earlier text.
				formatPhone();
			}
			
			boolean isSucced = true;

			if (StringUtils.isNotBlank(number)) {
				// Only the local copy loses the +86 prefix and the model keeps it; this stripped
				// value is the key for the code lookup below.
				if(number.contains("+86")) {
					number = number.substring(3,Math.min(number.length(), 14));
				}
				if (StringUtils.isEmail(number)) {
					isSucced = true;
				} else if (StringUtils.isPhoneNumberValid(number)) {
					isSucced = true;
				} else {
					formatPhone();
					// isPhone runs on the reformatted model value and is called a second time only
					// to fetch the failure message.
					if ((Boolean) PbdRegCommonUtils.isPhone(this.getModel().getValue("number").toString()).get("succed")) {
						isSucced = true;
					} else {
						this.getView().showMessage(
								PbdRegCommonUtils.isPhone(this.getModel().getValue("number").toString())
										.get("message").toString());
						isSucced = false;
					}
				}
			}
			if (number == null || number.trim().equals("")) {
				this.getView().showMessage(ResManager.loadKDString("账号不能为空。", "PbdAccessRegisterEditPlugin_7", "scm-pbd-formplugin", new Object[0]));
				isSucced = false;
			}

			StringBuilder msg = new StringBuilder();
			String validate = this.getModel().getValue("validate").toString();
			// validateVerycode takes the code cached for the account and the typed code; a
			// non-blank result is an error message and fails the submit.
			String info = PbdRegCommonUtils.validateVerycode(this.verifyCodeExpire.get(number, String.class), validate);
			if(StringUtils.isNotBlank(info)){
				isSucced = false;
				this.getView().showMessage(info);
			}
			if (!isSucced) {
				this.getView().showMessage(ResManager.loadKDString("注册资料不符合要求，请查看详情。", "PbdAccessRegisterEditPlugin_8", "scm-pbd-formplugin", new Object[0]), msg.toString(),
						MessageTypes.Permission);
			}
			
			if(!isSucced) {
				// Cancelling stops the submit, so nothing is saved until every check passes.
				beforeDoOperationArgs.setCancel(true);
			}
			
			break;
		default:
			break;
		}
	}

	@Override
	public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
	}
	
	/**
	 * 格式化手机号
	 */
	private void formatPhone(){
		// Example: "86-010-1234-5678" has three dashes; the leading "86" part drops the first
		// three characters, giving "010-1234-5678" with two dashes counted, and the loop then
		// removes dashes from the left until one remains, giving "0101234-5678".
		String number = this.getModel().getValue("number").toString();
		if(StringUtils.isNotBlank(number)){
			int charnum = 0;
			for(int i=0;i<number.length();i++){
				if(number.charAt(i) == '-'){
					charnum++;
				}
			}
			// With no dash the removal loop runs zero times, because charnum-1 is -1.
			if(charnum != 0){
				String[] split = number.split("-",2);
				if(split[0].equals("86")){
					number = number.substring(3);
					charnum--;
				}
			}
			
			//-号多了 删除-号
			for(int i=0;i<charnum-1;i++){
				int index = number.indexOf('-');
				number = number.substring(0,index) + number.substring(index+1);
			}
			this.getModel().setValue("number", number);
			this.getView().updateView("number");
		}
	}
}
