/*
 * Tests the goods-class query, sync, update and progress forms against an in-memory store. Each
 * test seeds mdr_goodsclass rows and pbd_goodscategory mappings through Records.save, opens a form
 * through Host.open with custom parameters, drives it with row clicks, the save operation or
 * callbacks, and then checks the form model, messages and stored rows. The before-each hook clears
 * DataStore and the served category list and sets an access token for the current tenant. The
 * after-each hook turns the mall-version switch back off, because one test turns it on and later
 * tests would otherwise take the other update path.
 */
package kd.scm.pbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.scm.pbd.formplugin.Records.save;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.apiconnector.api.ApiAccessor;
import kd.scm.common.jd.util.JDAccessTokenUtil;
import kd.scm.common.jd.util.JDHttpsUtil;
import kd.scm.common.util.MalOrderUtil;

class GoodsClassFormsTest {
	/**
	 * Passed as the "standard" of goods classes: the sync test copies JD-standard classes into
	 * SELF-standard ones, and classes() filters on these values to tell the two sides apart.
	 */
	private static final long SELF = 944841720602823680L;
	private static final long JD = 944842054167432192L;

	@BeforeEach
	void emptyStore() {
		DataStore.clear();
		// Categories registered through putCategory persist between tests unless cleared here, so
		// the update test sees only the six it adds.
		JDHttpsUtil.clearCategories();
		// With this token the update form can reach the platform; the refusal test sets it to null
		// to get the platform's error instead.
		JDAccessTokenUtil.setAccessToken(RequestContext.get().getTenantId(), "jd-token");
	}

	@AfterEach
	void resetVersion() {
		MalOrderUtil.setDefaultMalVersion(false);
	}

	/**
	 * Every class gets name "n" + number and enable true, so assertions such as "nS2" point back
	 * to the class numbered "S2". Returns the saved primary key cast to Long.
	 */
	private static long goodsClass(Object id, String number, long standard, int level, Object parent, String longnumber) {
		return (Long) save("mdr_goodsclass", "id", id, "number", number, "name", "n" + number, "standard", standard,
				"level", level, "parent", parent, "longnumber", longnumber, "enable", true).getPkValue();
	}

	/**
	 * Rows come back ordered by level, so index 0 is the top of a tree; the sync and update tests
	 * index into the list relying on this order.
	 */
	private static List<DynamicObject> classes(long standard, String fields) {
		return QueryServiceHelper.query("mdr_goodsclass", fields, new QFilter[] {new QFilter("standard", "=", standard)},
				"level");
	}

	@Test
	void queryListsCardsAndTheClickedCardsMappings() {
		save("mdr_goodsclassstandard", "id", JD, "number", "JD");
		// Two platform classes (ec1, ec2), each mapped to its own self-built class, give two cards
		// that each have exactly one mapping row.
		long ec1 = goodsClass(0L, "11", JD, 3, 0, "11");
		long ec2 = goodsClass(0L, "12", JD, 3, 0, "12");
		long self1 = goodsClass(0L, "S1", SELF, 3, 0, "S1");
		long self2 = goodsClass(0L, "S2", SELF, 3, 0, "S2");
		save("pbd_goodscategory", "eccatogryid", ec1, "selfcatogryid", self1, "source", "2");
		save("pbd_goodscategory", "eccatogryid", ec2, "selfcatogryid", self2, "source", "2");
		// self1 is renamed and disabled after its mapping is saved, so the expected "renamed" and
		// false show that the mapping grid reads the class record as it is now.
		save(Records.put(BusinessDataServiceHelper.loadSingle(self1, "mdr_goodsclass"), "name", "renamed", "enable", false));
		FormView view = Host.open("pbd_queryclass", new PbdQueryClassPlugin(), "ids",
				Arrays.asList(String.valueOf(ec1), String.valueOf(ec2)));
		IDataModel model = view.getModel();
		assertEquals(2, model.getEntryRowCount("entryentity"));
		assertEquals("分类编码:12", model.getValue("number", 1));
		// The first card is selected on open, so entryentity1 already holds ec1's mapping before
		// any click.
		assertEquals(0, ((EntryGrid) view.getControl("entryentity")).getSelectRows()[0]);
		assertEquals(1, model.getEntryRowCount("entryentity1"));
		assertEquals("renamed", model.getValue("classifname", 0));
		assertEquals("1", model.getValue("source", 0));
		assertEquals(false, model.getValue("enable", 0));

		((EntryGrid) view.getControl("entryentity")).entryRowClick(1);
		// After clicking card 1 the mapping grid still has one row, so it is replaced with ec2's
		// mapping rather than appended to.
		assertEquals(1, model.getEntryRowCount("entryentity1"));
		assertEquals("nS2", model.getValue("classifname", 0));
	}

	@Test
	void querySelfBuiltClassShowsThePlatformSide() {
		// Registers the standard under the SELF id so that a self-built id passed in "ids" is
		// recognised as such.
		save("mdr_goodsclassstandard", "id", SELF, "number", "00000801");
		long ec = goodsClass(0L, "11", JD, 3, 0, "11");
		long self = goodsClass(0L, "S1", SELF, 3, 0, "S1");
		save("pbd_goodscategory", "eccatogryid", ec, "selfcatogryid", self, "source", "2");
		IDataModel model = Host.open("pbd_queryclass", new PbdQueryClassPlugin(), "ids",
				Collections.singletonList(self)).getModel();
		// Opened with a self-built id, the mapping row shows the platform class on the other side
		// ("n11" for number "11") with source "2".
		assertEquals("n11", model.getValue("classifname", 0));
		assertEquals("2", model.getValue("source", 0));
	}

	/**
	 * Opens the form with a "source" list, selects row 0 and runs save. A Supplier is taken so
	 * that a caller can hand in a plugin instance it keeps, as the progress-callback test does
	 * with () -> plugin.
	 */
	private static FormView saveSelected(String formId, Supplier<AbstractFormPlugin> plugin, String... sources) {
		FormView view = Host.open(formId, plugin.get(), "source", Arrays.asList(sources));
		((EntryGrid) view.getControl("entryentity")).selectRows(0);
		view.invokeOperation("save");
		return view;
	}

	@Test
	void syncCopiesThePlatformTreeAsSelfBuiltAndMapsLevelThree() {
		// Builds the platform tree A > B > C plus a fourth class D at level 3 under B. Only three
		// self-built copies are expected, so D is left out of the copy.
		long a = goodsClass(0L, "A", JD, 1, 0, "A");
		long b = goodsClass(0L, "B", JD, 2, a, "A.B");
		long c = goodsClass(0L, "C", JD, 3, b, "A.B.C");
		goodsClass(0L, "D", JD, 3, b, "D");
		FormView view = saveSelected("pbd_syncclass", PbdSyncClassPlugin::new, "2");
		assertEquals("京东", view.getModel().getValue("name", 0));
		// A successful sync closes the form.
		assertTrue(view.isClosed());

		List<DynamicObject> self = classes(SELF, "id,number,level,parent,masterid,selfclassification");
		assertEquals(3, self.size());
		// Ordered by level, the copies form a chain: the root's parent is 0 and each later row's
		// parent is the row before it.
		assertEquals(0L, self.get(0).getLong("parent"));
		assertEquals(self.get(0).getLong("id"), self.get(1).getLong("parent"));
		assertEquals(self.get(1).getLong("id"), self.get(2).getLong("parent"));
		// The level-three copy is its own master record.
		assertEquals(self.get(2).getLong("id"), self.get(2).getLong("masterid"));
		// Both sides record the correspondence: the copy carries the "已对应" mark and the platform
		// class C gets the copy's name "nC" in selfclassification.
		assertEquals("已对应", self.get(2).getString("selfclassification"));
		assertEquals("nC", BusinessDataServiceHelper.loadSingle(c, "mdr_goodsclass").getString("selfclassification"));
		// Exactly one mapping is written, for the level-three pair only, with source "2".
		DynamicObject map = QueryServiceHelper.queryOne("pbd_goodscategory", "source,eccatogryid,selfcatogryid", null);
		assertEquals("2", map.getString("source"));
		assertEquals(c, map.getLong("eccatogryid"));
		assertEquals(self.get(2).getLong("id"), map.getLong("selfcatogryid"));
	}

	@Test
	void syncRefusesWithoutSelectionPlatformDataOrWhileSelfBuiltExist() {
		// Save with no row selected is refused with a prompt to choose a class.
		FormView view = Host.open("pbd_syncclass", new PbdSyncClassPlugin(), "source", Arrays.asList("2"));
		view.invokeOperation("save");
		assertEquals("请选择电商分类。", view.getMessages().get(0));

		// Source "3" with no platform classes stored is refused.
		view = saveSelected("pbd_syncclass", PbdSyncClassPlugin::new, "3");
		assertEquals("请先新增“苏宁”电商商品分类。", view.getMessages().get(0));

		// One existing self-built class blocks the sync: the form stays open and the SELF side
		// still has exactly one class.
		goodsClass(0L, "S1", SELF, 1, 0, "S1");
		goodsClass(0L, "A", JD, 1, 0, "A");
		view = saveSelected("pbd_syncclass", PbdSyncClassPlugin::new, "2");
		assertEquals("请先删除自建商品分类跟对应关系。", view.getMessages().get(0));
		assertFalse(view.isClosed());
		assertEquals(1, classes(SELF, "id").size());
	}

	@Test
	void updateRebuildsThePlatformTreeKeepingFlagsAndMappings() {
		// Classes 1 to 3 carry flags (enable false, isonhomepage true, a selfclassification text)
		// that the rebuild must keep.
		save("mdr_goodsclass", "id", 1L, "number", "1", "standard", JD, "level", 1, "enable", false);
		save("mdr_goodsclass", "id", 2L, "number", "2", "standard", JD, "level", 2, "isonhomepage", true, "enable", true);
		save("mdr_goodsclass", "id", 3L, "number", "3", "standard", JD, "level", 3, "selfclassification", "办公");
		// Six categories are served, but four classes are expected afterwards: category 5, whose
		// last argument is 0, and category 6, whose parent is 5, do not end up in the tree.
		JDHttpsUtil.putCategory(1, "一", 0, 0, 1);
		JDHttpsUtil.putCategory(2, "二", 1, 1, 1);
		JDHttpsUtil.putCategory(5, "停用", 1, 1, 0);
		JDHttpsUtil.putCategory(3, "三", 2, 2, 1);
		JDHttpsUtil.putCategory(4, "四", 2, 2, 1);
		JDHttpsUtil.putCategory(6, "孤儿", 5, 2, 1);
		FormView view = saveSelected("pbd_updateclass", PbdUpdateClassPlugin::new, "2");
		assertEquals("更新成功", view.getMessages().get(0));

		List<DynamicObject> jd = classes(JD, "id,name,enable,isonhomepage,selfclassification,longnumber,isleaf");
		assertEquals(4, jd.size());
		// The flags saved on classes 1, 2 and 3 survive the rebuild unchanged.
		assertFalse(jd.get(0).getBoolean("enable"));
		assertTrue(jd.get(1).getBoolean("isonhomepage"));
		assertTrue(jd.get(1).getBoolean("enable"));
		assertEquals("办公", jd.get(2).getString("selfclassification"));
		// New class 4 starts with the "未对应" mark, gets longnumber "1.2.4" built from its
		// ancestors' numbers, and is a leaf.
		assertEquals("未对应", jd.get(3).getString("selfclassification"));
		assertEquals("1.2.4", jd.get(3).getString("longnumber"));
		assertTrue(jd.get(3).getBoolean("isleaf"));
	}

	@Test
	void updateRefusesOtherMallsAndShowsThePlatformsRefusal() {
		// Source "1" is refused outright with a message.
		FormView view = saveSelected("pbd_updateclass", PbdUpdateClassPlugin::new, "1");
		assertEquals("不支持集成云调用。", view.getMessages().get(0));

		JDAccessTokenUtil.setAccessToken(RequestContext.get().getTenantId(), null);
		JDHttpsUtil.putCategory(1, "一", 0, 0, 1);
		goodsClass(7L, "7", JD, 1, 0, "7");
		// With the token cleared, the platform's refusal text is the only message and the existing
		// class 7 is left in place.
		FormView refused = saveSelected("pbd_updateclass", PbdUpdateClassPlugin::new, "2");
		assertEquals(Arrays.asList("token不存在或已过期"), refused.getMessages());
		assertEquals(1, classes(JD, "id").size());
	}

	@Test
	void updateThroughTheIntegrationServiceOpensProgressAndReportsWaitingClasses() {
		// On this version the update runs through the integration service and the progress form,
		// not the direct call.
		MalOrderUtil.setDefaultMalVersion(true);
		long c = goodsClass(0L, "31", JD, 3, 0, "31");
		goodsClass(0L, "32", JD, 3, 0, "32");
		// Two level-three classes, of which only c has a mapping row; the final message counts one
		// class waiting for a mapping.
		save("pbd_goodscategory", "eccatogryid", c, "source", "2");
		PbdUpdateClassPlugin plugin = new PbdUpdateClassPlugin();
		FormView view = saveSelected("pbd_updateclass", () -> plugin, "2");
		FormShowParameter progress = view.getShownForms().get(0);
		assertEquals("pbd_progress", progress.getFormId());
		assertEquals("update", progress.getCloseCallBack().getActionId());
		// The progress form's "number" parameter identifies the triggered execution, whose
		// parameters ask for page 1 with 5000 rows.
		Map<String, Object> params = ApiAccessor.getParams((String) progress.getCustomParam("number"));
		assertEquals(1, params.get("pageNo"));
		assertEquals(5000, params.get("pageSize"));

		// Closing with no return data means the job is still running, so the user is told it
		// continues in the background.
		plugin.closedCallBack(new ClosedCallBackEvent(view, "update", null));
		assertEquals("本次操作将转入后台集成云异步继续执行。", view.getMessages().get(0));
		// Closing with {"progress": 12} reports 12 updated rows together with the count of
		// unmapped level-three classes.
		plugin.closedCallBack(new ClosedCallBackEvent(view, "update", Collections.singletonMap("progress", 12)));
		assertEquals("此次更新12条数据，当前3级分类共有1条数据待与自建分类建立对应关系，请知悉。", view.getMessages().get(1));
		// Confirming that second message closes the update form.
		plugin.confirmCallBack(new MessageBoxClosedEvent(view, "confirm", MessageBoxResult.Yes));
		assertTrue(view.isClosed());
	}

	@Test
	void progressTicksToNinetyNineThenFinishesWithTheCount() {
		// The execution number returned by the trigger is passed to the progress form and later
		// used to set the execution's state.
		String number = (String) ApiAccessor.invokeTrigger("T", Collections.emptyMap()).get("execution_number");
		FormView view = Host.open("pbd_progress", new PbdProgressPlugin(), "number", number);
		ProgressBar bar = view.getControl("progressbarap");
		Label label = view.getControl("labelap");
		// The bar starts at 1 percent and running.
		assertEquals(1, bar.getPercent());
		assertTrue(bar.isStarted());
		assertEquals("正在更新，大约需要六分钟。", view.getModel().getValue("text"));
		// Fifty ticks while the execution is unfinished leave the bar at 99, never 100, and return
		// no data.
		for (int i = 0; i < 50; i++) {
			bar.tick();
		}
		assertEquals(99, bar.getPercent());
		assertEquals("99%", label.getText());
		assertNull(view.getReturnData());

		// Once the execution reports state "S" with 7 rows, the next tick reaches 100, stops the
		// bar, returns {"progress": 7} and closes the form.
		ApiAccessor.setState(number, "S", 7);
		bar.tick();
		assertEquals(100, bar.getPercent());
		assertEquals("100%", label.getText());
		assertFalse(bar.isStarted());
		assertEquals(Collections.singletonMap("progress", 7), view.getReturnData());
		assertTrue(view.isClosed());
	}
}
