/*
 * Tests three confirm dialog plugins hosted through Host.open: the order push confirmation, the
 * picture upload overwrite dialog and the range aggregation parameter editor. Each test opens a
 * form with custom parameters, invokes operations, and checks label text, button visibility,
 * returned data and whether the view closed.
 */
package kd.scm.pbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.scm.pbd.domain.model.esconfig.EsRangeAggParam;

class ConfirmDialogPluginsTest {

	@Test
	void orderPushShowsMessageAndReturnsEnter() {
		// The "message" custom parameter becomes the label text.
		FormView view = Host.open("pbd_orderpushcmf", new PbdOrderPushCmfPlugin(), "message", "push 3 orders?");
		assertEquals("push 3 orders?", ((Label) view.getControl("labelap")).getText());
		// Cancel leaves the order push dialog open, and only enter returns data and closes it.
		view.invokeOperation("cancel");
		assertFalse(view.isClosed());
		view.invokeOperation("enter");
		assertEquals("enter", view.getReturnData());
		assertTrue(view.isClosed());
	}

	@Test
	void picUploadAsksToOverwriteWithoutHiddenLabel() {
		// Without hiddenLabel the OK button is hidden and the label asks whether to overwrite.
		FormView view = Host.open("pbd_picuploadcmf", new PbdPicUploadCmfPlugin());
		assertFalse(view.isVisible("btnok"));
		assertEquals("商品已存在图片，请确认是否覆盖更新？", ((Label) view.getControl("labelap")).getText());
		view.invokeOperation("cover");
		assertEquals("cover", view.getReturnData());
		assertTrue(view.isClosed());
	}

	@Test
	void picUploadKeepsOkWithHiddenLabelAndReturnsIncrease() {
		// With hiddenLabel set to "1", OK stays visible and the label text stays unset.
		FormView view = Host.open("pbd_picuploadcmf", new PbdPicUploadCmfPlugin(), "hiddenLabel", "1");
		assertTrue(view.isVisible("btnok"));
		assertNull(((Label) view.getControl("labelap")).getText());
		view.invokeOperation("increase");
		assertEquals("increase", view.getReturnData());
	}

	@Test
	@SuppressWarnings("unchecked")
	void rangeParamsFillTheEntryAndComeBackInRowOrder() {
		// Two ranges are passed, low 0–10 and high 10–99.5. The integer 10 comes back as 10.0.
		FormView view = Host.open("pbd_rangeaggparams", new PbdParamsSetupForRangeAggEdit(), "params",
				"[{\"key\":\"low\",\"from\":0,\"to\":10},{\"key\":\"high\",\"from\":10,\"to\":99.5}]");
		assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
		// Confirm returns the ranges in entry row order.
		view.invokeOperation("confirm");
		List<EsRangeAggParam> ranges = (List<EsRangeAggParam>) view.getReturnData();
		assertEquals(2, ranges.size());
		assertEquals("low", ranges.get(0).getKey());
		assertEquals(10.0, ranges.get(0).getTo());
		assertEquals("high", ranges.get(1).getKey());
		assertEquals(99.5, ranges.get(1).getTo());
	}

	@Test
	void rangeParamsKeepTheDefaultRowWithoutParams() {
		// Without params the entry keeps its one default row.
		FormView view = Host.open("pbd_rangeaggparams", new PbdParamsSetupForRangeAggEdit());
		assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
	}
}
