/*
 * Fills an external-system API record from a chosen source configuration and runs its test call.
 * When the conconfig field changes, the value of contype picks one of three paths. Each path loads
 * the selected record from cache, copies its code, name and related text into the header, and
 * rebuilds the inputs and outputs entry grids from its parameter rows. The F7 lookup for metadata
 * schemas is filtered to the current group's data source. A test is refused while the API is
 * disabled; otherwise the URL and parameter text are assembled and passed to a modal test form.
 */
package kd.scm.pbd.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.helper.apiconnector.api.AbstractApiMeta;
import kd.scm.common.helper.apiconnector.api.ApiMetaManager;
import kd.scm.common.helper.apiconnector.api.util.ApiMetaUtil;
import kd.scm.common.helper.apiconnector.api.util.Parser;
import kd.scm.common.helper.apiconnector.api.util.StringUtil;
import kd.scm.common.util.BillFormUtil;

public class PbdExtSysApiEdit extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * The three contype values select which source entity conconfig points at and how its rows are
     * mapped; the same string is also passed as the entity name when the selected record is
     * reloaded.
     */
    private static final  String PBD_MONITOR_API = "pbd_monitor_api";
    private static final  String ISC_APIC_WEBAPI = "isc_apic_webapi";
    private static final  String ISC_METADATA_SCHEMA = "isc_metadata_schema";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ItemClassEdit conconfig = getView().getControl("conconfig");
        // Only conconfig is hooked, so beforeF7Select runs for that lookup alone.
        conconfig.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        String contype = getModel().getDataEntity().getString("contype");
        // Filtering applies only to metadata schema sources; other contype values open the lookup
        // unfiltered, and with no group chosen no filter is added.
        if(ISC_METADATA_SCHEMA.equals(contype)){
            if(StringUtils.equals(fieldKey,"conconfig")){
                DynamicObject sourceDyo = (DynamicObject)getModel().getValue("group");
                if(sourceDyo!=null){
                    // The group's syssource id is matched against each schema's group field, so
                    // only schemas of the same data source are offered.
                    Long sourceId = sourceDyo.getLong("syssource.id");
                    QFilter filter = new QFilter("group","=",sourceId);
                    showParameter.getListFilterParameter().getQFilters().add(filter);
                }
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = getModel();
        String fieldKey = e.getProperty().getName();
        ChangeData[] changedData = e.getChangeSet();
        String contype = getModel().getDataEntity().getString("contype");
        // Every branch requires the changed field to be conconfig; edits to other fields, or an
        // unlisted contype, do nothing here.
        if (ISC_METADATA_SCHEMA.equals(contype) && StringUtils.equals("conconfig",fieldKey)) {
            setIscMetaDataSchema(model, fieldKey, changedData, contype);
        }else if(PBD_MONITOR_API.equals(contype) && StringUtils.equals("conconfig",fieldKey)){
            //获取当前选择项
            DynamicObject config = (DynamicObject)changedData[0].getNewValue();
            // Unlike the other two branches, clearing the selection here returns without emptying
            // the header or grids, and description is not set on this path.
            if(config==null) return;
            // The chosen value may carry only a few properties, so the full record is reloaded by
            // primary key with contype as the entity name.
            DynamicObject allConfig = BusinessDataServiceHelper.loadSingleFromCache(config.getPkValue(),contype);
            getModel().setValue("number",allConfig.getString("number"));
            getModel().setValue("name",allConfig.getString("name"));
            getModel().setValue("full_name",allConfig.getString("full_name"));

            //取出来的是id
            DynamicObject platformapitype =allConfig.getDynamicObject("platformapitype");
            if(platformapitype!=null) {
                // The base data field is set by primary key; when the source has no type, the
                // current value is kept.
                getModel().setValue("platformapitype",platformapitype.getPkValue());
            }
            //输入
            DynamicObjectCollection inputs =allConfig.getDynamicObjectCollection("inputs");
            //输出
            DynamicObjectCollection outputs =allConfig.getDynamicObjectCollection("outputs");
            //调用参数带出
            setMonitorApiParamEntry(inputs);
            //返回参数带出
            setMonitorApiResultEntry(outputs);


        }else if (ISC_APIC_WEBAPI.equals(contype) && StringUtils.equals("conconfig",fieldKey)) {
            setIscApicWebapi(model, fieldKey, changedData, contype);
        }
    }


    /**
     * Rebuilds the inputs grid from a monitor API's inputs with the same field names, marking
     * every row required. When the source collection is null or empty, nothing is deleted and the
     * old rows stay.
     */
    private void setMonitorApiParamEntry(DynamicObjectCollection inputs) {
        // 参数
        if(null!=inputs && inputs.size()>0) {
            // 清空原有行
            AbstractFormDataModel model = (AbstractFormDataModel) getModel();
            // Old rows are cleared first; otherwise rows from the previous selection would remain
            // beside the new ones.
            model.deleteEntryData("inputs");
            // 设置输入
            TableValueSetter vs = new TableValueSetter();
            for (int i = 0; i <inputs.size(); i++) {
                // TableValueSetter collects values by row index i, so source row i becomes grid
                // row i.
                vs.set("input_field", inputs.get(i).getString("input_field"), i);
                vs.set("input_description", inputs.get(i).getString("input_description"), i);
                vs.set("input_data_type", inputs.get(i).getString("input_data_type"), i);
                vs.set("input_is_array", inputs.get(i).getString("input_is_array"), i);
                vs.set("required",true,i);
            }
            model.batchCreateNewEntryRow("inputs", vs);


        }
    }

    /**
     * Output counterpart of setMonitorApiParamEntry, without the required flag.
     */
    private void setMonitorApiResultEntry(DynamicObjectCollection outputs) {
        if(null!=outputs &&  outputs.size()>0) {
            AbstractFormDataModel model = (AbstractFormDataModel) getModel();
            // 清空原有行
            model.deleteEntryData("outputs");
            // 设置输出
            TableValueSetter vs = new TableValueSetter();
            for (int i = 0; i < outputs.size(); i++) {
                vs.set("output_field", outputs.get(i).getString("output_field"), i);
                vs.set("output_description", outputs.get(i).getString("output_description"), i);
                vs.set("output_data_type", outputs.get(i).getString("output_data_type"), i);
                vs.set("output_is_array", outputs.get(i).getString("output_is_array"), i);
            }
            model.batchCreateNewEntryRow("outputs", vs);
        }
    }


    /**
     * Handles a web API selection: a cleared selection empties the header and both grids.
     * Otherwise number and name come from the selected value, and the record is then reloaded with
     * its request and response body rows. Description receives the loaded name and full_name the
     * loaded number.
     */
    private void setIscApicWebapi(IDataModel model, String fieldKey, ChangeData[] changedData, String contype) {
        //获取当前选择项
        DynamicObject config = (DynamicObject)changedData[0].getNewValue();
        if(config==null) {
            clealAll();
            return;
        }
        String number = config.getString("number");
        String name = config.getString("name");
        //接口编码
        model.setValue("number",number);
        //接口名称
        model.setValue("name",name);
        //查询隐藏字段
        String selectProperties = "number,name,group,conn_type,web_req_body.req_b_param_desc,web_req_body.req_b_param_name,web_req_body.req_b_param_type,web_resp_body.resp_b_param_name," +
                "web_resp_body.resp_b_param_type,web_resp_body.resp_b_param_desc,web_resp_body.resp_b_param_desc";
        // Only the listed properties are loaded, so any further field read below must be added to
        // selectProperties.
        DynamicObject allConfig = BusinessDataServiceHelper.loadSingleFromCache(config.getPkValue(), contype, selectProperties);
        String remark =allConfig.getString("name");
        String fullName =allConfig.getString("number");
        model.setValue("description",remark);
        model.setValue("full_name",fullName);
        //输入
        DynamicObjectCollection inputs =allConfig.getDynamicObjectCollection("web_req_body");
        //输出
        DynamicObjectCollection outputs =allConfig.getDynamicObjectCollection("web_resp_body");
        //调用参数带出
        setWebapiParamEntry(inputs);
        //返回参数带出
        setWebapiResultEntry(outputs);
    }

    /**
     * Maps request-body rows onto the inputs grid: name to field, desc to description, and type
     * through getDataType. A type of "list" gives data type "string" through the default branch,
     * with is-array true.
     */
    private void setWebapiParamEntry(DynamicObjectCollection inputs) {
        // 参数
        if(null!=inputs && inputs.size()>0) {
            // 清空原有行
            AbstractFormDataModel model = (AbstractFormDataModel) getModel();
            model.deleteEntryData("inputs");
            // 设置输入
            TableValueSetter vs = new TableValueSetter();
            for (int i = 0; i <inputs.size(); i++) {
                vs.set("input_field", inputs.get(i).getString("req_b_param_name"), i);
                vs.set("input_description", inputs.get(i).getString("req_b_param_desc"), i);
                vs.set("input_data_type", getDataType(inputs.get(i).getString("req_b_param_type")), i);
                // The is-array flag is true only for type "list" (any case); a null param type gives
                // false, as getDataType maps it to "string".
                vs.set("input_is_array", "list".equalsIgnoreCase(inputs.get(i).getString("req_b_param_type")), i);
                vs.set("required",true,i);
            }
            model.batchCreateNewEntryRow("inputs", vs);


        }
    }

    /**
     * Response-body counterpart of setWebapiParamEntry, with the same type mapping and no required
     * flag; an empty source leaves the outputs grid as it was.
     */
    private void setWebapiResultEntry(DynamicObjectCollection outputs) {
        if(null!=outputs &&  outputs.size()>0) {
            AbstractFormDataModel model = (AbstractFormDataModel) getModel();
            // 清空原有行
            model.deleteEntryData("outputs");
            // 设置输出
            TableValueSetter vs = new TableValueSetter();
            for (int i = 0; i < outputs.size(); i++) {
                vs.set("output_field", outputs.get(i).getString("resp_b_param_name"), i);
                vs.set("output_description", outputs.get(i).getString("resp_b_param_desc"), i);
                vs.set("output_data_type",  getDataType((outputs.get(i).getString("resp_b_param_type"))), i);
                vs.set("output_is_array", "list".equalsIgnoreCase(outputs.get(i).getString("resp_b_param_type")), i);
            }
            model.batchCreateNewEntryRow("outputs", vs);
        }
    }



    /**
     * Handles a metadata schema selection like setIscApicWebapi, but description comes from remark
     * and full_name from full_name. The rows come from param_entryentity and prop_entryentity.
     */
    private void setIscMetaDataSchema(IDataModel model, String fieldKey, ChangeData[] changedData, String contype) {
        //获取当前选择项
        DynamicObject config = (DynamicObject)changedData[0].getNewValue();
        if(config==null){
            clealAll();
            return;
        }
        String number =config.getString("number");
        String name   =config.getString("name");
        model.setValue("number",number);
        model.setValue("name",name);
        String selectProperties = "number,name,remark,full_name,param_entryentity.param_remark,param_entryentity.param_number,param_entryentity.param_type,prop_entryentity.prop_remark," +
                "prop_entryentity.prop_name,prop_entryentity.prop_label,prop_entryentity.data_type";
        DynamicObject allConfig =BusinessDataServiceHelper.loadSingleFromCache(config.getPkValue(), contype,
                selectProperties);
        String remark =allConfig.getString("remark");
        String fullName =allConfig.getString("full_name");
        model.setValue("description",remark);
        model.setValue("full_name",fullName);
        //输入
        DynamicObjectCollection inputs =allConfig.getDynamicObjectCollection("param_entryentity");
        //输出
        DynamicObjectCollection outputs =allConfig.getDynamicObjectCollection("prop_entryentity");
        //调用参数带出
        setParamEntry(inputs);
        //返回参数带出
        setResultEntry(outputs);
    }

    /**
     * Resets what a selection fills in when conconfig is cleared for web APIs and metadata
     * schemas; platformapitype is not touched.
     */
    private void clealAll() {
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        // 清空原有行
        model.deleteEntryData("inputs");
        model.deleteEntryData("outputs");
        model.setValue("number",null);
        model.setValue("name",null);
        model.setValue("description",null);
        model.setValue("full_name",null);
    }

    /**
     * Copies schema parameters into inputs: param_number to field, param_remark to description,
     * and param_type through getDataType, with every row required.
     */
    private void setParamEntry(DynamicObjectCollection inputs) {
        // 参数
        if(null!=inputs && inputs.size()>0) {
            // 清空原有行
            AbstractFormDataModel model = (AbstractFormDataModel) getModel();
            model.deleteEntryData("inputs");
            // 设置输入
            TableValueSetter vs = new TableValueSetter();
            for (int i = 0; i <inputs.size(); i++) {
                vs.set("input_field", inputs.get(i).getString("param_number"), i);
                vs.set("input_description", inputs.get(i).getString("param_remark"), i);
                vs.set("input_data_type", getDataType(inputs.get(i).getString("param_type")), i);
                vs.set("input_is_array", "list".equalsIgnoreCase(inputs.get(i).getString("param_type")), i);
                vs.set("required",true,i);
            }
            model.batchCreateNewEntryRow("inputs", vs);


        }
    }

    private void setResultEntry(DynamicObjectCollection outputs) {
        if(null!=outputs &&  outputs.size()>0) {
            AbstractFormDataModel model = (AbstractFormDataModel) getModel();
            // 清空原有行
            model.deleteEntryData("outputs");
            // 设置输出
            TableValueSetter vs = new TableValueSetter();
            for (int i = 0; i < outputs.size(); i++) {
                vs.set("output_field", outputs.get(i).getString("prop_name"), i);
                // For example, label "Order no" with remark "Header key" gives "Order no,Header
                // key"; a blank label gives just the remark.
                vs.set("output_description", getDescription(outputs.get(i),"prop_label","prop_remark"), i);
                vs.set("output_data_type",  getDataType((outputs.get(i).getString("data_type"))), i);
                vs.set("output_is_array", "list".equalsIgnoreCase(outputs.get(i).getString("data_type")), i);
            }
            model.batchCreateNewEntryRow("outputs", vs);
        }
    }

    /**
     * 将来源参数类型映射为数据类型，未识别的类型按字符串处理
     */
    private String getDataType(String key) {
        // A missing type is treated as text.
        if(key == null) {
            return "string";
        }
        // Matching ignores case: "Date" and "DATETIME" both give "datetime", "Map" gives "STRUCT",
        // and anything unlisted, including "list", falls to "string".
        switch(StringUtils.lowerCase(key)) {
            case "int":
                return "int";
            case "decimal":
                return "decimal";
            case "datetime":
            case "date":
                return "datetime";
            case "long":
                return "long";
            case "boolean":
                return "boolean";
            case "enum":
                return "ENUM";
            case "struct":
            case "map":
                return "STRUCT";
            default:
                return "string";
        }
    }

    /**
     * Joins label and remark with a comma when both are present. If only one is non-blank, it is
     * returned alone; if both are blank, the remark is returned as read.
     */
    private String getDescription(DynamicObject dyo, String titleKey, String remarkKey) {
        String title = dyo.getString(titleKey);
        String remark = dyo.getString(remarkKey);
        if(StringUtils.isBlank(title)){
            return remark;
        }else if(StringUtils.isBlank(remark)) {
            return title;
        }
        return title+","+remark;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operationKey = ((AbstractOperate) args.getSource()).getOperateKey();
        // The test operation is cancelled with a tip while enable is "0", so a disabled API is not
        // tested.
        if("test".equals(operationKey) && ((String)getModel().getValue("enable")).equals("0")){
            this.getView().showTipNotification(ResManager.loadKDString("请先启用该API。", "PbdExtSysApiEdit_0", "scm-pbd-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operationKey = evt.getOperateKey();
        long id = (Long)getModel().getValue("id");

        // Inside, the record is reloaded by id, so the test reads stored values rather than
        // unsaved edits on the form.
        if("test".equals(operationKey)) {
            // 尝试调用
            DynamicObject exApi = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), "pbd_extsys_api");
            // 准备数据
            Map<String, Object> params ;
            // Any failure while building the parameters is shown as a message with its details,
            // and the test form is not opened.
            try {
                params = this.prepareApiTestParams(exApi);
            } catch (Exception e) {
                getView().showMessage(e.getMessage(), StringUtil.toString(e), MessageTypes.Default);
                return;
            }
            // The prepared map is handed to the modal pbd_api_test form.
            getView().showForm(BillFormUtil.assembleShowDynamicFormParam("pbd_api_test", params, null, ShowType.Modal));

        }
    }

    /**
     * Builds the four values the test form needs: name, url, paramStr and apiNumber. The host
     * comes from group.syssource, whose data source points through dblink_id to a database link
     * holding the protocol, server IP and port.
     */
    public Map<String, Object> prepareApiTestParams(DynamicObject exApi) throws Exception {
            Map<String, Object> params = new HashMap<>(10);
            String apiNumber = exApi.getString("full_name");

            //查询隐藏字段
            String selectProperties = "server_ip,http_protocal,server_port";
            //请求协议 ip 请求路径 端口
            DynamicObject link =BusinessDataServiceHelper.loadSingleFromCache(exApi.getDynamicObject("group.syssource").getPkValue(), "isc_data_source", "dblink");
            DynamicObject linkConfig =BusinessDataServiceHelper.loadSingleFromCache(link.getLong("dblink_id"), "isc_database_link", selectProperties);
            String port = linkConfig.getString("server_port");
            String resultUrl = linkConfig.getString("http_protocal") + "://" + linkConfig.getString("server_ip") +
                    (StringUtils.isNotBlank(port)&&!StringUtils.equals(port,"0")?":"+port:"") + apiNumber ;

            // Input parameters come from the API metadata found by this record's id and the view's
            // entity id, and are turned into a simple string.
            AbstractApiMeta meta = ApiMetaManager.getById(Parser.toLong(exApi.getPkValue()), getView().getEntityId());
            String paramStr = ApiMetaUtil.getInputParamSimpleString(meta.getInputs());
            params.put("name", exApi.getString("name"));
            params.put("url", resultUrl);
            params.put("paramStr", paramStr);
            params.put("apiNumber", exApi.getString("number"));
             return params;
        }
}
