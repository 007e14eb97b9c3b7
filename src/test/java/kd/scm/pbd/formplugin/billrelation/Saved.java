package kd.scm.pbd.formplugin.billrelation;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;

/** Records the tests put in the store, and what their forms show. */
public final class Saved {
	private Saved() {
	}

	/**
	 * Arguments alternate field name and value. An odd count throws on the last name, and a name
	 * that is not a String fails the cast. The object is stored before it is returned.
	 */
	public static DynamicObject record(String entity, Object... keyValues) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < keyValues.length; i += 2) {
			obj.set((String) keyValues[i], keyValues[i + 1]);
		}
		DataStore.save(obj);
		return obj;
	}

	/** The entity object of an entity: its id is its number. */
	public static DynamicObject entityObject(String number) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
		obj.setPkValue(number);
		obj.set("number", number);
		DataStore.save(obj);
		return obj;
	}

	/** An execute relation from tst_order to tst_receipt; the target row gets the name, value pairs given. */
	public static DynamicObject relation(Object... targetValues) {
		// The bill is stored empty first, then stored again once its source and target rows are
		// added.
		DynamicObject bill = record("pbd_executebillrelation");
		DynamicObject source = bill.getDynamicObjectCollection("entryentity").addNew();
		source.set("sourceentity", entityObject("tst_order"));
		DynamicObject target = source.getDynamicObjectCollection("targetentryentity").addNew();
		target.set("targetentity", entityObject("tst_receipt"));
		// Pairs work as in record, but they are set only on the single target row, not on the
		// bill.
		for (int i = 0; i < targetValues.length; i += 2) {
			target.set((String) targetValues[i], targetValues[i + 1]);
		}
		DataStore.save(bill);
		return bill;
	}

	/** The values of a combo's items. */
	public static List<String> values(FormView view, String comboKey) {
		// Throws ClassCastException if the control under comboKey is not a ComboEdit.
		return ((ComboEdit) view.getControl(comboKey)).getComboItems().stream().map(ComboItem::getValue)
				.collect(Collectors.toList());
	}
}
