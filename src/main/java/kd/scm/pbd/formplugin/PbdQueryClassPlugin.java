/*
 * Shows goods classes and the categories mapped to them in two card entries. On creation it loads
 * the classes whose ids arrive in the "ids" custom parameter into the first entry. It fills the
 * second entry with the mappings of the first class returned. The class standard decides whether
 * mappings are matched on selfcatogryid or eccatogryid, and that choice is kept in the page cache
 * as "isSelf". Clicking a row in the first entry reloads the second entry for the selected class.
 */
package kd.scm.pbd.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PbdQueryClassPlugin extends AbstractFormPlugin implements RowClickEventListener {
    /**
     * Standard number for which isSelf is set, so mappings are matched on selfcatogryid instead of
     * eccatogryid.
     */
    private static final String STANDARD = "00000801";
    private static final String ENTRYENTITY = "entryentity";
    private static final String ENTRYENTITY1 = "entryentity1";
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();
        // The "ids" parameter must be a list; each element is parsed as a long through its string
        // form, so both numbers and numeric strings work.
        List<Object> list = (List<Object>)param.get("ids");
        List<Long> ids = new ArrayList<>(list.size());
        for (Object o : list) {
            ids.add(Long.parseLong(o.toString()));
        }
        TableValueSetter vs = new TableValueSetter();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        QFilter filter=new QFilter("id", "in", ids);
        DynamicObjectCollection categories = QueryServiceHelper.query("mdr_goodsclass",
                "id,name,number,standard.id,standard.number",new QFilter[]{filter});
        String strid=null;
        for (int i = 0; i < categories.size(); i++) {
            DynamicObject object = categories.get(i);
            // strid always takes the first row's id, whatever i is, so the detail entry starts
            // with the first class the query returned.
            strid=categories.get(0).getString("id");
            vs.set("id", object.get("id"), i);
            vs.set("name", object.get("name"), i);
            // The number column holds a localized label with the class code filled in by
            // String.format, not the raw code.
            vs.set("number", String.format(ResManager.loadKDString("分类编码:%s", "PbdQueryClassPlugin_1", "scm-pbd-formplugin", new Object[0]), object.get("number")), i);
        }
        model.batchCreateNewEntryRow(ENTRYENTITY, vs);
        boolean isSelf=false;
        // Only the first class's standard decides isSelf for the whole page. With no classes the
        // detail entry is left unfilled and isSelf stays false.
        if (categories.size() > 0) {
            String standardNo = categories.get(0).getString("standard.number");
            if(standardNo.equals(STANDARD)){
                isSelf=true;
            }
            addData(strid, ENTRYENTITY1,isSelf);
        }
        this.getPageCache().put("isSelf", String.valueOf(isSelf));
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        CardEntry cardEntry= this.getView().getControl(ENTRYENTITY);
        // Selects the first card so the highlighted row matches the detail rows loaded at
        // creation.
        cardEntry.selectRows(new int[]{0},0);
    }

    /**
     * Loads mapping rows for one class id. When isSelf is true it matches the id on selfcatogryid,
     * and each row shows the eccatogryid name and enable flag with the stored source. Otherwise it
     * matches on eccatogryid, shows the selfcatogryid side and writes "1" as the source.
     */
    private void addData(String strid,String entryKey,boolean isSelf) {
        if (strid == null){
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        TableValueSetter vs = new TableValueSetter();
        QFilter idfilter=new QFilter("eccatogryid", "=", Long.parseLong(strid));
        if(isSelf){
            idfilter=new QFilter("selfcatogryid", "=", Long.parseLong(strid));
        }
        DynamicObjectCollection categories = QueryServiceHelper.query("pbd_goodscategory",
                "id,eccatogryid.name,selfcatogryid.name,selfcatogryid.enable,source,eccatogryid.enable",new QFilter[]{idfilter});
        for (int i = 0; i < categories.size(); i++) {
            DynamicObject object = categories.get(i);
            if(isSelf) {
                vs.set("source", object.getString("source"), i);
                vs.set("classifname", object.getString("eccatogryid.name"), i);
                vs.set("enable", object.getString("eccatogryid.enable"), i);
            }
            else{
                vs.set("source", "1", i);
                vs.set("classifname", object.getString("selfcatogryid.name"), i);
                vs.set("enable", object.getString("selfcatogryid.enable"), i);
            }
        }
        model.deleteEntryData(entryKey);
        // The batch is wrapped in beginInit and endInit, and updateView then pushes the rebuilt
        // rows to the client.
        model.beginInit();
        model.batchCreateNewEntryRow(entryKey, vs);
        model.endInit();
        this.getView().updateView(entryKey);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        CardEntry entry= (CardEntry) this.getControl(ENTRYENTITY);
        entry.addRowClickListener(this);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid grid = (EntryGrid) evt.getSource();
        String entryKey = grid.getKey();
        if (ENTRYENTITY.equals(entryKey)) {
            IDataModel model = this.getModel();
            // Selected row indexes come from the grid's entry state; the detail entry is cleared
            // before it is reloaded.
            List<DynamicObject> selectedRows = getSelectObject(ENTRYENTITY);
            model.deleteEntryData(ENTRYENTITY1);
            addDetailData(selectedRows, ENTRYENTITY1);
        }
    }
    private List<DynamicObject> getSelectObject(String entryKey) {
        EntryGrid grid = (EntryGrid) this.getControl(entryKey);
        IDataModel model = this.getModel();
        int[] selectedIndexs = grid.getEntryState().getSelectedRows();
        List<DynamicObject> selectedRows = new ArrayList<>(selectedIndexs.length);
        for (int selectedIndex : selectedIndexs) {
            selectedRows.add(model.getEntryRowEntity(entryKey, selectedIndex));
        }
        return selectedRows;
    }

    private void addDetailData(List<DynamicObject> selectedRows, String entryKey) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        TableValueSetter vs = new TableValueSetter();
        // Only the first selected row is used; an empty selection makes get(0) throw.
        String id=selectedRows.get(0).getString("id");
        QFilter idfilter=new QFilter("eccatogryid", "=", Long.parseLong(id));
        // isSelf is read back as the string stored at creation, so clicks match on the same side
        // as the initial load.
        String isSelf=this.getPageCache().get("isSelf");
        if(Boolean.parseBoolean(isSelf)){
            idfilter=new QFilter("selfcatogryid", "=", Long.parseLong(id));
        }
        DynamicObjectCollection categories = QueryServiceHelper.query("pbd_goodscategory",
                "id,eccatogryid.name,selfcatogryid.name,selfcatogryid.enable,source,eccatogryid.enable",new QFilter[]{idfilter});
        if(categories.size()>0) {
            for (int i = 0; i < categories.size(); i++) {
                DynamicObject object = categories.get(i);
                if (Boolean.parseBoolean(isSelf)) {
                    vs.set("source", object.getString("source"), i);
                    vs.set("classifname", object.getString("eccatogryid.name"), i);
                    vs.set("enable", object.getString("eccatogryid.enable"), i);
                } else {
                    vs.set("source", "1", i);
                    vs.set("classifname", object.getString("selfcatogryid.name"), i);
                    vs.set("enable", object.getString("selfcatogryid.enable"), i);

                }

            }
        }
        // With no matching mappings vs holds no rows, and the detail entry ends up empty.
        model.deleteEntryData(entryKey);
        model.batchCreateNewEntryRow(entryKey, vs);
        this.getView().updateView(entryKey);
    }
}
