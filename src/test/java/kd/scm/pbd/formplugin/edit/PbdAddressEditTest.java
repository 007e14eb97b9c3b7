/*
 * Drives the form that links administrative divisions to mall addresses: the mall address picker,
 * the confirmation when a mall address is already linked, and plain saves. Helpers store
 * divisions, mall addresses and relations with fixed ids and dotted long numbers. Picker filters
 * can then be run against the store, and stored relations read back by id. A save that hits an
 * existing match stops with a question, and confirmCallBack with Yes or Cancel decides whether
 * relations are rewritten.
 */
package kd.scm.pbd.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pbd.formplugin.Host;

class PbdAddressEditTest {
	private static final String REL = "pbd_maladdressrel";

	@BeforeEach
	void clear() {
		DataStore.clear();
	}

	/**
	 * Values are name and value pairs; an odd count reads past the end and throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static void store(String entity, long id, Object... values) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		obj.set("id", id);
		for (int i = 0; i < values.length; i += 2) {
			obj.set((String) values[i], values[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] {obj});
	}

	private static void address(long id, int level, String longNumber) {
		store("bd_admindivision", id, "masterid", id, "level", level, "longnumber", longNumber);
	}

	private static void malAddress(long id, int level, String type, String number, String longNumber) {
		store("pbd_emaladdress", id, "masterid", id, "level", level, "emaltype", type, "number", number,
				"longnumber", longNumber);
	}

	private static void relation(long id, long address, long malAddress, String longNumber) {
		// Every relation built here has type "1".
		store(REL, id, "addressid", address, "emaladdress", malAddress, "emaltype", "1", "longnumber", longNumber);
	}

	/**
	 * Returns null when the picker is cancelled, otherwise the ids its list filters select. The
	 * chosen type must also reach the picker as a custom param.
	 */
	private static List<Object> picked(FormView view, long address, String type) {
		view.getModel().setValue("addressid", address);
		view.getModel().setValue("emaltype", type);
		BeforeF7SelectEvent evt = ((BasedataEdit) view.getControl("emaladdress")).showF7(0);
		if (evt.isCancel()) {
			return null;
		}
		assertEquals(type, evt.getFormShowParameter().getCustomParam("emaltype"));
		List<QFilter> filters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
		return DataStore.list("pbd_emaladdress", filters.toArray(new QFilter[0])).stream()
				.map(DynamicObject::getPkValue).collect(Collectors.toList());
	}

	@Test
	void mallAddressPickerFollowsLevelAndType() {
		address(1, 2, "110000.110100");
		address(2, 2, "130000.130100");
		// Type "1" addresses at levels 2, 3 and 4, and one type "2" address at level 2.
		malAddress(20, 2, "1", "20", "2.20");
		malAddress(21, 3, "1", "21", "2.20.21");
		malAddress(22, 4, "1", "22", "2.20.21.22");
		malAddress(23, 2, "2", "23", "3.23");
		FormView view = Host.open(REL, new PbdAddressEdit());
		// Division 1 gets levels 2 and 3 of type 1, but not level 4 or type 2; division 2 gets
		// only 20.
		assertEquals(Arrays.asList(20L, 21L), picked(view, 1, "1"));
		assertEquals(Arrays.asList(20L), picked(view, 2, "1"));
		// An empty type cancels the picker, so only two pickers were shown.
		assertEquals(null, picked(view, 2, ""));
		assertEquals(2, view.getShownForms().size());
	}

	@Test
	void savingAnAddressTakenElsewhereAsksThenRewritesTheRelations() {
		address(2, 2, "130000.130100");
		address(3, 2, "140000.140100");
		address(4, 3, "130000.130100.130101");
		malAddress(10, 2, "1", "10", "1.10");
		malAddress(5, 3, "1", "5", "1.10.5");
		malAddress(20, 2, "1", "20", "2.20");
		// Relation 100 holds mall 10, 101 holds its child 5 (long number 1.10.5), and 102 already
		// holds mall 20.
		relation(100, 2, 10, "1.10");
		relation(101, 4, 5, "1.10.5");
		relation(102, 3, 20, "2.20");
		PbdAddressEdit plugin = new PbdAddressEdit();
		FormView view = Host.open(REL, 100L, plugin);
		assertEquals("京东", ((ComboEdit) view.getControl("emaltype")).getComboItems().get(0).getCaption().toString());
		// Picking a mall address copies its long number into the relation.
		view.getModel().setValue("emaladdress", 20L);
		assertEquals("2.20", view.getModel().getValue("longnumber"));
		// Mall 20 is held by relation 102, so the save stops with a confirmation question.
		assertFalse(view.invokeOperation("save").isSuccess());
		assertEquals("当前地址已存在匹配关系，是否更新？", view.getMessages().get(0));
		// Cancel leaves the stored relation on mall 10.
		plugin.confirmCallBack(new MessageBoxClosedEvent(view, "confirm", MessageBoxResult.Cancel));
		assertEquals(10L, DataStore.find(REL, 100L).getLong("emaladdress"));
		plugin.confirmCallBack(new MessageBoxClosedEvent(view, "confirm", MessageBoxResult.Yes));
		DynamicObject stored = DataStore.find(REL, 100L);
		assertEquals("20", stored.getString("emaladdress.number"));
		assertEquals("2.20", stored.getString("longnumber"));
		assertEquals("2", stored.getString("matchstatus"));
		// Yes stores 20 with status "2" and rewrites the child relation. Only the 10 segment of
		// 1.10.5 becomes 20, giving 1.20.5 rather than a number under 2.20.
		assertEquals("1.20.5", DataStore.find(REL, 101L).getString("longnumber"));
		assertEquals("保存成功。", view.getMessages().get(1));
		// The form is left unchanged after the confirmed save.
		assertFalse(view.getModel().getDataChanged());
	}

	@Test
	void plainSaveStoresAndStampsTheModifier() {
		address(2, 2, "130000.130100");
		malAddress(10, 2, "1", "10", "1.10");
		malAddress(30, 2, "1", "30", "3.30");
		relation(100, 2, 10, "1.10");
		FormView view = Host.open(REL, 100L, new PbdAddressEdit());
		// Mall 30 is held by no relation, so the save goes through without asking and stamps the
		// current user as modifier.
		view.getModel().setValue("emaladdress", 30L);
		assertTrue(view.invokeOperation("save").isSuccess());
		assertEquals("3.30", DataStore.find(REL, 100L).getString("longnumber"));
		assertEquals(RequestContext.get().getUserId(), view.getModel().getValue("modifier_id"));
		assertTrue(view.getMessages().isEmpty());
	}

	@Test
	void newAddressTakingAMatchedMallAddressIsSavedOnConfirm() {
		address(2, 2, "130000.130100");
		address(3, 2, "140000.140100");
		malAddress(10, 2, "1", "10", "1.10");
		relation(100, 2, 10, "1.10");
		PbdAddressEdit plugin = new PbdAddressEdit();
		FormView view = Host.open(REL, plugin);
		// A new relation for division 3 picks mall 10, which relation 100 holds, so the same
		// question appears.
		view.getModel().setValue("addressid", 3L);
		view.getModel().setValue("emaltype", "1");
		view.getModel().setValue("emaladdress", 10L);
		assertFalse(view.invokeOperation("save").isSuccess());
		plugin.confirmCallBack(new MessageBoxClosedEvent(view, "confirm", MessageBoxResult.Yes));
		DynamicObject stored = DataStore.find(REL, view.getModel().getDataEntity().getPkValue());
		assertEquals(3L, stored.getLong("addressid"));
		assertEquals("1.10", stored.getString("longnumber"));
		// After Yes, the new relation keeps its division, the picked long number and status "2".
		assertEquals("2", stored.getString("matchstatus"));
	}

	@Test
	void mallAddressWithoutAnAddressIsNeitherPickedNorChecked() {
		malAddress(10, 2, "1", "10", "1.10");
		FormView view = Host.open(REL, new PbdAddressEdit());
		view.getModel().setValue("emaltype", "1");
		// Without a division, the picker is cancelled even with a type set.
		assertTrue(((BasedataEdit) view.getControl("emaladdress")).showF7(0).isCancel());
		view.getModel().setValue("emaladdress", 10L);
		// Setting the mall address directly and saving shows no message.
		view.invokeOperation("save");
		assertTrue(view.getMessages().isEmpty());
	}
}
