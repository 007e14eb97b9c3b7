/*
 * Lets the user pick an e-commerce source from an entry list and, once the save operation
 * succeeds, refreshes the goods category tree for it. Only the first selected row counts, and only
 * source "2" goes on. When the default mall-version flag is off, the three category levels are
 * fetched over HTTPS and every mdr_goodsclass row of the fixed standard is replaced. Otherwise a
 * remote trigger runs behind a progress dialog, and closing that dialog reports how many level-3
 * categories still lack a mapping. The page cache key "malsource" carries the source from the save
 * handler to that close callback.
 */
package kd.scm.pbd.formplugin;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.helper.apiconnector.api.ApiAccessor;
import kd.scm.common.helper.apiconnector.api.util.EcApiUtil;
import kd.scm.common.jd.errorcode.JDAPIErrorCode;
import kd.scm.common.jd.util.JDAccessTokenUtil;
import kd.scm.common.jd.util.JDHttpsUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.OpenFormUtil;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Desc: 分类同步插件
 */
public class PbdUpdateClassPlugin extends AbstractFormPlugin {

    private static Log log = LogFactory.getLog(PbdUpdateClassPlugin.class);
    private static final String PBDGOODSCATEGORY = "pbd_goodscategory";
    private static final String SAVE = "save";
    private static final String TWO = "2";
    /**
     * CONFIRM and UPDATE are callback ids: UPDATE routes the progress dialog's close into
     * closedCallBack, and CONFIRM routes the summary box's answer into confirmCallBack.
     */
    private static final String CONFIRM = "confirm";
    private static final String UPDATE = "update";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();
        // The caller must pass a list under "source". Each element is turned into a string with
        // toString, so every element becomes the value of one entry row.
        List<String> sourceList = (List<String>) param.get("source");
        Object[] array = sourceList.toArray();
        List<String> list = new ArrayList<>(array.length);
        for (int i = 0; i < array.length; i++) {
            list.add(array[i].toString());
        }
        TableValueSetter vs = new TableValueSetter();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        for (int i = 0; i < list.size(); i++) {
            // Row index i is shared by both fields, so row i gets the display name and the raw
            // source of the i-th list element.
            vs.set("name", EcApiUtil.getMalName(list.get(i)), i);
            vs.set("source", list.get(i), i);
        }
        model.batchCreateNewEntryRow("entryentity", vs);
        // The "class" field starts with a prompt text asking the user to choose a platform.
        model.setValue("class", ResManager.loadKDString("请选择电商平台。", "PbdUpdateClassPlugin_6", "scm-pbd-formplugin", new Object[0]));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult result = args.getOperationResult();
        // Failed or result-less operations are ignored, so nothing syncs unless the save itself
        // succeeded.
        if (null == result || !result.isSuccess()) {
            return;
        }
        String key = args.getOperateKey();
        if (SAVE.equals(key)) {
            List<DynamicObject> selectedRows = PbdUpdateClassPlugin.getSelectObject(this.getView(), "entryentity");
            if (selectedRows.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择电商分类。", "PbdUpdateClassPlugin_2", "scm-pbd-formplugin", new Object[0]));
                return;
            }
            // Only the first selected row is used; further selections are ignored.
            DynamicObject dynamicObject = selectedRows.get(0);
            Object source = dynamicObject.get("source");
            // equals is called on the constant, so a null source simply fails the check; only the
            // string "2" passes.
            if (!TWO.equals(source)) {
                this.getView().showTipNotification(ResManager.loadKDString("不支持集成云调用。", "PbdUpdateClassPlugin_4", "scm-pbd-formplugin", new Object[0]));
                return;
            }
            // This flag chooses the path: false rebuilds the categories here in one call, true
            // hands the work to a remote trigger and a progress page.
            boolean defaultMalVersion = MalOrderUtil.getDefaultMalVersion();

            if (!defaultMalVersion) {
                if (this.updateCategorys()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("更新成功", "PbdUpdateClassPlugin_3", "scm-pbd-formplugin", new Object[0]));
                }

            } else {
                Map<String, Object> params = new HashMap<>(2);
                params.put("pageNo", 1);
                params.put("pageSize", 5000);
                // closedCallBack runs in a later request, so the source is kept in the page cache
                // under "malsource" for it to read back.
                this.getPageCache().put("malsource", String.valueOf(source));
                Map<String, Object> invokeTrigger = ApiAccessor.invokeTrigger("KD_SRM_MAL_GETCATEGORYS(JD-CQ)", params);
                // The trigger's result must contain "execution_number"; the progress page receives
                // it as "number" so it can follow that run.
                String number = invokeTrigger.get("execution_number").toString();
                log.info(invokeTrigger.toString());
                Map<String, Object> paramMap = new HashMap<>(1);
                paramMap.put("number", number);
                OpenFormUtil.openDynamicPage(this.getView(), "pbd_progress", ShowType.Modal, paramMap, new CloseCallBack(this, UPDATE));
            }
        }
    }

    /**
     * 更新电商分类
     *
     * @return false when a level was refused by the platform and nothing was changed
     */
    private boolean updateCategorys() {
        ORM orm = ORM.create();
        List<String> enableNumberList = new ArrayList<>();
        List<String> isHomeNumberList = new ArrayList<>();
        DataSet enableDataSet = null;
        DataSet isHomeDataSet = null;
        DataSet detailDataSet = null;
        // The rows about to be deleted are read first: their numbers with enable "0" and with
        // isonhomepage "1" are kept in lists so the rebuilt rows can inherit those flags.
        QFilter enableFilter = new QFilter("enable", "=", "0");
        enableDataSet = PbdUpdateClassPlugin.getOrderDataSet(enableFilter);
        if (enableDataSet != null) {
            detailDataSet = enableDataSet.copy();
        }
        DynamicObjectCollection enabledetailCols = orm.toPlainDynamicObjectCollection(detailDataSet);
        if (enableDataSet != null) {
            enableDataSet.close();
            detailDataSet.close();
        }
        if (enabledetailCols.size() > 0) {
            enableNumberList = DynamicObjectUtil.getProVal2List(enabledetailCols.toArray(new DynamicObject[0]), "number");
        }
        QFilter isHomeFilter = new QFilter("isonhomepage", "=", "1");
        isHomeDataSet = PbdUpdateClassPlugin.getOrderDataSet(isHomeFilter);
        if (isHomeDataSet != null) {
            detailDataSet = isHomeDataSet.copy();
        }
        DynamicObjectCollection isHomedetailCols = orm.toPlainDynamicObjectCollection(detailDataSet);
        if (isHomeDataSet != null) {
            isHomeDataSet.close();
            detailDataSet.close();
        }
        if (isHomedetailCols.size() > 0) {
            isHomeNumberList = DynamicObjectUtil.getProVal2List(isHomedetailCols.toArray(new DynamicObject[0]), "number");
        }

        // Level-3 rows of the standard whose selfclassification is not the "unmapped" marker hold
        // the existing mappings to be carried over.
        QFilter filter = new QFilter("standard", "=", Long.parseLong("944842054167432192"))
                .and(new QFilter("level", "=", Integer.parseInt("3")))
                .and(new QFilter("selfclassification", "!=", ResManager.loadKDString("未对应", "PbdUpdateClassPlugin_5", "scm-pbd-formplugin", new Object[0])));
        DynamicObjectCollection query = QueryServiceHelper.query("mdr_goodsclass", "number,selfclassification", new QFilter[]{filter});
        // 先获取所有三级分类对应的自建分类
        Map<Integer, Object> malMap = new HashMap<>(query.size());
        for (DynamicObject dyn : query) {
            // Keys are the numbers parsed as Integers, which is the form the level-3 lookup below
            // uses; a non-numeric number throws NumberFormatException here.
            malMap.put(Integer.parseInt(dyn.getString("number")), dyn.getString("selfclassification"));
        }
        ArrayList<String> catelist = new ArrayList<>();
        Map<String, DynamicObject> catemap = new HashMap<>();
        DynamicObject category;
        Object number;
        // Levels are fetched in order 0, 1, 2, so every parent is already in catemap with its
        // longnumber when its children are built.
        for (int cat = 0; cat < 3; cat++) {
            JSONArray categorys = getCategoryBynumber(cat);
            // A refused level leaves the existing categories as they are.
            if (null == categorys) {
                return false;
            }
            boolean isleaf = false;
            if (null != categorys) {
                for (int i = 0; i < categorys.size(); i++) {
                    category = new DynamicObject();
                    JSONObject catJS = categorys.getJSONObject(i);
                    // 生成的动态实体
                    category = ORMUtil.newDynamicObject("mdr_goodsclass");
                    number = catJS.get("catId");
                    // Entries whose state is 0 are skipped entirely and never enter catemap, so
                    // their children are later dropped as orphans.
                    if (catJS.getInt("state") != 0) {
                        // catId serves as id, masterid and number, so a category keeps its id
                        // across rebuilds and the enable and home-page lists match it by number.
                        category.set("id", number);
                        category.set("masterid", number);
                        category.set("number", number);
                        category.set("name", catJS.get("name"));
                        category.set("parent", catJS.get("parentId"));
                        // catClass从0起计，层级为其加1
                        Integer level = (Integer) catJS.get("catClass") + 1;
                        category.set("level", level);
                        if (level == 3) {
                            // A level-3 category gets its old mapping if one was found, otherwise
                            // the "unmapped" marker text.
                            Object selfclassification = malMap.get(number);
                            if (null != selfclassification) {
                                category.set("selfclassification", selfclassification);
                            } else {
                                category.set("selfclassification", ResManager.loadKDString("未对应", "PbdUpdateClassPlugin_5", "scm-pbd-formplugin", new Object[0]));
                            }
                        }
                        category.set("standard", "944842054167432192");
                        // isleaf is declared per level outside the row loop, so it stays false for
                        // levels 0 and 1 and is true for every row of the third fetch.
                        if (cat == 2) {
                            isleaf = true;
                        }
                        category.set("isleaf", isleaf);
                        category.set("status", "C");
                        // A number that was disabled stays disabled; every other number, new ones
                        // included, comes back enabled.
                        if (enableNumberList.contains(String.valueOf(number))) {
                            category.set("enable", "0");
                        } else {
                            category.set("enable", "1");
                        }
                        if (isHomeNumberList.contains(String.valueOf(number))) {
                            category.set("isonhomepage", "1");
                        } else {
                            category.set("isonhomepage", "0");
                        }
                        // Worked example: top category 1 gets "1"; its child 100 gets "1.100";
                        // grandchild 200 gets "1.100.200".
                        String longnmber = jointLongnumber(catemap, catJS.get("parentId"), number.toString());
                        category.set("longnumber", longnmber);

                        // catelist keeps insertion order (parents before children) for
                        // removeCategory, and catemap is keyed by the same id string used for the
                        // parent lookups.
                        catelist.add(category.getString("id"));
                        catemap.put(category.getString("id"), category);

                    }

                }
            }

        }
        DynamicObject[] categories = removeCategory(catelist, catemap);
        // Every existing category of this standard is deleted only once all three levels are
        // fetched, so the enable, home-page and self-classification values read above are the only
        // memory of the old rows that survives the rebuild.
        QFilter sourceFilter = new QFilter("standard", "=", Long.parseLong("944842054167432192"));
        DeleteServiceHelper.delete("mdr_goodsclass",
                new QFilter[]{sourceFilter});
        // An empty result still deletes the old rows and returns true, leaving the standard with
        // no categories.
        if (categories.length > 0) {
            SaveServiceHelper.save(categories[0].getDataEntityType(), categories);
        }
        return true;
    }

    /**
     * 获取电商分类数据
     */
    public static DataSet getOrderDataSet(QFilter filter) {
        DataSet dataSet = null;
        try {
            // The fixed standard is always added, so callers pass only their own condition.
            filter.and(new QFilter("standard", "=", Long.parseLong("944842054167432192")));
            StringBuilder selectFields = new StringBuilder();
            selectFields.append("id,number,enable,isonhomepage");
            String orderBys = "number";
            dataSet = QueryServiceHelper.queryDataSet(ORMUtil.class.getSimpleName(), "mdr_goodsclass", selectFields.toString(), new QFilter[]{filter}, orderBys);
        } catch (Exception e) {
            log.info("mdr_goodsclassgetDateSet null");
        }
        return dataSet;
    }

    /**
     * 商品分类查询
     *
     * @param catClass 为0时，查询一级分类。为1时，查询二级分类。
     */
    public JSONArray getCategoryBynumber(Integer catClass) {
        IFormView view = getView();
        // 用户指定第几页
        Integer pagNo = 1;
        // 获取租户ID
        String tenantId = RequestContext.getOrCreate().getTenantId();
        String json = "";
        try {
            // 获取京东访问令牌
            String token = JDAccessTokenUtil.getAccessTokenByKD(tenantId);
            // The body is form-encoded with the token, page 1 and a page size of 5000, so only the
            // first 5000 entries of a level are requested.
            String data = "token=" + token + "&pageNo=" + pagNo + "&pageSize=5000&catClass=" + catClass;
            // 查询电商分类
            json = JDHttpsUtil.httpsJDPost("https://bizapi.jd.com/api/product/getCategorys", data);
            JSONObject node = JSONObject.fromObject(json);
            // 查询成功时才返回分类
            if (node.getBoolean("success")) {
                return node.getJSONObject("result").getJSONArray("categorys");
            }else{
                String msg= node.getString("resultMessage");
                view.showMessage(msg);
                return null;
            }
        } catch (Exception e) {
            // Any failure, whether token, network or JSON parsing, is wrapped in a KDException
            // carrying the original message.
            throw new KDException(JDAPIErrorCode.INVOKE_JD_FAILED, new Object[]{e.getMessage()});
        }
    }

    private String jointLongnumber(Map<String, DynamicObject> catemap, Object parentid, String number) {
        // A missing parentId leaves the longnumber null.
        if (null == parentid) {
            return null;
        }
        String longnumber = "";
        // A parent id of Integer 0 marks a top-level category, whose longnumber is its own number.
        if (parentid.equals(0)) {
            longnumber = number;
        } else {
            DynamicObject parent = catemap.get(parentid.toString());
            // When the parent is not in the map, the child falls back to its own number;
            // removeCategory then drops such rows.
            if (null == parent) {
                longnumber = number;
            } else {
                String parLongNum = parent.getString("longnumber");
                longnumber = parLongNum + "." + number;
            }

        }
        return longnumber;
    }

    // 用于清除父分类不存在的数据
    private DynamicObject[] removeCategory(ArrayList<String> list, Map<String, DynamicObject> map) {
        for (int i = 0; i < list.size(); i++) {
            String id = list.get(i);
            DynamicObject cate = map.get(id);
            // Top-level rows (parent 0) are always kept.
            if (cate.getInt("parent") == 0) {
                continue;
            }
            // The check runs in list order, so removing an orphan at level 2 also makes its
            // level-3 children orphans by the time they are checked. Example: if 100 is dropped
            // because parent 5 is missing, child 200 of 100 is dropped too.
            if (null == map.get(cate.get("parent").toString())) {
                map.remove(id);
            }
        }
        // The result comes from HashMap values, so the save order is unspecified.
        DynamicObject[] categories = new DynamicObject[map.size()];
        int m = 0;
        for (DynamicObject category : map.values()) {
            categories[m] = category;
            m++;
        }
        return categories;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if (StringUtils.equals(actionId, UPDATE)) {
            String source = this.getPageCache().get("malsource");
            // The standard id is looked up from the cached source rather than the fixed constant
            // used in updateCategorys.
            String querystandard = EcApiUtil.getStandard(String.valueOf(source));
            DynamicObjectCollection query = QueryServiceHelper.query("mdr_goodsclass", "id", new QFilter[]{new QFilter("standard", "=", Long.parseLong(querystandard)).and(new QFilter("level", "=", Integer.parseInt("3")))});
            DynamicObjectCollection dyn = QueryServiceHelper.query(PBDGOODSCATEGORY, "id", new QFilter[]{new QFilter("source", "=", source)});
            // Worked example: 120 level-3 categories and 100 pbd_goodscategory rows for this
            // source give 20 unmapped; more mappings than categories gives a negative number.
            int unmappedCount = query.size() - dyn.size();
            @SuppressWarnings("unchecked")
            Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
            // No return data means the progress dialog closed before finishing, so the user is
            // told the job continues in the background.
            if (null == returnData) {
                this.getView().showTipNotification(ResManager.loadKDString("本次操作将转入后台集成云异步继续执行。", "PbdUpdateClassPlugin_1", "scm-pbd-formplugin", new Object[0]));
                return;
            }
            // The dialog's "progress" value and the unmapped count fill the two placeholders of
            // the message.
            this.getView().showConfirm(MessageFormat.format(ResManager.loadKDString("此次更新{0}条数据，当前3级分类共有{1}条数据待与自建分类建立对应关系，请知悉。", "PbdUpdateClassPlugin_0", "scm-pbd-formplugin", new Object[0]), returnData.get("progress"), unmappedCount), MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener(CONFIRM));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // The form closes only for this box's callback id when the result is Yes.
        if (CONFIRM.equals(callBackId) && event.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            this.getView().close();
        }
    }

    public static List<DynamicObject> getSelectObject(IFormView view, String entryKey) {
        EntryGrid grid = view.getControl(entryKey);
        IDataModel model = view.getModel();
        // Rows come back in the grid's selected-index order; nothing selected gives an empty list,
        // which the save handler reports as a tip.
        int[] selectedIndexs = grid.getEntryState().getSelectedRows();
        List<DynamicObject> selectedRows = new ArrayList<>(selectedIndexs.length);
        for (int i = 0; i < selectedIndexs.length; i++) {
            selectedRows.add(model.getEntryRowEntity(entryKey, selectedIndexs[i]));
        }
        return selectedRows;
    }
}
