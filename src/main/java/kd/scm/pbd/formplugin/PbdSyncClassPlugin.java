/*
 * Copies one marketplace's three-level goods category tree from mdr_goodsclass into new records
 * under a fixed standard value, then links each copied third-level category to its source in
 * pbd_goodscategory. afterCreateNewData fills the entry grid with one row per code in the "source"
 * custom parameter, plus fixed tip text. After a successful save, afterDoOperation takes the
 * source of the first selected row and copies levels one, two and three in that order. After each
 * level is saved it is queried again, so the next level can find its parent id through a shared
 * number-to-id map. dateSet builds each copy, and getSelectObject reads the grid selection.
 */
package kd.scm.pbd.formplugin;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.helper.apiconnector.api.util.EcApiUtil;

/**
 * 描述: 同步电商三级分类插件 <br>
 */
public class PbdSyncClassPlugin extends AbstractFormPlugin {
	
	/**
	 * Entity that receives one mapping record for each copied third-level category that has a
	 * matching source.
	 */
	private static final String PBDGOODSCATEGORY = "pbd_goodscategory";
	/**
	 * Operation key that starts the copy in afterDoOperation.
	 */
	private static final String SAVE = "save";

	/**
	 * Level value of third-level categories. dateSet compares it as a string, and the queries
	 * parse it to an int.
	 */
	private static final String THREE = "3";
	
	/**
	 * Fills the entry grid and the tip fields when the form opens.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Map<String, Object> param = parameter.getCustomParams();
		// The caller must pass a "source" list; without it sourceList is null and toArray throws.
		List<String> sourceList = (List<String>) param.get("source");
		
		// Each element is turned into text with toString, so the grid always receives string
		// codes.
		Object[] array = sourceList.toArray();
		List<String> list = new ArrayList<String>(array.length);
		for (int i = 0; i < array.length; i++) {
			list.add(array[i].toString());
		}
		TableValueSetter vs = new TableValueSetter();
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		
		// Row index i follows list position, so two codes give rows 0 and 1, each holding the name
		// EcApiUtil.getMalName returns and the raw code.
		for (int i = 0; i < list.size(); i++) {
			vs.set("name", EcApiUtil.getMalName(list.get(i)), i);
			vs.set("source", list.get(i), i);
		}
		// All rows are created in one batch after every value is staged in vs.
		model.batchCreateNewEntryRow("entryentity", vs);
		model.setValue("class", ResManager.loadKDString("电商分类", "PbdSyncClassPlugin_9", "scm-pbd-formplugin", new Object[0]));
		model.setValue("text", ResManager.loadKDString("温馨提示：", "PbdSyncClassPlugin_0", "scm-pbd-formplugin", new Object[0]));
		model.setValue("textfield", ResManager.loadKDString("1.将选中的电商分类全量引入为自建分类，并自动创建自建分类与电商分类的对应关系。",
				"PbdSyncClassPlugin_1", "scm-pbd-formplugin", new Object[0]));
		model.setValue("textfield1",
				ResManager.loadKDString("2.若自建分类已创建，需先手工删除所有自建分类才能从电商平台引入，请知悉。", "PbdSyncClassPlugin_2", "scm-pbd-formplugin", new Object[0]));
	}

	/**
	 * The copy runs only when the operation succeeded and its key is save; in every other case the
	 * method returns without changes.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		OperationResult result = args.getOperationResult();
		if (null == result || !result.isSuccess()) {
			return;
		}
		String key = args.getOperateKey();
		if (SAVE.equals(key)) {
			// Only the first selected row's source is used, even when several rows are selected.
			List<DynamicObject> selectedRows = PbdSyncClassPlugin.getSelectObject(getView(), "entryentity");
			if(selectedRows.size() == 0){
				this.getView().showTipNotification(ResManager.loadKDString("请选择电商分类。", "PbdSyncClassPlugin_3", "scm-pbd-formplugin", new Object[0]));
				return;
			}
			DynamicObject dynamicObject = selectedRows.get(0);
			Object source = dynamicObject.get("source");
			// 判断自建是否已有分类 3级分类 关联关系
			DynamicObjectCollection selfQuery = QueryServiceHelper.query("mdr_goodsclass", "id,number",
					new QFilter[] { new QFilter("standard", "=", Long.parseLong("944841720602823680")) });
			
			// Any existing record under the fixed standard stops the run, so a second import never
			// adds records on top of an earlier one.
			if (selfQuery.size() > 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请先删除自建商品分类跟对应关系。", "PbdSyncClassPlugin_4", "scm-pbd-formplugin", new Object[0]));
				return;
			}

			// querystandard must parse as a long, or Long.parseLong throws.
			String querystandard = EcApiUtil.getStandard(String.valueOf(source));
			// 查询电商公共表
			DynamicObjectCollection malQuery = QueryServiceHelper.query("mdr_goodsclass",
					"id,number,name,longnumber,fullname,level,parent,isleaf", new QFilter[] { new QFilter("standard", "=", Long.parseLong(querystandard))
							.and(new QFilter("level", "=", Integer.parseInt("1"))) });
			
			// With no first-level categories for this source nothing can be copied, so the message
			// names the source to add first.
			if(malQuery.size() == 0){
				this.getView().showTipNotification(MessageFormat.format(ResManager.loadKDString("请先新增“{0}”电商商品分类。", "PbdSyncClassPlugin_5", "scm-pbd-formplugin", new Object[0]),
						EcApiUtil.getSource(String.valueOf(source))));
				return;
			}
			
			
			List<DynamicObject> instList1 = new ArrayList<DynamicObject>(malQuery.size());
			// parentMap is still empty while level one is built, and dateSet sets parent 0 for
			// that level without reading it. It is filled with number-to-id pairs only after each
			// level is saved.
			Map<String, Object> parentMap = new HashMap<>(malQuery.size());
			for (int i = 0; i < malQuery.size(); i++) {
				// 根据电商表前面筛选第1级参数同步自建表
				DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject("mdr_goodsclass");
				DynamicObject dyn = malQuery.get(i);
				instList1.add(dateSet(dyn, dyo, parentMap));
			}
			// Level one must be saved before its new ids can be read back as parents for level
			// two.
			SaveServiceHelper.save(instList1.toArray(new DynamicObject[] {}));
			
			//自建表得到刚才保存的第1级参数
			DynamicObjectCollection parentQuery = QueryServiceHelper.query("mdr_goodsclass", "id,number",
					new QFilter[] { new QFilter("standard", "=", Long.parseLong("944841720602823680"))
							.and(new QFilter("level", "=", Integer.parseInt("1"))) });
			// Keyed by number because second-level copies look up the first segment of their
			// longnumber: for "A.B" the key is "A".
			for (int i = 0; i < parentQuery.size(); i++) {
				DynamicObject dyn = parentQuery.get(i);
				parentMap.put(dyn.getString("number"), dyn.getString("id"));
			}
			// 查询电商公共表 查询第2级参数 添加关系
			DynamicObjectCollection malservice = QueryServiceHelper.query("mdr_goodsclass",
					"id,number,name,longnumber,fullname,level,parent,isleaf", new QFilter[] { new QFilter("standard", "=", Long.parseLong(querystandard))
							.and(new QFilter("level", "=", Integer.parseInt("2"))) });
			List<DynamicObject> instList2 = new ArrayList<DynamicObject>(malservice.size());

			for (int i = 0; i < malservice.size(); i++) {
				DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject("mdr_goodsclass");
				DynamicObject dyn = malservice.get(i);
				String parent = dyn.getString("parent");
				// Second-level rows whose parent is "0" are not copied.
				if (!"0".equals(parent)) {
					instList2.add(dateSet(dyn, dyo, parentMap));
				}
			}
			SaveServiceHelper.save(instList2.toArray(new DynamicObject[] {}));
			
			// 得到刚才保存的第2级参数
			DynamicObjectCollection parentHelper = QueryServiceHelper.query("mdr_goodsclass",
					"id,number", new QFilter[] { new QFilter("standard","=",Long.parseLong("944841720602823680"))
							.and(new QFilter("level", "=", Integer.parseInt("2"))) });
			// Adds the second-level ids to the same map. Third-level copies look up the middle
			// segment of their longnumber, so both levels share one map.
			for (int i = 0; i < parentHelper.size(); i++) {
				DynamicObject dyn = parentHelper.get(i);
				parentMap.put(dyn.getString("number"), dyn.getString("id"));
			}
			
			// 查询第3级参数 并记录集合
			DynamicObjectCollection malhelp = QueryServiceHelper.query("mdr_goodsclass",
					"id,number,name,longnumber,fullname,level,parent,isleaf", new QFilter[] { new QFilter("standard", "=", Long.parseLong(querystandard))
							.and(new QFilter("level", "=", Integer.parseInt(THREE))) });
			List<DynamicObject> instList3 = new ArrayList<DynamicObject>(malhelp.size());
			List<Long> malList = new ArrayList<Long>(malhelp.size());
			// Maps each third-level source number to its source id; the link step later pairs a
			// copy with its source by equal number.
			Map<String, Object> malMap = new HashMap<>(malQuery.size());
			for (int i = 0; i < malhelp.size(); i++) {
				DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject("mdr_goodsclass");
				DynamicObject dyn = malhelp.get(i);
				// malList takes every third-level row, including those skipped below, so the later
				// update loads all of them.
				malList.add(dyn.getLong("id"));
				malMap.put(dyn.getString("number"), dyn.getString("id"));

				String longnumber = dyn.getString("longnumber");
				// Position of the second dot: "A.B.C" gives 3, while "A.B" gives -1 and that row
				// is skipped.
				int indexOf = longnumber.indexOf(".", longnumber.indexOf(".") + 1);
				// 查询3级下数据 否则数据异常
				if (indexOf != -1) {
					instList3.add(dateSet(dyn, dyo, parentMap));
				}
			}
			SaveServiceHelper.save(instList3.toArray(new DynamicObject[] {}));
			
			// Every record under the fixed standard gets masterid set to its own id, including the
			// three levels just saved.
			DynamicObject[] updateArr = BusinessDataServiceHelper.load("mdr_goodsclass", "id,masterid",
					new QFilter[] { new QFilter("standard", "=", Long.parseLong("944841720602823680")) });
			for (DynamicObject dyn : updateArr) {
				dyn.set("masterid", dyn.getString("id"));
			}
			SaveServiceHelper.save(updateArr);
			
			//从电商三级分类中查询第3级参数并修改字段
			QFilter filterid = new QFilter("id", "in", malList).and(new QFilter("level", "=", Integer.parseInt(THREE)));
			DynamicObject[] malLevel3Arr = BusinessDataServiceHelper.load("mdr_goodsclass",
					"id,name,selfclassification,longnumber", new QFilter[] { filterid });
			for (DynamicObject dyn : malLevel3Arr) {
				String longnumber = dyn.getString("longnumber");
				int indexOf = longnumber.indexOf(".", longnumber.indexOf(".") + 1);
				// 查询3级下数据 否则数据异常
				if (indexOf != -1) {
					// Source rows with a three-segment longnumber get their own name in
					// selfclassification, while dateSet gives the copies a fixed label instead.
					dyn.set("selfclassification", dyn.getString("name"));
				}
			}
			SaveServiceHelper.save(malLevel3Arr);
			
			// 查询自建第3级参数
			DynamicObjectCollection selfdyn = QueryServiceHelper.query("mdr_goodsclass", "id,number",
					new QFilter[] { new QFilter("standard", "=", Long.parseLong("944841720602823680"))
							.and(new QFilter("level", "=", Integer.parseInt(THREE))) });
			
			List<DynamicObject> dyoList = new ArrayList<DynamicObject>(selfdyn.size());
			// A copy is linked only when malMap holds a source with the same number. The link
			// takes the source code of the first selected row and the id of both sides.
			for (int i = 0; i < selfdyn.size(); i++) {
				//自建、电商关系保存到新增表
				DynamicObject busin = BusinessDataServiceHelper.newDynamicObject(PBDGOODSCATEGORY);
				DynamicObject dyn = selfdyn.get(i);
				String number = dyn.getString("number");
				String selfcatogryid = dyn.getString("id");
				Date date = new Date();
				if(malMap.containsKey(number)){
					busin.set("source", source);
					busin.set("selfcatogryid", selfcatogryid);
					busin.set("eccatogryid", malMap.get(number));
					busin.set("status", "C");
					busin.set("enable", "1");
					busin.set("creator", RequestContext.get().getUserId());
					busin.set("createtime", date);
					busin.set("modifier", RequestContext.get().getUserId());
					busin.set("modifytime", date);
					dyoList.add(busin);
				}
			}
			SaveServiceHelper.save(dyoList.toArray(new DynamicObject[] {}));
			
			// The view closes only after every save in the chain has been called.
			this.getView().close();
		}else{
			return ;
		}
	}

	/**
	 * Fills dyo from a queried source row and returns that same object. It copies number, name,
	 * level, longnumber, fullname and isleaf, and marks the copy status C and enabled. It also
	 * sets the parent by level and stamps the fixed standard and the audit fields.
	 */
	private DynamicObject dateSet(DynamicObject dyn, DynamicObject dyo, Map<String, Object> parentMap) {
		Date date = new Date();
		String level = dyn.getString("level");
		String number = dyn.getString("number");
		String longnumber = dyn.getString("longnumber");
		dyo.set("number", number);
		dyo.set("name", dyn.getString("name"));
		dyo.set("level", level);
		dyo.set("isonhomepage", 0);
		dyo.set("longnumber", longnumber);
		dyo.set("fullname", dyn.getString("fullname"));
		dyo.set("status", "C");
		dyo.set("enable", 1);
		dyo.set("isleaf", dyn.getString("isleaf"));
		// Only third-level copies get the fixed label in selfclassification; copies at the other
		// levels get null.
		if (THREE.equals(level)) {
			dyo.set("selfclassification", ResManager.loadKDString("已对应", "PbdSyncClassPlugin_7", "scm-pbd-formplugin", new Object[0]));
		} else {
			dyo.set("selfclassification", null);
		}
		// 设置父级关系
		if ("1".equals(level)) {
			// First-level copies are roots, with parent 0.
			dyo.set("parent", 0);
		} else if ("2".equals(level)) {
			String parentLong = null;
			// For "A.B" parentLong is "A". Without a dot it stays null, and the parent is set only
			// when parentMap holds that key.
			if (longnumber.indexOf(".") != -1) {
				parentLong = longnumber.substring(0, longnumber.indexOf("."));
			}
			if (parentMap.containsKey(parentLong)) {
				dyo.set("parent", parentMap.get(parentLong));
			}
			
			
		} else if (THREE.equals(level)) {
			// The parent is taken as the second segment of longnumber. For "A.B.C", parentLong is
			// "A.B", topNumber is "A" and parentNumber is "B", so "B" is looked up in parentMap. A longnumber
			// with fewer than two dots throws here, which is why callers check for the second dot
			// first.
			String parentLong = longnumber.substring(0, longnumber.indexOf(".", longnumber.indexOf(".") + 1));
			String topNumber = parentLong.substring(0, parentLong.indexOf("."));
			String parentNumber = parentLong.substring(topNumber.length() + 1, parentLong.length());
			// When the middle segment is not in parentMap, the parent is left unset.
			if (parentMap.containsKey(parentNumber)) {
				dyo.set("parent", parentMap.get(parentNumber));
			}
		}
		// The standard is written as text, while the queries in afterDoOperation compare it as a
		// long.
		dyo.set("standard", "944841720602823680");
		// Creator and modifier are the current user, and both timestamps share the one date taken
		// at the start.
		dyo.set("creator", RequestContext.get().getUserId());
		dyo.set("createtime", date);
		dyo.set("modifier", RequestContext.get().getUserId());
		dyo.set("modifytime", date);
		return dyo;
	}
	
	 /**
	  * Returns the entry row objects for the grid's selected indexes, in the order getSelectedRows
	  * gives them; an empty selection gives an empty list.
	  */
	 public static List<DynamicObject> getSelectObject(IFormView view, String entryKey)
	    {
	        EntryGrid grid = (EntryGrid)view.getControl(entryKey);
	        IDataModel model = view.getModel();
	        int[] selectedIndexs = grid.getEntryState().getSelectedRows();
	        List<DynamicObject> selectedRows = new ArrayList<DynamicObject>(selectedIndexs.length);
	        for (int i = 0; i < selectedIndexs.length; i++){
	        	selectedRows.add(model.getEntryRowEntity(entryKey, selectedIndexs[i]));
	        }
	        return selectedRows;
	    }
}
