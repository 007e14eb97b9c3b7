/*
 * Drives PbdProdCommentEdit on pbd_prodcomment forms opened with openStyle, commentDetails as a
 * JSON list of module maps, and prodCommentLabels offering labels 11 and 12. In view mode each
 * module's value is shown read-only as the filled review. In new mode the values set up the input
 * instead. The remaining cases check score bounds, how stars, level, pictures and labels are
 * recorded, and the label limit.
 */
package kd.scm.pbd.formplugin.edit;

import static kd.scm.malcore.enums.ProdCommentTypeEnum.LABEL;
import static kd.scm.malcore.enums.ProdCommentTypeEnum.LEVEL;
import static kd.scm.malcore.enums.ProdCommentTypeEnum.PICTURE;
import static kd.scm.malcore.enums.ProdCommentTypeEnum.SCORE;
import static kd.scm.malcore.enums.ProdCommentTypeEnum.STARS;
import static kd.scm.malcore.enums.ProdCommentTypeEnum.TEXT;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.LongStream;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.container.Container;
import kd.bos.form.control.ImageList;
import kd.bos.form.control.Label;
import kd.bos.form.control.Rate;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.scm.malcore.enums.ProdCommentTypeEnum;
import kd.scm.pbd.formplugin.Host;

class PbdProdCommentEditTest {

	/**
	 * Builds one module for commentDetails: the enum's getVal as moduleType, the enum name plus "
	 * title" as title, the given value, and mustInput set to true.
	 */
	private static Map<String, Object> module(ProdCommentTypeEnum type, String value) {
		Map<String, Object> m = new HashMap<>();
		m.put("moduleType", type.getVal());
		m.put("commentTitle", type.name() + " title");
		m.put("value", value);
		m.put("mustInput", true);
		return m;
	}

	private static FormView open(String openStyle, Object... modules) {
		return Host.open("pbd_prodcomment", new PbdProdCommentEdit(), "openStyle", openStyle,
				"commentDetails", JSON.toJSONString(Arrays.asList(modules)), "prodCommentLabels",
				"[{\"id\":11,\"name\":\"fast\",\"labelType\":\"1\"},{\"id\":12,\"name\":\"good\"}]");
	}

	/**
	 * Returns the newest message; it throws when there are none.
	 */
	private static String lastMessage(FormView view) {
		return view.getMessages().get(view.getMessages().size() - 1);
	}

	@Test
	void viewModeShowsTheReview() {
		// Controls are numbered per module type in module order. The second STARS module fills
		// starslabel2 and stars2 with 2, and no starscontainer3 is shown. Label 99 is not among
		// the offered labels, so only label 11 is added.
		FormView view = open("view", module(LEVEL, "A"), module(STARS, "4"), module(STARS, "2"),
				module(SCORE, "90"), module(TEXT, "fine"), module(PICTURE, "u1 u2"), module(LABEL, "11"),
				module(LABEL, "99"));
		IDataModel model = view.getModel();
		assertEquals("好评", model.getValue("level"));
		assertFalse(view.isVisible("positiveradio"));
		assertEquals("STARS title", ((Label) view.getControl("starslabel2")).getText());
		assertFalse(view.isVisible("starsmustinput1"));
		assertEquals(new BigDecimal("2"), ((Rate) view.getControl("stars2")).getRateScore());
		assertFalse(view.isEnabled("stars2"));
		assertTrue(view.isVisible("starscontainer2"));
		assertFalse(view.isVisible("starscontainer3"));
		// A score value of 90 is shown with 分 appended.
		assertEquals("90分", model.getValue("score1"));
		assertFalse(view.isVisible("scoreadd1"));
		assertEquals("fine", model.getValue("text1"));
		assertFalse(view.isVisible("textcontainer2"));
		// The picture value is split on spaces into image URLs.
		assertArrayEquals(new String[] {"u1", "u2"}, ((ImageList) view.getControl("picture")).getImageUrls());
		assertTrue(view.isVisible("picturecontainer"));
		assertFalse(view.isEnabled("picture"));
		assertTrue(view.isVisible("labelcontainer"));
		assertFalse(view.isVisible("labelbasedata"));
		List<Map<String, Object>> shown = ((Container) view.getControl("labelshowcontainer")).getAddedControls();
		assertEquals(1, shown.size());
		JSONObject label = ((JSONObject) shown.get(0)).getJSONArray("items").getJSONObject(0);
		assertEquals("fast", label.getJSONObject("name").getString("zh_CN"));
		assertEquals("#666666", label.getString("foreColor"));
	}

	@Test
	void newModeOffersTheTemplate() {
		// In new mode LEVEL A,C hides the moderate radio and SCORE B starts scoreadd1 at 50. The
		// TEXT value becomes the input's empty tip, and the PICTURE value 3 becomes maximgsize.
		FormView view = open("new", module(LEVEL, "A,C"), module(SCORE, "B"), module(TEXT, "say"),
				module(PICTURE, "3"), module(LABEL, "11"));
		assertFalse(view.isVisible("moderateradio"));
		assertTrue(view.isVisible("negativeradio"));
		assertFalse(view.isVisible("level"));
		assertTrue(view.isVisible("levelmustinput"));
		assertEquals(0, new BigDecimal(50).compareTo((BigDecimal) view.getModel().getValue("scoreadd1")));
		assertFalse(view.isVisible("score1"));
		assertTrue(view.getControlMetadata("scorecontainer1").containsKey("cstyles"));
		Map<?, ?> item = (Map<?, ?>) view.getControlMetadata("textinput1").get("item");
		assertEquals("say", ((Map<?, ?>) item.get("emptytip")).get("zh_CN"));
		assertEquals("3", view.getControlMetadata("picture").get("maximgsize"));
		assertTrue(view.isVisible("labelcontainer"));
		assertFalse(view.isVisible("labelshowcontainer"));
		assertTrue(view.getMessages().isEmpty());
	}

	@Test
	void scoreAboveTheGradeOrBelowZeroIsTakenBack() {
		// Under grade C the bound is 10: both 11 and -1 bring a message and put back the last
		// accepted value, 8.
		FormView view = open("new", module(SCORE, "C"));
		IDataModel model = view.getModel();
		model.setValue("scoreadd1", 8);
		model.setValue("scoreadd1", 11);
		assertEquals("分值不能大于10。", lastMessage(view));
		assertEquals(0, new BigDecimal(8).compareTo((BigDecimal) model.getValue("scoreadd1")));
		model.setValue("scoreadd1", -1);
		assertEquals("分值不能小于0。", lastMessage(view));
		assertEquals(0, new BigDecimal(8).compareTo((BigDecimal) model.getValue("scoreadd1")));
	}

	@Test
	void starsLevelAndPicturesAreRecorded() {
		FormView view = open("new", module(PICTURE, "9"));
		IDataModel model = view.getModel();
		((Rate) view.getControl("stars3")).rate(4);
		assertEquals(0, new BigDecimal(4).compareTo((BigDecimal) model.getValue("stars3value")));
		model.setValue("radiogroup", "B");
		assertEquals("B", model.getValue("level"));
		ImageList picture = view.getControl("picture");
		// Each uploaded URL is appended with a trailing space, so the two uploads give "u1 u2 u3
		// ", and removing index 1 drops u2.
		picture.upload("u1", "u2");
		picture.upload("u3");
		assertEquals("u1 u2 u3 ", model.getValue("pictureurl"));
		picture.remove(1);
		assertEquals("u1 u3 ", model.getValue("pictureurl"));
	}

	@Test
	void labelsAreTheOfferedOnesAndAtMostTen() {
		FormView view = open("new", module(LABEL, "11"));
		((MulBasedataEdit) view.getControl("labelbasedata")).showF7(0);
		ListShowParameter f7 = (ListShowParameter) view.getShownForms().get(0);
		// The label picker is filtered to the ids offered in prodCommentLabels.
		assertEquals(Arrays.asList(11L, 12L), f7.getListFilterParameter().getQFilters().get(0).getValue());
		IDataModel model = view.getModel();
		// Chosen ids go into labelid, each followed by a comma. Eleven ids are refused with a
		// message, and both the selection and labelid keep the earlier two.
		model.setValue("labelbasedata", new Object[] {11L, 12L});
		assertEquals("11,12,", model.getValue("labelid"));
		model.setValue("labelbasedata", LongStream.rangeClosed(1, 11).boxed().toArray());
		assertEquals("标签不能多于10个。", lastMessage(view));
		assertEquals(2, ((DynamicObjectCollection) model.getValue("labelbasedata")).size());
		assertEquals("11,12,", model.getValue("labelid"));
	}
}
