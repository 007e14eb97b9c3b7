/*
 * Checks the strategy config form. Its filter grid follows the chosen entity, and saving writes
 * the filter as both JSON and a formula script that reopening restores. Changing the entity asks
 * for confirmation first and keeps the old entity and filter on cancel. Quick-add on the entity
 * field receives the chosen entity.
 */
package kd.scm.pbd.formplugin.multijoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.DataStore;
import kd.scm.pbd.formplugin.Host;
import kd.scm.pbd.formplugin.billrelation.Saved;

class PbdMutilStrategyConfigPluginTest {

	@BeforeEach
	void entities() {
		// Both entities are registered before each test so that setting `entity` by number
		// resolves.
		Saved.entityObject("tst_order");
		Saved.entityObject("tst_receipt");
	}

	@Test
	void theFilterIsBuiltFromTheEntityAndSavedAsJsonAndScript() {
		FormView strategy = Host.open("pbd_mutilstrategyconfig", new PbdMutilStrategyConfigPlugin());
		strategy.getModel().setValue("entity", "tst_order");
		FilterGrid grid = strategy.getControl("commonfilter");
		assertEquals("tst_order", grid.getEntityNumber());
		// The grid offers exactly these fields, in this order, for "tst_order".
		assertEquals(Arrays.asList("billno", "org", "creator", "supplier"), grid.getFilterColumns().stream()
				.map(column -> column.get("fieldName")).collect(Collectors.toList()));

		Map<String, Object> row = new HashMap<>();
		row.put("fieldName", "billno");
		row.put("compareType", "=");
		row.put("value", "PO-1");
		// The row is added to the grid state as if the user had entered it. Saving turns it into
		// the formula `billno = 'PO-1'`.
		grid.getFilterGridState().getFilterCondition().getFilterRow().add(row);
		strategy.invokeOperation("save");
		Object pk = strategy.getModel().getDataEntity().getPkValue();
		assertEquals("billno = 'PO-1'", DataStore.find("pbd_mutilstrategyconfig", pk).getString("filterformula_tag"));

		// Reopening rebuilds the grid rows from the saved filter, so the value "PO-1" returns.
		FormView reopened = Host.open("pbd_mutilstrategyconfig", pk, new PbdMutilStrategyConfigPlugin());
		FilterGrid restored = reopened.getControl("commonfilter");
		assertEquals("PO-1", restored.getFilterGridState().getFilterCondition().getFilterRow().get(0).get("value"));
	}

	@Test
	void changingTheEntityAsksFirstAndKeepsTheOldOneUnlessConfirmed() {
		FormView strategy = Host.open("pbd_mutilstrategyconfig", new PbdMutilStrategyConfigPlugin());
		strategy.getModel().setValue("entity", "tst_order");
		// A stored filter is what makes the next entity change ask for confirmation.
		strategy.getModel().setValue("filterjson_tag", "{}");
		strategy.getModel().setValue("entity", "tst_receipt");

		// Cancelling confirm 0 keeps the old entity and its filter. The second change raises
		// confirm 1.
		strategy.answerConfirm(0, MessageBoxResult.Cancel);
		DynamicObject data = strategy.getModel().getDataEntity();
		assertEquals("tst_order", data.getString("entity.number"));
		assertEquals("{}", data.getString("filterjson_tag"));
		strategy.getModel().setValue("entity", "tst_receipt");
		// Yes clears the filter JSON, applies the new entity and rebinds the grid to it.
		strategy.answerConfirm(1, MessageBoxResult.Yes);
		assertNull(data.getString("filterjson_tag"));
		assertEquals("tst_receipt", data.getString("entity.number"));
		assertEquals("tst_receipt", ((FilterGrid) strategy.getControl("commonfilter")).getEntityNumber());
	}

	@Test
	void quickAddIsGivenTheChosenEntityOnly() {
		FormView strategy = Host.open("pbd_mutilstrategyconfig", new PbdMutilStrategyConfigPlugin());
		BasedataEdit entity = strategy.getControl("entity");
		// Before an entity is chosen, quick-add gets no custom parameters. Afterwards it gets the
		// entity number as `monitorobj`.
		assertTrue(entity.quickAddNew().getShowParameter().getCustomParams().isEmpty());
		strategy.getModel().setValue("entity", "tst_order");
		assertEquals("tst_order", entity.quickAddNew().getShowParameter().getCustomParam("monitorobj"));
	}
}
