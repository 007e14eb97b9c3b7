/*
 * Checks that the link config form fills its combos: link fields come from the chosen entity,
 * value fields from the scene's entity, and options from the chosen value field. All three lists
 * are rebuilt when a saved record is opened.
 */
package kd.scm.pbd.formplugin.multijoint;

import static kd.scm.pbd.formplugin.billrelation.Saved.values;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.scm.pbd.formplugin.Host;
import kd.scm.pbd.formplugin.billrelation.Saved;

class PbdEntityLinkConfigPluginTest {

	@Test
	void fieldChoicesFollowTheEntitySceneAndValuePropertyAndComeBackOnLoad() {
		// `tst_receipt` is registered first so that setting `entity` by number can resolve it.
		Saved.entityObject("tst_receipt");
		DynamicObject scene = Saved.record("pbd_jointscene", "entity", Saved.entityObject("tst_order"));
		FormView config = Host.open("pbd_entitylinkconfig", new PbdEntityLinkConfigPlugin());
		config.getModel().setValue("entity", "tst_receipt");
		// The link choices are the id and source-id fields of "tst_receipt", not of the scene's
		// entity.
		assertEquals(Arrays.asList("id", "srcbillid"), values(config, "linkproperty"));
		config.getModel().setValue("executescene", scene.getPkValue());
		assertEquals(new HashSet<>(Arrays.asList("billstatus", "billentry.linestatus")),
				new HashSet<>(values(config, "valueproperty")));
		config.getModel().setValue("valueproperty", "billstatus");
		// `billstatus` offers A and C, while `billentry.linestatus` offers A and B.
		assertEquals(Arrays.asList("A", "C"), values(config, "valueoption"));

		// Switching before the save means the reload must show A and B, which proves the options
		// are rebuilt from the saved property.
		config.getModel().setValue("valueproperty", "billentry.linestatus");
		config.invokeOperation("save");
		FormView loaded = Host.open("pbd_entitylinkconfig", config.getModel().getDataEntity().getPkValue(),
				new PbdEntityLinkConfigPlugin());
		assertEquals(Arrays.asList("id", "srcbillid"), values(loaded, "linkproperty"));
		assertEquals(2, values(loaded, "valueproperty").size());
		assertEquals(Arrays.asList("A", "B"), values(loaded, "valueoption"));
	}
}
