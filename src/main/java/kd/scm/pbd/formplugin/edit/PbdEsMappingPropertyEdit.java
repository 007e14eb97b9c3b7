/*
 * Edits a search mapping property: it lets the user pick a mapping field of the index entity and
 * expands nested fields into child mapping records. Clicking mappingfield opens a property-tree
 * dialog for the index entity, and the chosen tree node sets number, name and mappingfield. When
 * datatype becomes nested, or the mapping field changes while datatype is nested, the mapping
 * field is resolved to a property of the index entity's type. A complex property then causes one
 * KEYWORD mapping record to be created for each child node of that field in the entity's property
 * tree; these records are tied to the referenced entity and are saved, submitted and audited
 * without further user action. The nests picker is limited to mappings of that referenced entity.
 */
package kd.scm.pbd.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.es.storage.EsDataType;
import kd.scm.common.util.ExceptionUtil;

/**
 * 云搜索自定义字段表单插件 
 */
public class PbdEsMappingPropertyEdit extends AbstractFormPlugin implements BeforeF7SelectListener
{
    /**
     * Background save, submit and audit failures are written only to this log.
     */
    private static final Log log = LogFactory.getLog(PbdEsMappingPropertyEdit.class.getName());

    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        // Clicks on mappingfield go to click(), and F7 selection on nests goes to beforeF7Select
        // in this class.
        TextEdit mappingField = this.getControl("mappingfield");
        mappingField.addClickListener(this);
        MulBasedataEdit nestsControl = this.getControl("nests");
        nestsControl.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt)
    {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if ("mappingfield".equals(key))
        {
            // 打开映射字段选择
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("pbd_property_select");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            // The callback's action id is this form's entity id, and closedCallBack matches on it.
            fsp.setCloseCallBack(new CloseCallBack(this, this.getView().getEntityId()));
            // With no index entity chosen, the dialog is never shown and the click does nothing.
            final Object indexEntityDyn = this.getModel().getValue("indexentity");
            if (indexEntityDyn != null)
            {
                fsp.setCustomParam("entityNumber", ((DynamicObject)indexEntityDyn).getString("number"));
                this.getView().showForm(fsp);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent)
    {
        super.closedCallBack(closedCallBackEvent);
        if (this.getView().getEntityId().equals(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() != null)
        {
            // The node's id is the field path and is stored in both number and mappingfield, while
            // its text becomes the name.
            TreeNode node = (TreeNode)closedCallBackEvent.getReturnData();
            this.getModel().setValue("number", node.getId());
            this.getModel().setValue("name", node.getText());
            // Setting mappingfield raises propertyChanged, which generates child mappings when
            // datatype is already nested.
            this.getModel().setValue("mappingfield", node.getId());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e)
    {
        // 映射字段数据类型是否支持嵌套类型选择
        if ("datatype".equals(e.getProperty().getName()))
        {
            if (EsDataType.NESTED.getVal().equals(e.getChangeSet()[0].getNewValue()))
            {
                // With no index entity, nothing is checked or generated.
                final DynamicObjectType indexEntityType = getMappingEnityType();
                // 判断如果为空无需添加下级字段
                if (null == indexEntityType)
                {
                    return;
                }
                // Can throw a business error if the mapping field does not resolve in the index
                // entity; an empty mapping field gives null.
                final IDataEntityProperty property = getMappingProperty(indexEntityType, (String)getModel().getValue("mappingfield"));
                if (property instanceof DynamicComplexProperty)
                {
                    // 从属性上获取子实体标识
                    String subIndexEntityKey = ((DynamicComplexProperty)property).getComplexType().getName();
                    this.insertEsMappingFieldBySubEntity(subIndexEntityKey);
                }
                else if (!(property instanceof EntryProp))
                {
                    this.getModel().beginInit();
                    this.getModel().setValue("datatype", e.getChangeSet()[0].getOldValue());
                    this.getModel().endInit();
                    this.getView().showTipNotification(
                            ResManager.loadKDString("该映射字段不支持嵌套类型。", "PbdEsMappingPropertyEdit_0", "scm-pbd-formplugin", new Object[0]));
                    return;
                }
            }
            else
            {
                // Any datatype other than nested clears the nests selection.
                this.getModel().setValue("nests", null);
            }
        }

        // 映射字段修改为嵌套类型字段
        if ("mappingfield".equals(e.getProperty().getName()) && EsDataType.NESTED.getVal().equals(this.getModel().getValue("datatype")))
        {
            final DynamicObjectType indexEntityType = this.getMappingEnityType();
            if (indexEntityType == null)
            {
                return;
            }
            final IDataEntityProperty property = this.getMappingProperty(indexEntityType, (String)this.getModel().getValue("mappingfield"));
            if (property instanceof DynamicComplexProperty)
            {
                String subIndexEntityKey = ((DynamicComplexProperty)property).getComplexType().getName();
                this.insertEsMappingFieldBySubEntity(subIndexEntityKey);
                // Child records are generated first, and then the previous nests selection is
                // cleared.
                this.getModel().setValue("nests", null);
            }
            else
            {
                // Here an entry property also falls back to KEYWORD, unlike the datatype branch
                // above. The event is suppressed so the datatype branch does not run, and the
                // nested selection it would drop is cleared here.
                this.getModel().beginInit();
                this.getModel().setValue("datatype", EsDataType.KEYWORD.getVal());
                this.getModel().endInit();
                this.getModel().setValue("nests", null);
            }
        }
    }

    /**
     * 获取当前的索引实体对象
     * 
     * @return DynamicObjectType
     */
    private DynamicObjectType getMappingEnityType()
    {
        final Object indexEntity = this.getModel().getValue("indexentity");
        if (indexEntity == null)
        {
            return null;
        }
        // An empty instance of the entity is created only to obtain its runtime type.
        return BusinessDataServiceHelper.newDynamicObject(((DynamicObject)indexEntity).getString("number")).getDynamicObjectType();
    }

    /**
     * 通过字段获取当前字段映射实体类型
     * 
     * @param property 复杂字段
     * @return DynamicObjectType
     */
    private DynamicObjectType getMappingEnityTypeByProp(DynamicComplexProperty property)
    {
        return BusinessDataServiceHelper.newDynamicObject(property.getComplexType().getName()).getDynamicObjectType();
    }

    /**
     * 获取当前的索引实体标识
     * 
     * @return 索引实体标识
     */
    private String getMappingEnityName()
    {
        Object indexEntity = this.getModel().getValue("indexentity");
        if (indexEntity == null)
        {
            // No index entity gives an empty string rather than null.
            return "";
        }
        return ((DynamicObject)indexEntity).getString("number");
    }

    /**
     * 根据字段全名获取字段对象
     * 
     * @param indexEntityType
     * @param mappingPropName
     * @return
     */
    private IDataEntityProperty getMappingProperty(DynamicObjectType indexEntityType, String mappingPropName)
    {
        // An exact name match wins. Otherwise only the first path segment is resolved, and at most
        // one level deep. For "supplier.name", "supplier" is found and, if it is complex, "name"
        // is looked up in its type. For "a.b.c", the "c" part is ignored. An entry property is
        // returned as it is, for any path below it. No mapping field chosen yet gives null.
        if (StringUtils.isEmpty(mappingPropName))
        {
            return null;
        }
        for (IDataEntityProperty iDataEntityProperty : (List<IDataEntityProperty>)indexEntityType.getProperties())
        {
            if (iDataEntityProperty.getName().equals(mappingPropName))
            {
                return iDataEntityProperty;
            }
            if (iDataEntityProperty.getName().equals(mappingPropName.split("\\.")[0]))
            {
                if (iDataEntityProperty instanceof DynamicComplexProperty)
                {
                    // Only the second path segment is passed to the recursion, and it is resolved
                    // in the referenced entity's type.
                    return getMappingProperty(getMappingEnityTypeByProp((DynamicComplexProperty)iDataEntityProperty), mappingPropName.split("\\.")[1]);
                }
                if (iDataEntityProperty instanceof EntryProp)
                {
                    return iDataEntityProperty;
                }

            }
        }
        // Reached when no property matches the path, and also when the first segment matches a
        // property that is neither complex nor an entry.
        throw new KDBizException(mappingPropName + " not found in " + indexEntityType.getName());
    }

    /**
     * 通过子实体的表标识网子实体添加字段
     * 
     * @param entityName 实体标识
     */
    private void insertEsMappingFieldBySubEntity(String entityName)
    {
        // Builds the index entity's property tree and takes the node whose id equals the mapping
        // field; its direct children become the new records.
        final TreeNode curMappingFieldNode = getTreeNode(this.getMappingEnityName()).getTreeNode((String)this.getModel().getValue("mappingfield"));

        // The referenced entity's metadata record, with id, name and number, becomes the
        // indexentity of every generated record.
        final DynamicObject subIndexEntityDyn = BusinessDataServiceHelper.loadSingleFromCache("bos_entityobject", "id,name,number",
                new QFilter[] {new QFilter("number", QCP.equals, entityName)});

        List<DynamicObject> esMappingDyns = new ArrayList<>(curMappingFieldNode.getChildren().size());

        final MainEntityType entityType = EntityMetadataCache.getDataEntityType("pbd_esmapping_property");

        for (TreeNode node : curMappingFieldNode.getChildren())
        {
            // Each record starts from the default values of pbd_esmapping_property, and then its
            // fields are set from the tree node.
            final DynamicObject esMappingDyn =
                    ParameterUtils.createDefaultEntity(entityType, (DynamicObject)entityType.createInstance());
            esMappingDyn.set("name", node.getText());
            esMappingDyn.set("number", node.getId());
            esMappingDyn.set("indexentity", subIndexEntityDyn);
            esMappingDyn.set("mappingfield", node.getId());
            // Every generated child mapping is typed KEYWORD.
            esMappingDyn.set("datatype", EsDataType.KEYWORD.getVal());
            esMappingDyns.add(esMappingDyn);
        }
        this.saveSubmitAuditEsMapping(esMappingDyns);
    }

    /**
     * 保存、提交、审核自定义字段
     * 
     * @param esMappingDyns
     */
    private void saveSubmitAuditEsMapping(List<DynamicObject> esMappingDyns)
    {
        // save
        OperationResult saveOperationResult = OperationServiceHelper.executeOperate("save", this.getView().getEntityId(),
                esMappingDyns.toArray(new DynamicObject[0]), OperateOption.create());
        // Each step runs only if the previous step returned at least one successful primary key,
        // and it then passes the whole list again. All three operations use this view's entity id.
        // A failure is only logged, so the user gets no message.
        if (!saveOperationResult.getSuccessPkIds().isEmpty())
        {
            // submit
            OperationResult submitOperationResult = OperationServiceHelper.executeOperate("submit", this.getView().getEntityId(),
                    esMappingDyns.toArray(new DynamicObject[0]), OperateOption.create());
            if (!submitOperationResult.getSuccessPkIds().isEmpty())
            {
                // audit
                OperationResult auditOperationResult = OperationServiceHelper.executeOperate("audit", this.getView().getEntityId(),
                        esMappingDyns.toArray(new DynamicObject[0]), OperateOption.create());
                if (auditOperationResult.getSuccessPkIds().isEmpty())
                {
                    log.info("后台嵌套生成全文检索映射审核属性失败:" + ExceptionUtil.getErrorInfoDetails(auditOperationResult.getAllErrorOrValidateInfo()));
                }
            }
            else
            {
                log.info("后台嵌套生成全文检索映射属性提交失败:" + ExceptionUtil.getErrorInfoDetails(submitOperationResult.getAllErrorOrValidateInfo()));
            }
        }
        else
        {
            log.info("后台嵌套生成全文检索映射属性保存失败:" + ExceptionUtil.getErrorInfoDetails(saveOperationResult.getAllErrorOrValidateInfo()));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent)
    {
        if ("nests".equals(beforeF7SelectEvent.getProperty().getName()))
        {
            final Object indexEntity = this.getModel().getValue("indexentity");
            if (indexEntity == null)
            {
                // With no index entity, the picker is cancelled without a message.
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            String subIndexEntityKey = getSubIndexEntityKey((DynamicObject)indexEntity);
            // A mapping field that is not complex yields an empty key, so no filter is added and
            // the picker lists every record.
            if (!StringUtils.isEmpty(subIndexEntityKey))
            {
                beforeF7SelectEvent.addCustomQFilter(new QFilter("indexentity.number", QCP.equals, subIndexEntityKey));
            }
        }
    }

    /**
     * 获取当前字段的子实体标识
     * 
     * @param indexEntityDyn 索引实体对象
     * @return 子实体标识
     */
    private String getSubIndexEntityKey(DynamicObject indexEntityDyn)
    {
        DynamicObjectType indexEntityType =
                BusinessDataServiceHelper.newDynamicObject(indexEntityDyn.getString("number")).getDynamicObjectType();
        // An empty mapping field resolves to null, so this method returns an empty key; an unknown
        // field raises the business error from getMappingProperty.
        IDataEntityProperty mappingProperty = getMappingProperty(indexEntityType, (String)this.getModel().getValue("mappingfield"));
        if (mappingProperty instanceof DynamicComplexProperty)
        {
            return ((DynamicComplexProperty)mappingProperty).getComplexType().getName();
        }
        return "";
    }

    /**
     * 获取字段树形结构
     * 
     * @param entityName 实体标识
     * @return TreeNode
     */
    private TreeNode getTreeNode(String entityName)
    {
        // Passes null as the second argument, and the returned tree is searched by node id in
        // insertEsMappingFieldBySubEntity.
        return FormTreeBuilder.buildDynamicPropertyTree(EntityMetadataCache.getDataEntityType(entityName), null);
    }
}
