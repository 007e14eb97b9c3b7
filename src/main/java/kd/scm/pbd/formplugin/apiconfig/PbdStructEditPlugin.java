/*
 * Drives an edit form whose two tree entries, inputs and outputs, hold field rows with id, name,
 * type, array flag, status and isv columns. With type "1" a source form's metadata supplies the
 * rows: setEntitycode and putCache fill the entity combo and store the isv and field lists as JSON
 * in the page cache, and the field picker opened from click returns through closedCallBack, which
 * reads that cache to place the chosen field under its parent row. With type "2" the import
 * buttons open an import form whose JSON answer parseJson2Map and parseJson2List turn into nested
 * maps and lists, and autoCreateEntry expands them into rows with types chosen by setDataType. The
 * page cache must be filled, as afterBindData and a source change do, before a picker is opened or
 * answered.
 */
package kd.scm.pbd.formplugin.apiconfig;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.pbd.common.entity.FieldProp;
import kd.scm.pbd.common.utils.FieldPropUtils;
import kd.scm.pbd.formplugin.util.MetadataUtils;
import kd.scm.pbd.formplugin.util.PbdCreditPluginUtils;

public class PbdStructEditPlugin extends AbstractBillPlugIn {
	
	/**
	 * Starting capacity for the lists and maps built here; it does not limit their size.
	 */
	private static final int INITIAL_SIZE = 8;
	
	private static Log log = LogFactory.getLog(PbdStructEditPlugin.class);
	
	/**
	 * Action ids for the field picker's close callback; closedCallBack chooses the inputs or
	 * outputs branch by comparing against them.
	 */
	private static final String INPUTSFIELDID_CALLBACK = "INPUTSFIELDID_CALLBACK";
	private static final String OUTPUTSFIELDID_CALLBACK = "OUTPUTSFIELDID_CALLBACK";
	/**
	 * Value of the extra combo item standing for the source form's own header fields, and the
	 * parentKey that marks a field as top level in createOutputsEntityProp and setStructData.
	 */
	private static final String BILL = "bill";
	private static final String ENTITYCODE = "entitycode";
	private static final String SOURCE = "source";
	private static final String TYPE = "type";
	/**
	 * Page cache key pattern; %S upper-cases both arguments, so "isv" with page id "ab1" gives
	 * "pbd_struct_data_ISV_AB1", and readers and writers match only because all of them build the
	 * key through this same pattern.
	 */
	protected static String struct_data ="pbd_struct_data_%S_%S";

	
	@Override
    public void registerListener(EventObject e) {
		super.registerListener(e);
		// The two toolbar keys and the two import keys are registered for item clicks; itemClick
		// acts only on the import keys.
		this.addClickListeners(new String[] { "inputsfieldid" ,"outputsfieldid"});
        this.addItemClickListeners(new String[]{"advcon_inputs", "inputsimportstruts"});
        this.addItemClickListeners(new String[]{"advcon_outputs", "outputsimportstruts"});
	}

	@Override
    public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		// Order matters: typeChange fixes visibility first, setEntitycode with update false
		// rebuilds the combo and page cache without touching existing rows, and the trees are
		// expanded last. Rebuilding the cache here is what lets click and closedCallBack find it
		// after the form opens.
		typeChange();
		setEntitycode(view, model,false);
		setCollapse();
	}
	
	private void setCollapse() {
        // Passing false to setCollapse shows both trees expanded; it is called again after row
        // deletions and picker answers because those rebuild the tree.
        TreeEntryGrid outputsTreeGrid = this.getControl("outputsentity");
        outputsTreeGrid.setCollapse(false);
        TreeEntryGrid intputsTreeGrid = this.getControl("inputsentity");
        intputsTreeGrid.setCollapse(false);
	}

	@Override
    public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}
	
	@Override
    public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		IDataModel model = this.getModel();
		// All branches run between beginInit and endInit, so the values they set are written in
		// init mode, and updateView refreshes the whole form once at the end.
		model.beginInit();
		IFormView view = this.getView();
		ChangeData[] changeSet = e.getChangeSet();
		switch (propertyName) {
		case  TYPE :
			// Visibility is switched before clearing; both entries are emptied only when the new
			// type is "2".
			typeChange();	
			doClearEntity(model,changeSet,TYPE);	
			break;
		case  SOURCE :
			// Entries are emptied only when the source was cleared; then the combo, cache and,
			// with update true, the header-field output rows are rebuilt from the new source.
			doClearEntity( model,changeSet,SOURCE);
			setEntitycode( view, model,true);
			break;
		case ENTITYCODE :
			// Comma-separated entity keys currently ticked in the combo; leading empty segments
			// stay in the list.
			List<String> asList = getCheckedEntityCode(model);
			if(asList == null){
				break;
			}
			//创建子实体行数据
			DynamicObject source = model.getDataEntity().getDynamicObject(SOURCE);
			if(source == null){
				break;
			}
			String entityKey = source.getString("number");
			FormMetadata formmeta = MetadataUtils.getFormMetaData(entityKey);
			// Fields of the ticked entities, resolved from the source metadata; putCache reloads
			// the page cache with the same selection so the picker offers exactly these fields.
			Map<String, List<ControlAp<?>>> proEntitykey = MetadataUtils.getProEntitykey(formmeta,asList);
			List<FieldProp> fieldProps = MetadataUtils.getProItemMap(proEntitykey);
			List<FieldProp> entityAps = MetadataUtils.getEntityAp(formmeta);
			putCache(model, formmeta,entityAps,entityKey);

			// Output rows are rebuilt from scratch on each combo change, so rows added earlier
			// through the picker are dropped.
			model.deleteEntryData("outputsentity");
			String isv = formmeta.getIsv();
			// The returned map holds each entity key's STRUCT row; its row numbers are gathered
			// into an array so those tree nodes can be expanded.
			Map<String, Integer> entityIndexMap =createOutputsEntityProp(model,isv,entityAps,fieldProps);
			if (!CollectionUtils.isEmpty(entityIndexMap)) {
				int[] rows = new int[entityIndexMap.size()];
				int i = 0;
				for (Map.Entry<String, Integer> entry : entityIndexMap.entrySet()) {
					rows[i] = entry.getValue().intValue();
					i++;
				}
				TreeEntryGrid treeEntryGrid = this.getControl("outputsentity");
				treeEntryGrid.expand(rows);
			}
			break;
		case "inputsfieldid":
			// A new field id makes the name and type of the same rows stale, so the helper clears
			// them for each changed row.
			PbdCreditPluginUtils.doClearFieldValue(model, "inputsfieldname", changeSet);
			PbdCreditPluginUtils.doClearFieldValue(model, "inputsfieldtype", changeSet);
			break;
		case "outputsfieldid":
			PbdCreditPluginUtils.doClearFieldValue(model, "outputsfieldname", changeSet);
			PbdCreditPluginUtils.doClearFieldValue(model, "outputsfieldtype", changeSet);
			break;
		default :
			break;
		}
		model.endInit();
		view.updateView();
	}
	
	private void typeChange() {
		// Only "1" and "2" change the form; a null or other type leaves visibility and must-input
		// flags as they were. For "2" the source and entity values are also set to null.
		String type = this.getModel().getDataEntity().getString(TYPE);
		if(type != null){
            BasedataEdit source = (BasedataEdit)this.getView().getControl(SOURCE);
            MulComboEdit entitycode = (MulComboEdit)this.getView().getControl(ENTITYCODE);
			switch (type) {
			case "1":
	        	source.setMustInput(true);
	        	entitycode.setMustInput(true);
	        	this.getView().setVisible(true, SOURCE);
	        	this.getView().setVisible(true,ENTITYCODE);
				this.getView().setVisible(false,"inputsimportstruts");
				this.getView().setVisible(false,"outputsimportstruts");
				break;
			case "2":
	        	source.setMustInput(false);
	        	entitycode.setMustInput(false);
	        	this.getView().setVisible(false, SOURCE);
	        	this.getView().setVisible(false,ENTITYCODE);
				this.getModel().setValue(SOURCE,null);
				this.getModel().setValue(ENTITYCODE,null);
				this.getView().setVisible(true,"inputsimportstruts");
				this.getView().setVisible(true,"outputsimportstruts");
				break;
			default :
				break;
			}
        }
		
	}

	/**
	 * Never returns null: a null value gives an empty list, otherwise String.split keeps leading
	 * empty segments but drops trailing ones, so ",bill,entry1," gives ["", "bill", "entry1"]. The
	 * result is a fixed-size list from Arrays.asList.
	 */
	private static List<String> getCheckedEntityCode(IDataModel model){
		String entityCodes = model.getDataEntity().getString(ENTITYCODE);
		
		if(entityCodes == null){
			return new ArrayList<>(INITIAL_SIZE);
		}
		String[] splitArray = entityCodes.split(",");
		return Arrays.asList(splitArray);
	}

	/**
	 * Ensures an output row exists for the entity key and, recursively, for each ancestor,
	 * returning that row's index. A blank key or BILL returns rowIndex unchanged. Precondition:
	 * any other key must appear in entityAps, since findFirst().get() throws
	 * NoSuchElementException otherwise.
	 */
	private Integer createOutputsEntity(IDataModel model, String isv, String key, Integer rowIndex,List<FieldProp> entityAps, Map<String, Integer> entityIndexMap, boolean ischild) {
		if(StringUtils.isBlank(key)){
			return rowIndex;
		}
		if(!BILL.equals(key)){
			FieldProp fieldProp = entityAps.stream().filter(e->e.getKey().equals(key)).findFirst().get();
			String parentKey = fieldProp.getParentKey();
			if(StringUtils.isNotBlank(parentKey)){
				// The parent is built first so the child can be placed at the parent's row; its
				// index is stored so siblings reuse it.
				rowIndex = createOutputsEntity(model,isv,parentKey,rowIndex,entityAps,entityIndexMap,Boolean.FALSE);
				entityIndexMap.put(parentKey,rowIndex);
			}else {
				// An entity with no parent is treated as top level and appended with
				// createNewEntryRow below.
				ischild=true;
			}

			// A key already in the map keeps its row and only has its values rewritten; this
			// method never adds the key itself to the map, the caller does.
			if(!entityIndexMap.containsKey(key)){
				if(ischild){
					rowIndex = this.getModel().createNewEntryRow("outputsentity");
				}else {
					// The parent's row index is passed to insertEntryRow, the same way
					// setStructData and autoCreateEntry place a child under its parent row.
					rowIndex = this.getModel().insertEntryRow("outputsentity",rowIndex);
				}
			}else {
				rowIndex = entityIndexMap.get(key);
			}
			
			String parentName = fieldProp.getName();
			model.setValue("outputsfieldid", key, rowIndex);
			model.setValue("outputsfieldname", parentName, rowIndex);
			model.setValue("outputsfieldtype", "STRUCT", rowIndex);
			// Status is "PU" when the source metadata's isv is "kingdee" and "NEW" for any other
			// isv, including null; the same rule recurs for field rows.
			if("kingdee".equals(isv)){
				model.setValue("outputskeystatus", "PU", rowIndex);
			}else {
				model.setValue("outputskeystatus", "NEW", rowIndex);
			}
			// Entity rows are always written as STRUCT arrays, unlike the field rows written by
			// createOutputsEntityProp.
			model.setValue("outputsisarray", Boolean.valueOf(true), rowIndex);
			model.setValue("outputskeyisv", isv, rowIndex);

		}
		return  rowIndex;
	}

	/**
	 * 将字段写入输出分录，必要时先创建所属子实体的行
	 * @return 子实体标识与其行号
	 */
	private Map<String, Integer> createOutputsEntityProp(IDataModel model, String isv,
			List<FieldProp> entityAps,List<FieldProp> fieldProps) {
		// Walks the fields in list order. A field whose parentKey is BILL is appended as a
		// top-level row; any other field first gets its entity row via createOutputsEntity,
		// created once and then looked up in entityIndexMap, and is inserted at that row. So
		// fields a (bill), b and c (both entry1) give a top row for a, one entry1 row, and b and c
		// under it.
		Map<String,Integer> entityIndexMap= new HashMap<String,Integer>(INITIAL_SIZE);
		int rowIndex = 0;
		for (FieldProp fieldProp : fieldProps) {
			String parentKey = fieldProp.getParentKey();
			if (BILL.equals(parentKey)) {
				rowIndex = this.getModel().createNewEntryRow("outputsentity");
			}else{
				
				if(!entityIndexMap.containsKey(parentKey)){
					rowIndex = createOutputsEntity(model,isv,parentKey,rowIndex,entityAps,entityIndexMap,Boolean.FALSE);
					entityIndexMap.put(parentKey,rowIndex);
				}else {
					rowIndex = entityIndexMap.get(parentKey);
				}
				rowIndex = model.insertEntryRow("outputsentity",rowIndex);
			}
			
			//添加当前的fieldProp
			model.setValue("outputsfieldid", fieldProp.getKey(), rowIndex);
			model.setValue("outputsfieldname", fieldProp.getName(), rowIndex);
			model.setValue("outputsfieldtype", fieldProp.getDataType(), rowIndex);
			// Plain field rows are never marked as arrays here; the type comes straight from the
			// field's dataType.
			model.setValue("outputsisarray", Boolean.valueOf(false),rowIndex);
			if("kingdee".equals(isv)){
				model.setValue("outputskeystatus", "PU", rowIndex);
			}else {
				model.setValue("outputskeystatus", "NEW", rowIndex);
			}
			model.setValue("outputskeyisv",isv,rowIndex);
		}
		return entityIndexMap;
	}

	private void doClearEntity(IDataModel model,ChangeData[] changeDatas, String propertyName) {
		// Clears both entries when any change in the set qualifies: for TYPE a new value of "2",
		// for SOURCE a null or empty new value. Any other property name never clears.
		boolean flag = false;
		if(TYPE.equals(propertyName)){
			for (ChangeData changeData : changeDatas) {
	            Object newValue = changeData.getNewValue();
	            if ("2".equals(newValue.toString())) {
	            	flag = true;
	            	break;
	            }
	        }
		}else if(SOURCE.equals(propertyName)){
			for (ChangeData changeData : changeDatas) {
	            Object newValue = changeData.getNewValue();
	            if (newValue == null || StringUtils.isEmpty(changeData.getNewValue().toString())) {
	                flag = true;
	                break;
	            }
	        }	
		}
		if(flag) {
			model.deleteEntryData("inputsentity");
			model.deleteEntryData("outputsentity");
		}
	}
	
	private void setEntitycode(IFormView view,IDataModel model,boolean update) {
		// Returns before touching the combo or cache when no source is chosen or its metadata
		// cannot be loaded, so the page cache keeps whatever it held.
		DynamicObject source = model.getDataEntity().getDynamicObject(SOURCE);
		if(source == null){
			return;
		}
		String entityKey = source.getString("number");
		FormMetadata formmeta = MetadataUtils.getFormMetaData(entityKey);
		if (formmeta == null) {
			return;
		}
		// 缓存元数据的isv
		String isv = formmeta.getIsv();
		// The isv is cached because setStructData later reads it from the page cache, not from the
		// metadata.
		String isvCacheKey = String.format(struct_data, "isv",this.getView().getPageId());
        this.getPageCache().put(isvCacheKey, isv);
		List<FieldProp> entityAps = MetadataUtils.getEntityAp(formmeta);
		MulComboEdit mulComboEdit = (MulComboEdit)view.getControl(ENTITYCODE);		
		//存在单据本身的字段，在前端下拉面板上作额外处理
		List<ComboItem> list = new ArrayList<>(INITIAL_SIZE);
		String loadResFormat = ResManager.loadResFormat(ResManager.loadKDString("单据","PbdStructEditPlugin_7",
				"scm-pbd-formplugin", new Object[0]),
				"PbdStructEditPlugin_7", "scm-pbd-formplugin", new Object[0]);
		list.add(new ComboItem(new LocaleString(loadResFormat), BILL));
		for (FieldProp entry : entityAps) {
			String key = entry.getKey();
			String value = entry.getName();
			 ComboItem comboItem = new ComboItem(new LocaleString(value), key);
			list.add(comboItem);
		}
		mulComboEdit.setComboItems(list);
		String entitycode = view.getModel().getDataEntity().getString(ENTITYCODE);
		
	    // A value with no non-empty key, such as ",", falls back to BILL, so the header fields are
	    // always selected by default. This must run before putCache, which reads the ticked keys
	    // from the model.
	    if(StringUtils.isNotEmpty(entitycode)){
	    	List<String> entityKeyList = getEntityKeyList(entitycode);
	   	    if(CollectionUtils.isEmpty(entityKeyList)) {
				view.getModel().setValue(ENTITYCODE,BILL);
			}else {
				view.getModel().setValue(ENTITYCODE,entitycode);
			}
	    }else {
	    	view.getModel().setValue(ENTITYCODE,BILL);
		}
		putCache(model,formmeta,entityAps,entityKey);
		//添加单据本身（非子单据）的字段
		if(update){
			List<String> billEntry = new ArrayList<>(INITIAL_SIZE);
			billEntry.add(BILL);
			Map<String, List<ControlAp<?>>> proEntitykey = MetadataUtils.getProEntitykey(formmeta,billEntry);
			List<FieldProp> fieldProps = MetadataUtils.getProItemMap(proEntitykey);
			model.deleteEntryData("outputsentity");
			createOutputsEntityProp(model,isv,entityAps,fieldProps);
		}
		
	}
	
	/**
	 * 标准实体字符串的逗号分隔转成List集合
	 * @param standardEntityKeys 标准实体字符串的逗号分隔
	 * @return 标准实体集合
	 */
	private static List<String> getEntityKeyList(String standardEntityKeys) {
		// Unlike getCheckedEntityCode, drops every empty segment, so ",a,,b" gives ["a", "b"];
		// null or blank input gives an empty list.
		List<String> entityKeyList = new ArrayList<>(INITIAL_SIZE);
		if(StringUtils.isNotBlank(standardEntityKeys)){
			String[] entityKeys = standardEntityKeys.split(",");
			for (String entityKey : entityKeys) {
				if(!"".equals(entityKey)){
					entityKeyList.add(entityKey);		
				}
			}
		}
		return entityKeyList;
	}

	
	private void putCache(IDataModel model, FormMetadata formmeta, List<FieldProp> entityAps, String entityKey) {
		// 缓存实体元数据
		String entityCacheKey = String.format(struct_data, "entity",this.getView().getPageId());
        this.getPageCache().put(entityCacheKey, JSON.toJSONString(entityAps));
        
        // 结构化取值查表，获取所有字段的元数据信息
        List<String> asList = getCheckedEntityCode(model);
        Map<String, List<ControlAp<?>>> proAllEntitykey = MetadataUtils.getProEntitykey(formmeta,asList);
		List<FieldProp> allFieldProps = MetadataUtils.getProItemMap(proAllEntitykey);
		// The ticked entities themselves are added to the field list so they can appear as nodes
		// in the picker tree.
		List<FieldProp> selectEntityAps = entityAps.stream().filter(e->asList.contains(e.getKey())).collect(Collectors.toList());
		allFieldProps.addAll(selectEntityAps);
		String fieldCacheKey = String.format(struct_data, "allfield",this.getView().getPageId());
        this.getPageCache().put(fieldCacheKey, JSON.toJSONString(allFieldProps));
		
        // 结构化写入查表，获取所有字段的元数据信息
        String inputFieldCacheKey = String.format(struct_data, "allinputfield",this.getView().getPageId());
        // For these two source forms the inputs come from the fields of the "fs_inputinfos" panel;
        // for any other source the inputs picker offers the same list as the outputs.
        if("pbd_business_info".equals(entityKey) || "pbd_supplier_monitor".equals(entityKey)) {
            Map<String, List<ControlAp<?>>> inputInputinfo = MetadataUtils.getFieldSetPanelAp(formmeta,"fs_inputinfos");
        	List<FieldProp> inputFieldProps = MetadataUtils.getProItemMap(inputInputinfo);
            this.getPageCache().put(inputFieldCacheKey, JSON.toJSONString(inputFieldProps));
        }else {
            this.getPageCache().put(inputFieldCacheKey, JSON.toJSONString(allFieldProps));
        }
	}
	
	@Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		IDataModel model = this.getModel();
		String key = ((AbstractOperate) args.getSource()).getOperateKey();
		// Deleting rows from either tree entry is followed by re-expanding both trees; other
		// operations are ignored.
		switch (key) {
		case "deleteentryinputs":
		case "deleteentryoutputs":
				setCollapse();
			break;
		default :
			break;
		}
		
		
	}
	
	@Override
    public void click(EventObject evt) {
		super.click(evt);
		Control ctlSource = (Control) evt.getSource();
		String fieldKey = ctlSource.getKey();
		IDataModel model = this.getModel();
		String type = this.getModel().getDataEntity().getString(TYPE);
		// Pickers work only for type "1": a blank or "2" type shows a tip and returns before any
		// cache is read.
		if(StringUtils.isBlank(type) || "2".equals(type)){
			this.getView().showTipNotification(ResManager.loadKDString("请选择类型为“实体”后再点击，类型为“结构”请使用导入结构功能。",
					"PbdStructEditPlugin_2",
					"scm-pbd-formplugin", new Object[0]));
			return;
		}
		switch (fieldKey) {
		case "inputsfieldid":
				 // The current row index goes to the picker as "$row", so closedCallBack can
				 // replace the row the picker was opened from.
				 int inputsrow = model.getEntryCurrentRowIndex("inputsentity");
				 showSelectFieldForm(model,INPUTSFIELDID_CALLBACK,inputsrow,"inputsentity","inputsfieldid");
			break;
		case "outputsfieldid":
				 int outputsrow = model.getEntryCurrentRowIndex("outputsentity");
				 showSelectFieldForm(model,OUTPUTSFIELDID_CALLBACK,outputsrow,"outputsentity","outputsfieldid");
			break;
		default :
			break;
		}
	}
	
	
	
	@Override
    public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String operationKey = evt.getOperationKey();
		switch (operationKey) {
		case "inputsimportstruts":
		case "outputsimportstruts":
			// The operation key becomes the close callback's action id, which closedCallBack uses
			// to pick the entry to fill.
			showImportStructForm(this.getModel(),operationKey);
			break;
		default :
			break;
		}
		
	}

	/**
	 * 分录中已有字段的行号
	 * @param model
	 * @param fieldProps 可选字段
	 * @param entityKey 分录标识
	 * @param key 字段标识所在的分录字段
	 * @return 字段标识与其行号
	 */
	public static  Map<Object,Integer> getPkIds(IDataModel model,List<FieldProp> fieldProps, String entityKey, String key) {
		// Maps each matched field's key to its row index, counting from the collection's start row
		// index; rows whose field is not found in fieldProps get no entry but still advance the
		// count. When two rows hold the same key, the later row wins.
		Map<Object,Integer> pkids = new HashMap<>(INITIAL_SIZE);
		DynamicObjectCollection entryEntity = model.getEntryEntity(entityKey);
        int startRowIndex = entryEntity.getStartRowIndex();
		if(!CollectionUtils.isEmpty(entryEntity)){
			for(DynamicObject row :entryEntity){
				String fieldKey = row.getString(key);
				FieldProp fieldProp = FieldPropUtils.findCheckedField(null, fieldKey, fieldProps);
				if(fieldProp!=null){		
					pkids.put(fieldProp.getKey(),startRowIndex);
				}
				startRowIndex++;
			}
		}
        return pkids;
	}
	
	
	/**
	 * entryentity中添加元数据的信息
	 * @param model
	 * @param entryentity
	 * @param fieldProps 所有可选字段
	 * @param pkIds 已选中的
	 * @param prop 当前的节点
	 */
	private void setStructData(IDataModel model, String entryentity, List<FieldProp> fieldProps, Map<Object,Integer> pkIds, FieldProp prop ) {
		// Places prop in the tree. A top-level prop (parent null, empty or BILL) is appended
		// unless its key is already in pkIds. Otherwise its parent is looked up by id in
		// fieldProps: if the parent key is in pkIds its row is reused, else the parent is appended
		// as a new top-level row whatever its own parent, and prop is then inserted at the
		// parent's row. If no parent is found, nothing is written.
		Object id = prop.getKey();
		Object pid = prop.getParentKey();
		//如果不存在父节点 
		if(pid ==null || pid.equals("") || pid.equals(BILL)){
			//已选择，跳出
			if(pkIds.containsKey(id)){
				return;
			}
			// 往解析字段集合面板中加数据
			int rowIndex = model.createNewEntryRow(entryentity);
			//设置entryentity分录
			setStructData(model, entryentity, rowIndex, prop,pkIds);
		} else {
			//取得父节点的元素值						
			Optional<FieldProp> findAny = fieldProps.stream().filter(f -> f.getId().equals(prop.getParentId())).findAny();
			if(findAny.isPresent()){
				FieldProp parent = findAny.get();
				
				// 设置父节点的值
				int rowIndex ;
				if(pkIds.containsKey(pid)){
					rowIndex =	pkIds.get(pid);
				}else {
					//创建分录
					rowIndex =	model.createNewEntryRow(entryentity);
					//设置entryentity分录
					setStructData(model, entryentity, rowIndex, parent, pkIds);
				}
				rowIndex =	model.insertEntryRow(entryentity,rowIndex);
				//设置entryentity分录
				setStructData(model, entryentity, rowIndex, prop, pkIds);
			}
		}
	}
	
	/**
	 * entryentity中添加元数据的信息
	 */
	private void setStructData(IDataModel model, String entryentity, int rowIndex, FieldProp prop,Map<Object,Integer> pkIds) {
		if(prop == null ){
			return;
		}
		// Records prop's id against its row in pkIds, then fills the id, name, type, isv, array
		// and status columns of the named entry; for any other entry name only pkIds changes.
		Object id = prop.getId();
		pkIds.put(id,rowIndex);
		String key = prop.getKey();
		String name = prop.getName();
		String dataType = prop.getDataType();
		// The isv comes from the page cache filled by setEntitycode; the status rule is "PU" for
		// "kingdee", "NEW" otherwise.
		String isvCacheKey = String.format(struct_data, "isv", this.getView().getPageId());
		String isv = this.getPageCache().get(isvCacheKey);
		if(entryentity.equals("inputsentity")){
			// 输入 
			model.setValue("inputsfieldid", key, rowIndex);
			model.setValue("inputsfieldname", name, rowIndex);
			model.setValue("inputsfieldtype", dataType, rowIndex);
			model.setValue("inputskeyisv", isv,rowIndex);
			setIsArray(model, "inputsisarray", dataType,rowIndex);
			if("kingdee".equals(isv)){
				model.setValue("inputskeystatus", "PU", rowIndex);
			}else {
				model.setValue("inputskeystatus", "NEW", rowIndex);
			}

		} else if(entryentity.equals("outputsentity")){
			// 输出
			model.setValue("outputsfieldid", key, rowIndex);
			model.setValue("outputsfieldname", name, rowIndex);
			model.setValue("outputsfieldtype", dataType, rowIndex);
			model.setValue("outputskeyisv", isv,rowIndex);
			setIsArray(model, "outputsisarray", dataType,rowIndex);
			if("kingdee".equals(isv)){
				model.setValue("outputskeystatus", "PU", rowIndex);
			}else {
				model.setValue("outputskeystatus", "NEW", rowIndex);
			}			
		}
	}
	
	private void setIsArray(IDataModel model, String fieldId, String dataType, int rowIndex) {
		// Only STRUCT counts as an array here, matching entity rows.
		if("STRUCT".equals(dataType)){
			model.setValue(fieldId,Boolean.valueOf(true),rowIndex);
		} else {
			model.setValue(fieldId,Boolean.valueOf(false),rowIndex);
		}
	}

	@Override
    public void closedCallBack(ClosedCallBackEvent e) {
		IDataModel model = this.getModel();
		Object returnData = e.getReturnData();
		if (returnData != null) {
			String returnDataStr = returnData.toString();
			String actionId = e.getActionId();
			switch (actionId) {
			case INPUTSFIELDID_CALLBACK:
			case OUTPUTSFIELDID_CALLBACK:
				if(StringUtils.isNotEmpty(returnDataStr)) {
					// The answer is expected to be a map holding "key" and "$row"; a missing
					// "$row" falls back to row 0.
					Map<String,Object> data = (Map<String,Object>)returnData;
					// 获取当前行的下标
					Integer row = (Integer) Optional.ofNullable( data.get("$row"))
	                        .orElse(Integer.valueOf(0));					
					Object key = data.get("key");//字段或treenode的id
					String isvCacheKey = String.format(struct_data, "isv",this.getView().getPageId());
					String isv = this.getPageCache().get(isvCacheKey);
					if(INPUTSFIELDID_CALLBACK.equals(actionId)){
						// Each branch reads the same cache entry that showSelectFieldForm used to
						// build its tree, so the returned key can be found there.
						String fieldCacheKey = String.format(struct_data, "allinputfield",this.getView().getPageId());
				        String fieldCache = this.getPageCache().get(fieldCacheKey);						
						List<FieldProp> fieldProps = JSONArray.parseArray(fieldCache, FieldProp.class);
						//通过key，取前端返回的信息
						Optional<FieldProp> fieldPropOptional = fieldProps.stream().filter(f->key.equals(f.getKey())).findFirst();
						if(fieldPropOptional.isPresent()){
							FieldProp  fieldProp=fieldPropOptional.get();
							List<String> curFieldIds = PbdCreditPluginUtils.getCurFieldIds(this.getModel(), "inputsentity", "inputsfieldid");
							 // A key already present shows a tip and leaves the entry untouched;
							 // break exits the switch.
							 if(curFieldIds.contains(key)){
								 this.getView().showTipNotification(ResManager.loadKDString("该字段已经存在，请重新选择。", "PbdStructEditPlugin_5",
										"scm-pbd-formplugin", new Object[0]));
								 break;
							} 
							// 添加新行之前，删除当前行
							model.beginInit();
					        // The row the picker was opened from is removed first and pkIds is
					        // built afterwards, so the row indexes it holds describe the entry
					        // after the deletion.
					        model.deleteEntryRow("inputsentity", row);
					        //已有字段的行号
					        Map<Object,Integer> pkIds = getPkIds(model,fieldProps,"inputsentity","inputsfieldid");
					        // 往解析字段集合面板中加数据
					        setStructData(model, "inputsentity",fieldProps, pkIds,fieldProp);
					        setCollapse();
					        model.endInit();
					        // Only the changed entry is refreshed here; setCollapse already
					        // re-expanded both trees.
					        this.getView().updateView("inputsentity");
						}
					} else {
						String fieldCacheKey = String.format(struct_data, "allfield",this.getView().getPageId());
				        String fieldCache = this.getPageCache().get(fieldCacheKey);						
						List<FieldProp> fieldProps = JSONArray.parseArray(fieldCache, FieldProp.class);
						//通过key，取前端返回的信息
						Optional<FieldProp> fieldPropOptional = fieldProps.stream().filter(f->key.equals(f.getKey())).findFirst();
						if(fieldPropOptional.isPresent()){
							FieldProp  fieldProp=fieldPropOptional.get();
							List<String> curFieldIds = PbdCreditPluginUtils.getCurFieldIds(this.getModel(), "outputsentity", "outputsfieldid");
							 if(curFieldIds.contains(key)){
								 this.getView().showTipNotification(ResManager.loadKDString("该字段已经存在，请重新选择。", "PbdStructEditPlugin_5",
											"scm-pbd-formplugin", new Object[0]));
								 break;
							} 

							// 添加新行之前，删除当前行
							model.beginInit();
					        model.deleteEntryRow("outputsentity", row);
					        //已有字段的行号
					        Map<Object,Integer> pkIds = getPkIds(model,fieldProps,"outputsentity","outputsfieldid");
					        // 往解析字段集合面板中加数据
					        setStructData(model, "outputsentity",fieldProps, pkIds,fieldProp);
					        setCollapse();
					        model.endInit();
					        this.getView().updateView("outputsentity");
						}
					}
				}
				break;
			case "inputsimportstruts":
			case "outputsimportstruts":
				if(StringUtils.isNotEmpty(returnDataStr)) {
					Object res = null;
					returnDataStr = returnDataStr.trim();
					// A trimmed answer wrapped in brackets is parsed as a list of objects;
					// anything else goes to parseJson2Map, which yields an empty map for text not
					// wrapped in braces.
					if (returnDataStr.startsWith("[") && returnDataStr.endsWith("]")) {
						res = this.parseJson2List(returnDataStr);
					} else {
						res = this.parseJson2Map(returnDataStr);
					}
					// 对模型初始化
					this.getModel().beginInit();

					if("inputsimportstruts".equals(actionId)){
						// 删除所有后台数据
						this.getModel().deleteEntryData("inputsentity");
						// The target entry is emptied first, and top-level keys are appended from
						// row 0 with isInsert false; nested values switch to inserts through
						// setDataType.
						autoCreateEntry(this.getModel(),res,0,"inputsentity",Boolean.FALSE);
					}else {
						// 删除所有后台数据
						this.getModel().deleteEntryData("outputsentity");
						autoCreateEntry(this.getModel(),res,0,"outputsentity",Boolean.FALSE);
					}
					this.getModel().endInit();
			        TreeEntryGrid inputsentityGrid = this.getControl("inputsentity");
					inputsentityGrid.setCollapse(false);
					TreeEntryGrid outputsentityGrid = this.getControl("outputsentity");
					outputsentityGrid.setCollapse(false);
					this.getView().updateView();
				}
				break;
			default :
				break;
			}
		}
		
	}
	
	private void autoCreateEntry(IDataModel model, Object res, int rowIndex,String entryentity,boolean isInsert){
		// A map adds one row per entry in the map's own order, appended when isInsert is false or
		// inserted at rowIndex, the parent's row, when true. Status is always "PU" and no name is
		// set. A list is described by its first element only, and only when that element is a map;
		// an empty list or a list of strings adds nothing. Example: {"a":1,"b":[{"c":true}]} gives
		// row a as "string", row b as an array STRUCT, and row c as "boolean" nested under b.
		if (Objects.isNull(res)) {
			 return;
		 }
		if (res instanceof Map) {//主数据
            Map<String, Object> map = (Map<String, Object>) res;
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
				int index =0;
				if(isInsert){
					index =  getModel().insertEntryRow(entryentity,rowIndex);
				}else {
					index = getModel().createNewEntryRow(entryentity);
				}

                if("inputsentity".equals(entryentity)){
					model.setValue("inputsfieldid", key,index);
					model.setValue("inputskeystatus", "PU", index);
					setDataType(model, entryentity, value,index,"inputsfieldtype","inputsisarray");
				}else if("outputsentity".equals(entryentity)){
					model.setValue("outputsfieldid", key,index);
					model.setValue("outputskeystatus", "PU", index);
					setDataType(model, entryentity, value,index,"outputsfieldtype","outputsisarray");
				}

            }
        } else { //child
			List<Object> list = (List<Object>) res;
			if (!CollectionUtils.isEmpty(list)) {
					Object object = list.toArray()[0];

					if (object instanceof Map) {
						autoCreateEntry(model, list.toArray()[0],rowIndex, entryentity, isInsert);
					}
			}
        }
	}

	/**
	 * Maps the JSON value to a field type. A list becomes an array STRUCT and a map becomes a
	 * plain STRUCT, and both recurse into their children. Only a number with a fraction, which the
	 * parser gives as BigDecimal, counts as decimal. Other numbers, and null, become "string".
	 */
	private void setDataType(IDataModel model,String entryentity, Object value,int index,String fieldtypeKey,String isarray) {
		if (value instanceof List) {
			model.setValue(isarray, Boolean.valueOf(true), index);
			model.setValue(fieldtypeKey, "STRUCT", index);
			// The children of the first element nest under this row.
			autoCreateEntry(model, value,index, entryentity, Boolean.TRUE);
		} else if (value instanceof Map) {
			// A map is marked STRUCT without the array flag being written, so the row keeps the
			// flag it started with.
			model.setValue(fieldtypeKey, "STRUCT", index);
			autoCreateEntry(model, value,index, entryentity, Boolean.TRUE);
		} else if (value instanceof Boolean) {
			model.setValue(fieldtypeKey, "boolean", index);
		} else if (value instanceof BigDecimal) {
			model.setValue(fieldtypeKey, "decimal", index);
		} else { //如果是null，它都认为空的字符串类型
			model.setValue(fieldtypeKey, "string", index);
		}
	}


	public static List<Map<String, Object>> parseJson2List(String result) {
        // Each element must be a JSON object, since it is cast to JSONObject; other elements throw
        // ClassCastException. Each is re-serialized and read by parseJson2Map, and input not
        // wrapped in brackets gives an empty list.
        List<Map<String, Object>> list = new ArrayList<>(10);
        if (result.startsWith("[") && result.endsWith("]")) {
            JSONArray json = JSONArray.parseArray(result);
            Iterator<Object> it = json.iterator();
            while (it.hasNext()) {
            	JSONObject item = (JSONObject) it.next();
                list.add(parseJson2Map(item.toString()));
            }
        }
        return list;
    }

    public static Map<String, Object> parseJson2Map(String result) {
        // Builds nested LinkedHashMaps in source key order, which Feature.OrderedField preserves
        // while parsing. Input not wrapped in braces gives an empty map.
        Map<String, Object> map = new LinkedHashMap<>();
        if (result.startsWith("{") && result.endsWith("}")) {
            JSONObject json = JSONObject.parseObject(result, new Feature[] {Feature.OrderedField});
            for (Object key : json.keySet()) {
                Object value = json.get(key);
                if (value instanceof JSONArray) {
                    List<Object>list = new ArrayList<>();
                    Iterator<Object> it = ((JSONArray)value).iterator();
                    while (it.hasNext()) {
                        Object item = it.next();
                        // String items are kept; every other item is re-parsed as an object, so a
                        // number or nested array item becomes an empty map, for example [1,2]
                        // becomes [{}, {}].
                        if(item instanceof String){
                            list.add(item);
                        } else {
                            list.add(parseJson2Map(item.toString()));
                        }
                    }
                    map.put(key.toString(), list);
                } else if (value instanceof JSONObject) {
                    map.put(key.toString(), parseJson2Map(value.toString()));
                } else {
                    // Scalars and null are stored as fastjson parsed them, which is what
                    // setDataType later inspects.
                    map.put(key.toString(), value);
                }
            }
        }
        return map;
    }
	
    private void showImportStructForm(IDataModel model,String callback) {
        FormShowParameter showParameter = new FormShowParameter();
        // Opens the import form modally; the close callback carries the import key so
        // closedCallBack knows which entry to rebuild.
        showParameter.setFormId("pbd_import_struct");
        showParameter.setCloseCallBack(new CloseCallBack(this, callback));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }
	private void showSelectFieldForm(IDataModel model,String callback,Integer row,String entityKey,String entityFieldId) {
		DynamicObject dataEntity = model.getDataEntity();
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("pbd_select_prop");
		// Throws KDBizException when no source is set, before the cache is read.
		DynamicObject entity = dataEntity.getDynamicObject(SOURCE);
		if(entity == null){
			 throw new KDBizException(ResManager.loadKDString("请先配置元数据。",
					 "PbdStructEditPlugin_3",
		                "scm-pbd-formplugin", new Object[0]));
		}
		//获取缓存的可选字段
		List<FieldProp> fieldProps = new ArrayList<>(INITIAL_SIZE);
		// Inputs offer the "allinputfield" cache and outputs the "allfield" cache; any other
		// entity key leaves the list empty.
		if("inputsentity".equals(entityKey)){
			String fieldCacheKey = String.format(struct_data, "allinputfield",this.getView().getPageId());
	        String fieldCache = this.getPageCache().get(fieldCacheKey);
	        fieldProps.addAll(JSONArray.parseArray(fieldCache, FieldProp.class));
		} else if("outputsentity".equals(entityKey)){
			String fieldCacheKey = String.format(struct_data, "allfield",this.getView().getPageId());
	        String fieldCache = this.getPageCache().get(fieldCacheKey);
	        fieldProps.addAll(JSONArray.parseArray(fieldCache, FieldProp.class));
		}
        // 获取所有排除的字段Key
		List<String> excludeKeys =PbdCreditPluginUtils.getCurFieldIds(this.getModel(), entityKey, entityFieldId) ;
		String loadResFormat = ResManager.loadResFormat(ResManager.loadKDString("单据","PbdStructEditPlugin_7",
				"scm-pbd-formplugin", new Object[0]),
				"PbdStructEditPlugin_7", "scm-pbd-formplugin", new Object[0]);
		// The localized "bill" label, the list and the exclusions go to the helper, which builds
		// the tree JSON matched on each field's "key".
		String nodesJson= PbdCreditPluginUtils.bulidNodesJson(fieldProps, loadResFormat,excludeKeys,"key");
		showParameter.getCustomParams().put("treenodes", nodesJson);
		showParameter.getCustomParams().put("$row", row);
        showParameter.setCloseCallBack(new CloseCallBack(this, callback));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
	}
	
	public static MainEntityType getMainEntityType(DynamicObject dataEntity,String billEntity) {
		// Resolves the entity type behind the basedata field billEntity, using the referenced
		// object's "id" value as the entity number. Throws KDBizException when the field is empty
		// or no type is found, the latter with billEntity in the message.
		DynamicObject entity = dataEntity.getDynamicObject(billEntity);
		if(entity == null){
			throw new KDBizException(ResManager.loadKDString("请先配置元数据。", "PbdStructEditPlugin_3",
	                "scm-pbd-formplugin", new Object[0]));
		}
		String number = entity.getString("id");
		MainEntityType type = EntityMetadataCache.getDataEntityType(number);
		if(type == null){
			throw new KDBizException(ResManager.loadResFormat(ResManager.loadKDString("元数据%1实体不存在。", "PbdStructEditPlugin_6",
	                "scm-pbd-formplugin", new Object[0]), "PbdStructEditPlugin_4",
	                "scm-pbd-formplugin", new Object[] {billEntity}));
		}
		return type;
	}
}
