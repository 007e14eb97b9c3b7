package kd.scm.pbd.formplugin;

import static kd.scm.pbd.common.constant.SrmInitGuideConstant.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.imic.service.ItemsEnableService;

class SrmInitGuideFormPluginTest {
	/**
	 * Ids of the three pbd_todoconfig records saved in store(); after ok the test expects SRM
	 * disabled and both PUR and VMI enabled.
	 */
	private static final long SRM = 1757169385358757888L;
	private static final long PUR = 1757168275948573696L;
	private static final long VMI = 1766789704792932352L;

	/**
	 * Returns its argument so a save can be nested inside a set call, as the joint channel test
	 * does with its type.
	 */
	private static DynamicObject save(DynamicObject obj) {
		SaveServiceHelper.save(new DynamicObject[] {obj});
		return obj;
	}

	/** A scheme whose first step (seq 1) is not a module; a step is on when one of its two items is. */
	private static void storeScheme(Long id, Long srm, Long pur, boolean srmOn, boolean purOn) {
		DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("imic_initialscheme");
		scheme.setPkValue(id);
		// The first step has pk 0 and is always on; the srm and pur steps take the given ids and
		// flags.
		Object[][] steps = {{0L, "start", true}, {srm, "srm", srmOn}, {pur, "pur", purOn}};
		for (Object[] s : steps) {
			DynamicObject step = scheme.getDynamicObjectCollection("itemgroup").addNew();
			step.setPkValue(s[0]);
			step.set("stepname", s[1]);
			// The first item of every step is off, so each step's state rests on its second item
			// alone.
			step.getDynamicObjectCollection("imic_initentry_items").addNew().set("itemenabled", false);
			step.getDynamicObjectCollection("imic_initentry_items").addNew().set("itemenabled", s[2]);
		}
		save(scheme);
	}

	@BeforeEach
	void store() {
		// Emptying the store keeps records written by one test, such as the enable values set by
		// ok, from reaching the next.
		DataStore.clear();
		// Registers the service under this app and name so that a dispatch call to that service
		// reaches an in-process instance.
		DispatchServiceHelper.register("imsc", "imic", "itemsEnable", new ItemsEnableService());
		// The XH scheme has srm on and pur off, EAS the reverse, and XK both on.
		storeScheme(XH_INITIALSCHEME_ID, XH_STEP_SRM_ID, XH_STEP_PUR_ID, true, false);
		storeScheme(EAS_INITIALSCHEME_ID, EAS_STEP_SRM_ID, EAS_STEP_PUR_ID, false, true);
		storeScheme(XK_INITIALSCHEME_ID, XK_STEP_SRM_ID, XK_STEP_PUR_ID, true, true);
		for (long id : new long[] {SRM, PUR, VMI}) {
			DynamicObject config = BusinessDataServiceHelper.newDynamicObject("pbd_todoconfig");
			config.setPkValue(id);
			save(config);
		}
	}

	/**
	 * There must be exactly two cards, srm first with the scheme's srm step id. The selected card
	 * is the first when srm is on and the second otherwise; for EAS, srmOn is false, so row 1 must
	 * be selected.
	 */
	private static void assertCards(FormView view, Long srm, boolean srmOn, boolean purOn) {
		IDataModel model = view.getModel();
		assertEquals(2, model.getEntryRowCount("entryentity"));
		assertEquals(srm, model.getValue("moduleid", 0));
		assertEquals("srm", model.getValue("name", 0));
		assertEquals(srmOn, model.getValue("enable", 0));
		assertEquals(purOn, model.getValue("enable", 1));
		assertArrayEquals(srmOn ? new int[] {0} : new int[] {1}, ((EntryGrid) view.getControl("entryentity")).getSelectRows());
	}

	@Test
	void opensOnTheDefaultSystemWithItsModules() {
		FormView view = Host.open("pbd_srminitguide", new SrmInitGuideFormPlugin());
		assertEquals("constellation", view.getModel().getValue("selectsys"));
		assertEquals("kdcloudxk", view.getModel().getValue("systemnumber", 2));
		assertArrayEquals(new int[] {0}, ((EntryGrid) view.getControl("entryentity1")).getSelectRows());
		// With no default joint channel, the constellation system is selected, and its cards come
		// from the XH scheme.
		assertCards(view, XH_STEP_SRM_ID, true, false);
		assertEquals("供应商全生命周期管理", view.getModel().getValue("remark", 0));
		assertTrue(((String) view.getModel().getValue("modelimg", 1)).endsWith("/caigou_48_48.png"));
	}

	@Test
	void opensOnTheSystemOfTheDefaultJointChannel() {
		// A default joint channel whose type number is kdeascloud makes that system the selection,
		// at row 1, with the EAS scheme's cards.
		DynamicObject type = BusinessDataServiceHelper.newDynamicObject("pbd_jointchanneltype");
		type.set("number", "kdeascloud");
		DynamicObject channel = BusinessDataServiceHelper.newDynamicObject("pbd_jointchannel");
		channel.set("isdefault", true);
		channel.set("jointchanneltype", save(type));
		save(channel);
		FormView view = Host.open("pbd_srminitguide", new SrmInitGuideFormPlugin());
		assertEquals("kdeascloud", view.getModel().getValue("selectsys"));
		assertArrayEquals(new int[] {1}, ((EntryGrid) view.getControl("entryentity1")).getSelectRows());
		assertCards(view, EAS_STEP_SRM_ID, false, true);
	}

	@Test
	void clickingASystemShowsItsModulesAndClickingACardSwitchesIt() {
		FormView view = Host.open("pbd_srminitguide", new SrmInitGuideFormPlugin());
		((EntryGrid) view.getControl("entryentity1")).entryRowClick(2);
		assertEquals("kdcloudxk", view.getModel().getValue("selectsys"));
		assertEquals(XK_STEP_PUR_ID, view.getModel().getValue("moduleid", 1));
		EntryGrid cards = view.getControl("entryentity");
		// Each click on a card flips its flag, so pur goes from on to off and back again.
		cards.entryRowClick(1);
		assertEquals(false, view.getModel().getValue("enable", 1));
		cards.entryRowClick(1);
		assertEquals(true, view.getModel().getValue("enable", 1));
	}

	@Test
	void okSwitchesTheSchemesStepsAndTodoConfigsAndOpensTheGuide() {
		FormView view = Host.open("pbd_srminitguide", new SrmInitGuideFormPlugin());
		EntryGrid cards = view.getControl("entryentity");
		// On the XH cards the clicks turn srm off and pur on.
		cards.entryRowClick(0);
		cards.entryRowClick(1);
		view.invokeOperation("ok");

		// Only the selected system's scheme is stored as enabled, and each value is stored as the
		// string "1" or "0".
		assertEquals("1", DataStore.find("imic_initialscheme", XH_INITIALSCHEME_ID).get("enable"));
		assertEquals("0", DataStore.find("imic_initialscheme", EAS_INITIALSCHEME_ID).get("enable"));
		assertEquals("0", DataStore.find("imic_initialscheme", XK_INITIALSCHEME_ID).get("enable"));
		assertEquals("0", DataStore.find("pbd_todoconfig", SRM).get("enable"));
		assertEquals("1", DataStore.find("pbd_todoconfig", PUR).get("enable"));
		assertEquals("1", DataStore.find("pbd_todoconfig", VMI).get("enable"));
		// A fresh form reads the stored steps back, showing srm off and pur on, with the second
		// card selected.
		FormView reopened = Host.open("pbd_srminitguide", new SrmInitGuideFormPlugin());
		assertCards(reopened, XH_STEP_SRM_ID, false, true);

		// The guide is opened with initAppId set to pbd and with rights granted, and the form
		// itself stays open.
		FormShowParameter guide = view.getShownForms().get(0);
		assertEquals("imic_initguide", guide.getFormId());
		assertEquals("pbd", guide.getCustomParam("initAppId"));
		assertTrue(guide.isHasRight());
		assertFalse(view.isClosed());
	}

	@Test
	void fromTheInitAppTheGuideOpensHereAndThisFormCloses() {
		// With the isFrom custom parameter set to imic, ok still opens the guide but closes this
		// form.
		FormView view = Host.open("pbd_srminitguide", new SrmInitGuideFormPlugin(), "isFrom", "imic");
		view.invokeOperation("ok");
		assertEquals("imic_initguide", view.getShownForms().get(0).getFormId());
		assertTrue(view.isClosed());
	}
}
