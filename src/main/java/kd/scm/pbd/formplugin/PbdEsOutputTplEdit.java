/*
 * Fills a new form with one document fetched from the search engine. On new data it asks the
 * dispatched PbdEsSearchService for the first page of up to 100 hits whose goodsid is above 0,
 * using the config id held in the model's esconfig_id. fillView then copies the result's target
 * object into the model: header fields are set directly and each entry collection becomes freshly
 * created rows.
 */
package kd.scm.pbd.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.BasedataProp;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.es.storage.EsFilterField;
import kd.scm.common.es.storage.EsResultVo;
import kd.scm.common.es.storage.EsSearchParam;

public class PbdEsOutputTplEdit extends AbstractBasePlugIn {
    @Override
    public void afterCreateNewData(EventObject e) {
        EsSearchParam esSearchParam = new EsSearchParam();
        List<EsFilterField> esFilterFieldList = new ArrayList<>();
        esFilterFieldList.add(new EsFilterField("goodsid", ">",
                new Object[] {0}));
        esSearchParam.setEsFilterFields(esFilterFieldList);
        esSearchParam.setPageNum(0);
        esSearchParam.setPageSize(100);

        // 调用ES接口
        EsResultVo esResultVo = (EsResultVo) DispatchServiceHelper.invokeBizService(
                "scm", "pbd", "PbdEsSearchService",
                "search", new Object[] {esSearchParam, this.getModel().getValue("esconfig_id")});

        fillView(esResultVo);
    }

    private void fillView(EsResultVo esResultVo) {
        // 往界面带值

        this.getModel().beginInit();
        // 获得主实体对象抽象
        MainEntityType mainEntityType = (MainEntityType) this.getModel().getContextVariable("MAIN_ENTITY_TYPE");
        // The main entity type is cached in the model context under MAIN_ENTITY_TYPE, so later
        // calls skip the metadata lookup.
        if (mainEntityType == null) {
            mainEntityType = EntityMetadataCache.getDataEntityType(this.getView().getEntityId());
            this.getModel().putContextVariable("MAIN_ENTITY_TYPE", mainEntityType);
        }

        for (Map.Entry<String, EntityType> typeEntry : mainEntityType.getAllEntities().entrySet()) {
            EntityType entityType = typeEntry.getValue();
            // The key equal to the view's entity id is the header; every other key is treated as
            // an entry whose rows sit under the same name on the target object.
            if (this.getView().getEntityId().equals(typeEntry.getKey())) {
                // 主实体处理
                for (IDataEntityProperty property: entityType.getFields().values()) {
                    // Base data fields are read from the target's name plus _id, so the model is
                    // given the id rather than an object; a field supplier takes supplier_id.
                    if (property instanceof BasedataProp) {
                        this.getModel().setValue(property.getName(), esResultVo.getTargetDyn().get(property.getName()
                                + "_id"));
                    } else {
                        this.getModel().setValue(property.getName(), esResultVo.getTargetDyn().get(property.getName()));
                    }
                }
            } else {
                // 处理分录
                DynamicObjectCollection entryCol = esResultVo.getTargetDyn().getDynamicObjectCollection(typeEntry.getKey());
                // Rows are copied out before the target's own collection is cleared, so the loop
                // below still sees them.
                DynamicObjectCollection entryColCopy = new DynamicObjectCollection();
                entryColCopy.addAll(entryCol);
                // 清除原来的分录数据
                entryCol.clear();
                TableValueSetter vs = new TableValueSetter();
                // rowIndex numbers the copied rows from 0, so two rows fill setter rows 0 and 1,
                // which batchCreateNewEntryRow then creates in one call.
                int rowIndex = 0;
                for (DynamicObject dynamicObject : entryColCopy) {
                    for (IDataEntityProperty property: entityType.getFields().values()) {
                        if (property instanceof BasedataProp) {
                            vs.set(property.getName(), dynamicObject.get(property.getName() + "_id"),
                                    rowIndex);
                        } else {
                            vs.set(property.getName(), dynamicObject.get(property.getName()), rowIndex);
                        }
                    }
                    rowIndex++;
                }
                ((FormDataModel) this.getModel()).batchCreateNewEntryRow(entityType.getName(),
                        vs);
            }
        }
        // Ends the init state begun before the loop; beginInit and endInit must stay paired around
        // all the model writes.
        this.getModel().endInit();
    }

}
