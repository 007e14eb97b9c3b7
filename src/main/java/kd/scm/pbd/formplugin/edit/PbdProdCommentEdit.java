/*
 * Builds a product-comment form at runtime from a JSON template passed in the show parameters,
 * either read-only ("view") or for entry ("new"). After new data is created, each template entry
 * is sent by module type to a handler that fills or hides pre-laid numbered controls such as
 * stars1..stars5, score1..score5 and text1..text5. A shared per-type counter map picks the next
 * free slot for each entry. Label entries are gathered and rendered last, and any slots left
 * unused are hidden. Listeners registered in registerListener then keep model fields in step with
 * user input: rate scores, picture URLs held as space-separated text, score bounds read from the
 * page cache, the level radio and the selected label ids.
 */
package kd.scm.pbd.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.ImageList;
import kd.bos.form.control.Label;
import kd.bos.form.control.Rate;
import kd.bos.form.control.events.RateEvent;
import kd.bos.form.control.events.RateListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.scm.malcore.domain.ProdCommentContentDetail;
import kd.scm.malcore.domain.ProdCommentLabel;
import kd.scm.malcore.enums.ProdCommentTypeEnum;

/**
 * @desc 商品评价查看&新增，大部分控件采用运行时更新meta方式
 */
public final class PbdProdCommentEdit extends AbstractBillPlugIn
   implements BeforeF7SelectListener, UploadListener, RateListener {

    private static Log log = LogFactory.getLog(PbdProdCommentEdit.class);
    private static final String LEVEL = "level";
    private static final String STARS = "stars";
    private static final String SCORE = "score";
    private static final String TEXT = "text";
    private static final String LABEL = "label";
    private static final String PICTURE = "picture";
    private static final String ADD = "add";
    private static final String INPUT = "input";
    private static final String SHOW = "show";
    private static final String MUSTINPUT = "mustinput";
    private static final String SPLIT = "_";
    /**
     * Suffix joined with a prefix and often a slot number to form control keys, e.g. "score" +
     * "container" + 2 gives "scorecontainer2".
     */
    private static final String CONTAINER = "container";
    private static final String OPENSTYLE_VIEW = "view";
    private static final String OPENSTYLE_NEW = "new";
    /**
     * A single space separates picture URLs, both in template values and in the "pictureurl" model
     * field.
     */
    private static final String PICTURE_URL_SPLIT = " ";

    /**
     * Runs once when the form's data is first created, so the layout is settled before the user
     * interacts.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        commentInfoView();
    }

    /**
     * @描述 订单评价详情 数据展示处理逻辑
     */
    private void commentInfoView() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Without a template nothing is filled or hidden, and the form keeps its designed layout.
        if (customParams.get("commentDetails") == null) {
            return;
        }
        String openStyle = (String) customParams.get("openStyle");
        List<ProdCommentContentDetail> commentDetails = getProdCommentContentDetail();
        commentInfoShow(commentDetails, openStyle);
    }

    /**
     * @描述 获取模板详细内容json
     * @return
     */
    private List<ProdCommentContentDetail> getProdCommentContentDetail() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        return SerializationUtils.fromJsonStringToList((String) customParams.get("commentDetails"),
            ProdCommentContentDetail.class);
    }

    /**
     * @描述 视图展示
     * @param commentDetails
     * @param openStyle
     */
    private void commentInfoShow(List<ProdCommentContentDetail> commentDetails, String openStyle) {

        // Picture and label containers start hidden; only pictureViewDeal or labelViewDeal show
        // them again, and only when the template has such an entry.
        this.getView().setVisible(Boolean.FALSE,
            new String[] {PICTURE + CONTAINER, LABEL + CONTAINER});
        // 动态展示每个元素
        Map<String, Integer> typeNum = initCommentTypeNum();
        // Label entries carry a label id in their value; the ids are collected so that all labels
        // render together after the loop.
        List<Long> labelIds = new ArrayList<>(commentDetails.size());
        for (ProdCommentContentDetail commentDetail : commentDetails) {
            // 公共信息 标签 + label前缀
            this.commentCommonDeal(commentDetail, openStyle, typeNum);
            // 动态展示标签
            if (ProdCommentTypeEnum.LABEL.getVal().equals(commentDetail.getModuleType())) {
                labelIds.add(Long.valueOf(commentDetail.getValue()));
                continue;
            }
            // commentCommonDeal must run before this call, because the handlers advance the type
            // counter and the title must use the slot index from before the increment.
            this.commentDealFactory(commentDetail, openStyle, typeNum);
        }
        // 标签
        this.labelViewDeal(labelIds, openStyle);
        // 隐藏无数据项
        this.hideExtraControl(typeNum);
    }

    /**
     * @描述 初始化每类评论内容数量 类型/数量
     * @return
     */
    private Map<String, Integer> initCommentTypeNum() {
        // Only stars, score and text have numbered slots, each starting at 1. Level, label and
        // picture are absent from the map, so commentCommonDeal gives them an empty index suffix.
        Map<String, Integer> typeAndNumMap = new HashMap<>(8);
        typeAndNumMap.put(ProdCommentTypeEnum.STARS.getVal(), 1);
        typeAndNumMap.put(ProdCommentTypeEnum.SCORE.getVal(), 1);
        typeAndNumMap.put(ProdCommentTypeEnum.TEXT.getVal(), 1);
        return typeAndNumMap;
    }

    /**
     * @描述 组件公共处理：标题等
     * @param commentDetail 模板
     * @param openStyle
     * @param typeNum 每类控件数量
     */
    private void commentCommonDeal(ProdCommentContentDetail commentDetail, String openStyle,
        Map<String, Integer> typeNum) {
        String index = "";
        // For numbered types the current counter is the slot, e.g. the second text entry targets
        // "textlabel2" and "textmustinput2"; for other types the lookup is null and the index
        // stays "".
        Integer integer = typeNum.get(commentDetail.getModuleType());
        if (integer != null) {
            index = String.valueOf(integer);
        }
        // The lowercased enum key is the control prefix for this module, so enum keys must match
        // the control names laid out on the form.
        String moduleName = ProdCommentTypeEnum.getEnumKey(commentDetail.getModuleType()).toLowerCase();
        String commentTitle = commentDetail.getCommentTitle();
        // 每类评论内容对应的label前缀
        Label label = this.getControl(moduleName + LABEL + index);
        label.setText(commentTitle);
        // 隐藏必填*代表符
        if (OPENSTYLE_VIEW.equals(openStyle) || !commentDetail.getMustInput()) {
            // The required marker is always hidden in view mode; in new mode it is hidden only
            // when the entry is not mandatory.
            this.getView().setVisible(Boolean.FALSE, new String[] {moduleName + MUSTINPUT + index});
        }
    }

    /**
     * @描述 评价模板控件处理工厂
     * @param commentDetail 评论模板内容
     * @param openStyle 打开方式
     */
    private void commentDealFactory(ProdCommentContentDetail commentDetail, String openStyle,
        Map<String, Integer> typeNum) {
        String type = commentDetail.getModuleType();
        // LABEL entries never reach this switch, because commentInfoShow diverts them before
        // calling it.
        switch (ProdCommentTypeEnum.fromVal(type)) {
            case LEVEL:// 评价等级
                levelViewDeal(commentDetail, openStyle);
                break;
            case STARS:// 星级
                starsViewDeal(commentDetail, openStyle, typeNum);
                break;
            case SCORE:// 获取分数
                scoreViewDeal(commentDetail, openStyle, typeNum);
                break;
            case TEXT:// 输入文本
                textViewDeal(commentDetail, openStyle, typeNum);
                break;
            case PICTURE:// 图片
                pictureViewDeal(commentDetail, openStyle);
                break;
            default:
                break;
        }
    }

    /**
     * @描述 视图:评论等级好评/中评/差评'A','B','C'展示
     * @param commentDetail 评论模板内容
     * @param openStyle 打开方式
     */
    private void levelViewDeal(ProdCommentContentDetail commentDetail, String openStyle) {
        // In view mode the value is the single chosen grade; in new mode it is a comma-separated
        // list of the grades that may be offered.
        String value = commentDetail.getValue();
        if (OPENSTYLE_VIEW.equals(openStyle)) {
            // The radios are hidden, and the chosen grade is shown as localized text in the level
            // field; an unknown value leaves that text empty.
            this.getView().setVisible(Boolean.FALSE,
                new String[] {"positiveradio", "moderateradio", "negativeradio"});
            String msg = "";
            if ("A".equals(value)) {
                msg = ResManager.loadKDString("好评", "PbdProdCommentEdit_0", "scm-pbd-formplugin");
            } else if ("B".equals(value)) {
                msg = ResManager.loadKDString("中评", "PbdProdCommentEdit_1", "scm-pbd-formplugin");
            } else if ("C".equals(value)) {
                msg = ResManager.loadKDString("差评", "PbdProdCommentEdit_2", "scm-pbd-formplugin");
            }
            this.getModel().setValue(LEVEL, msg);
        } else if (OPENSTYLE_NEW.equals(openStyle)) {
            // Example: value "A,C" removes A and C from the set, leaving B, so only moderateradio
            // is hidden.
            String[] split = value.split(",");
            // 剩余需要展示的评价
            Set<String> levels = new HashSet<>(8);
            levels.add("A");
            levels.add("B");
            levels.add("C");
            for (String level : split) {
                levels.remove(level);
            }
            for (String level : levels) {
                if ("A".equals(level)) {
                    this.getView().setVisible(Boolean.FALSE, new String[] {"positiveradio"});
                } else if ("B".equals(level)) {
                    this.getView().setVisible(Boolean.FALSE, new String[] {"moderateradio"});
                } else if ("C".equals(level)) {
                    this.getView().setVisible(Boolean.FALSE, new String[] {"negativeradio"});
                }
            }
            // The level field is hidden in new mode; propertyChanged fills it from the radio group
            // instead.
            this.getView().setVisible(Boolean.FALSE, new String[] {LEVEL});
        }
    }

    /**
     * @描述 视图：星级1-5星展示
     * @param commentDetail 评论模板内容
     * @param openStyle 打开方式
     * @param typeNum 每类控件数量
     */
    private void starsViewDeal(ProdCommentContentDetail commentDetail, String openStyle,
        Map<String, Integer> typeNum) {
        // The current counter picks which of stars1..stars5 this entry occupies.
        Integer index = typeNum.get(ProdCommentTypeEnum.STARS.getVal());
        if (OPENSTYLE_VIEW.equals(openStyle)) {
            Rate stars = this.getControl(STARS + index);
            // The stored value is parsed as a decimal rating; a non-numeric value would throw
            // NumberFormatException.
            stars.setRateScore(new BigDecimal(commentDetail.getValue()));
            this.getView().setEnable(Boolean.FALSE, new String[] {STARS + index});
        }
        // The counter advances in both modes, so the next stars entry uses the next slot; in new
        // mode the rate stays editable and update copies the score into the model.
        typeNum.put(ProdCommentTypeEnum.STARS.getVal(), index + 1);
    }

    /**
     * @描述 视图：根据评价等级获取分值展示
     * @param commentDetail 评论模板内容
     * @param openStyle 打开方式
     * @param typeNum 每类控件数量
     */
    private void scoreViewDeal(ProdCommentContentDetail commentDetail, String openStyle, Map<String, Integer> typeNum) {
        Integer index = typeNum.get(ProdCommentTypeEnum.SCORE.getVal());
        String value = commentDetail.getValue();
        if (OPENSTYLE_VIEW.equals(openStyle)) {
            // View mode shows the value through the "{0}分" pattern, e.g. "80" becomes "80分", and
            // hides the editable score field.
            value = ResManager.loadKDString("{0}分", "PbdProdCommentEdit_6", "scm-pbd-formplugin", value);
            this.getModel().setValue(SCORE + index, value);
            this.getView().setVisible(Boolean.FALSE, new String[] {SCORE + ADD + index});
        } else if (OPENSTYLE_NEW.equals(openStyle)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {SCORE + index});
            // The maximum for the grade is cached under the field key "scoreadd<n>" so that
            // propertyChanged can bound later edits; the field is preset to that maximum. Example:
            // grade "B" caches "50" and sets 50.
            this.getPageCache().put(SCORE + ADD + index, getScore(value).toString());
            this.getModel().setValue(SCORE + ADD + index, getScore(value));
            Map<String, Object> map = new HashMap<>();
            map.put("id", SCORE + CONTAINER + index);
            // The container's custom style payload is an opaque encoded string applied as-is
            // through updateControlMetadata.
            map.put("cstyles",
                "eyJ0eXBlIjowLCJjb250ZW50IjoiwqAvKiogXG4qIOagt+S+i1xuKiDmlK/mjIHljp/nlJ9jc3PmoLflvI/lhpnms5Vcbiog5b2T5YmN5YWD57Sg55qEY2xhc3NOYW1l5L2/55SoIFwiJFwiIOS7o+abv++8jOS4jeaUr+aMgeiHquWumuS5ieWFg+e0oGNsYXNzTmFtZVxuKiDnm67liY3mj5DkvpvkuInkuKrmoLfmnb/vvIzmiZPlvIDms6jph4rljbPlj6/kvb/nlKhcbiog5rOo6YeK5YaF5a655Lya6KKr6L+H5ruk5LiN5bGV56S6XG4qIOWmgumcgOS9v+eUqOW5s+WPsOS4u+mimOiJsu+8jOWPr+S7peS9v+eUqCd0aGVtZUNvbG9yJ+adpeS7o+aMh1xuICovXG4vKipcbiog5b2T5YmN5YWD57Sg6IOM5pmv6aKc6Imy6Lef6ZqP5Li76aKY6ImyXG4qL1xuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOid0aGVtZUNvbG9yJztcbsKgfVxuKi9cbsKgLyoqXG4qIOS/ruaUueW9k+WJjeWFg+e0oOiDjOaZr+minOiJslxuKi9cbi8qKlxuJCB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG7CoC8qKlxuKiDkv67mlLnlvZPliY3lhYPntKBob3ZlcuaViOaenFxuwqAgKi9cbi8qKlxuJDpob3ZlciB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG4vKipcbiAqIOS/ruaUueW9k+WJjeWFg+e0oOS4umRpduagh+etvuWtkOWFg+e0oFxuKi9cbi8qKlxuJCA+IGRpdiB7XG7CoGJhY2tncm91bmQ6cmVkO1xuwqB9XG4gKi9cbiQge1xuwqDCoGhlaWdodDozNXB4O1xuwqB9In0=");
            this.getView().updateControlMetadata(SCORE + CONTAINER + index, map);
        }
        typeNum.put(ProdCommentTypeEnum.SCORE.getVal(), index + 1);
    }

    /**
     * Maps a grade letter to its maximum score: A gives 100, B 50, C 10, D 5, and any other letter
     * 0.
     */
    private BigDecimal getScore(String value) {
        BigDecimal bigDecimal = new BigDecimal(0);
        switch (value) {
            case "A":
                bigDecimal = new BigDecimal(100);
                break;
            case "B":
                bigDecimal = new BigDecimal(50);
                break;
            case "C":
                bigDecimal = new BigDecimal(10);
                break;
            case "D":
                bigDecimal = new BigDecimal(5);
                break;
            default:
                break;
        }
        return bigDecimal;
    }

    /**
     * @描述 视图：文本评价
     * @param contentDetail 评价模板内容
     * @param openStyle 打开方式
     * @param typeNum 每类控件数量
     */
    private void textViewDeal(ProdCommentContentDetail contentDetail, String openStyle, Map<String, Integer> typeNum) {
        // In view mode the value is the submitted text; in new mode the same value becomes the
        // input's placeholder.
        Integer index = typeNum.get(ProdCommentTypeEnum.TEXT.getVal());
        String value = contentDetail.getValue();
        if (OPENSTYLE_VIEW.equals(openStyle)) {
            this.getModel().setValue(TEXT + index, value);
            this.getView().setVisible(Boolean.FALSE, new String[] {TEXT + INPUT + index});
        } else if (OPENSTYLE_NEW.equals(openStyle)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {TEXT + index});
            setTextEmptyTip(TEXT + INPUT + index, value);
            Map<String, Object> map = new HashMap<>();
            map.put("id", TEXT + CONTAINER + index);
            map.put("cstyles",
                "eyJ0eXBlIjowLCJjb250ZW50IjoiwqAvKiogXG4qIOagt+S+i1xuKiDmlK/mjIHljp/nlJ9jc3PmoLflvI/lhpnms5Vcbiog5b2T5YmN5YWD57Sg55qEY2xhc3NOYW1l5L2/55SoIFwiJFwiIOS7o+abv++8jOS4jeaUr+aMgeiHquWumuS5ieWFg+e0oGNsYXNzTmFtZVxuKiDnm67liY3mj5DkvpvkuInkuKrmoLfmnb/vvIzmiZPlvIDms6jph4rljbPlj6/kvb/nlKhcbiog5rOo6YeK5YaF5a655Lya6KKr6L+H5ruk5LiN5bGV56S6XG4qIOWmgumcgOS9v+eUqOW5s+WPsOS4u+mimOiJsu+8jOWPr+S7peS9v+eUqCd0aGVtZUNvbG9yJ+adpeS7o+aMh1xuICovXG4vKipcbiog5b2T5YmN5YWD57Sg6IOM5pmv6aKc6Imy6Lef6ZqP5Li76aKY6ImyXG4qL1xuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOid0aGVtZUNvbG9yJztcbsKgfVxuKi9cbsKgLyoqXG4qIOS/ruaUueW9k+WJjeWFg+e0oOiDjOaZr+minOiJslxuKi9cbi8qKlxuJCB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG7CoC8qKlxuKiDkv67mlLnlvZPliY3lhYPntKBob3ZlcuaViOaenFxuwqAgKi9cbi8qKlxuJDpob3ZlciB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG4vKipcbiAqIOS/ruaUueW9k+WJjeWFg+e0oOS4umRpduagh+etvuWtkOWFg+e0oFxuKi9cbi8qKlxuJCA+IGRpdiB7XG7CoGJhY2tncm91bmQ6cmVkO1xuwqB9XG4gKi9cbiQge1xuwqDCoGhlaWdodDo0MHB4O1xuwqB9In0=");
            this.getView().updateControlMetadata(TEXT + CONTAINER + index, map);
        }
        typeNum.put(ProdCommentTypeEnum.TEXT.getVal(), index + 1);
    }

    /**
     * Builds metadata of the shape {id, item: {emptytip: {language: tip}}}, keyed by the current
     * request language, so the tip is set only for that language.
     */
    private void setTextEmptyTip(String fieldName, String tip) {
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> mapItem = new HashMap<>();
        Map<String, Object> mapTip = new HashMap<>();
        mapTip.put(RequestContext.get().getLang().name(), tip);
        mapItem.put("emptytip", mapTip);
        map.put("id", fieldName);
        map.put("item", mapItem);
        this.getView().updateControlMetadata(fieldName, map);
    }

    /**
     * @描述 视图：标签描述
     * @param labelIds 标签id
     * @param openStyle 打开方式
     */
    private void labelViewDeal(List<Long> labelIds, String openStyle) {
        // 无标签下不处理
        if (labelIds.isEmpty()) {
            // With no label entries, the label container stays hidden from commentInfoShow.
            return;
        }
        // 展示标签容器
        this.getView().setVisible(Boolean.TRUE, new String[] {LABEL + CONTAINER});
        if (OPENSTYLE_NEW.equals(openStyle)) {
            // In new mode the read-only label display is hidden, and the user picks labels through
            // the labelbasedata F7 field instead.
            this.getView().setVisible(Boolean.FALSE,
                new String[] {LABEL + SHOW + CONTAINER});
        } else {
            // 后端处理标签 不需要前端处理
            this.getView().setVisible(Boolean.FALSE,
                new String[] {"labelbasedata"});
            // 获取标签数据
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // Without label definitions there is nothing to render, so the container shown above
            // is hidden again.
            if (StringUtils.isBlank(customParams.get("prodCommentLabels"))) {
                this.getView().setVisible(Boolean.FALSE, new String[] {LABEL + CONTAINER});
                return;
            }
            Container labelShowContainer = this.getControl(LABEL + SHOW + CONTAINER);
            List<Map<String, Object>> labelControl = new ArrayList<>();
            // 标签数据集合
            List<ProdCommentLabel> prodCommentLabels =
                SerializationUtils.fromJsonStringToList((String) customParams.get("prodCommentLabels"),
                    ProdCommentLabel.class);
            // key为标签id value为标签对象
            Map<Long, ProdCommentLabel> idAndLabels =
                prodCommentLabels.stream().collect(Collectors.toMap(ProdCommentLabel::getId, k -> k));
            // Each template id is looked up among the definitions, and ids with no definition are
            // skipped. The loop position goes into the control ids, e.g. the third label gets
            // "2_text_container" and "labelshow2". Collectors.toMap above throws
            // IllegalStateException if two definitions share an id.
            for (int index = 0; index < labelIds.size(); index++) {
                Long labelId = labelIds.get(index);
                ProdCommentLabel prodCommentLabel = idAndLabels.get(labelId);
                if (prodCommentLabel != null) {
                    // 文本容器
                    FlexPanelAp flexPanelAp = createFlexPanelAp(index, prodCommentLabel);
                    labelControl.add(flexPanelAp.createControl());
                }
            }
            // All built panels are added to the display container in a single call.
            labelShowContainer.addControls(labelControl);
        }
    }

    /**
     * The label key "labelshow" + num must stay unique within the form; the text colour follows
     * the label type.
     */
    private LabelAp createLabelText(int num, ProdCommentLabel prodCommentLabel) {
        String color = getColor(prodCommentLabel);
        LabelAp labelAp = new LabelAp();
        labelAp.setId(LABEL + SHOW + num);
        labelAp.setKey(LABEL + SHOW + num);
        labelAp.setLabelStyle("1");
        labelAp.setShrink(0);
        labelAp.setForeColor(color);
        labelAp.setFontSize(14);
        labelAp.setName(new LocaleString(prodCommentLabel.getName()));
        return labelAp;
    }

    /**
     * @desc 构造FlexPanelAp容器
     * @return 普通编辑框容器
     */
    private FlexPanelAp createFlexPanelAp(int num, ProdCommentLabel prodCommentLabel) {
        // Example: num 0 gives id, key and name "0_text_container".
        String id = num + SPLIT + TEXT + SPLIT + CONTAINER;
        String color = getColor(prodCommentLabel);
        FlexPanelAp res = new FlexPanelAp();
        res.setId(id);
        res.setKey(id);
        // Fixed 95px by 25px rounded box that keeps its content centred and neither grows, shrinks
        // nor wraps.
        res.setRadius("5px");
        res.setHeight(new LocaleString("25px"));
        res.setGrow(0);
        res.setAlignItems("center");
        res.setShrink(0);
        res.setIndex(1);
        res.setJustifyContent("center");
        res.setWrap(false);
        res.setWidth(new LocaleString("95px"));
        res.setName(new LocaleString(num + SPLIT + TEXT + SPLIT + CONTAINER));
        // 边框样式
        Border border = new Border();
        // Border strings take the form "1px_solid_#666666", using the colour from the label type.
        border.setTop("1px_solid_" + color);
        border.setLeft("1px_solid_" + color);
        border.setBottom("1px_solid_" + color);
        border.setRight("1px_solid_" + color);
        Margin margin = new Margin();
        margin.setRight("10px");
        margin.setBottom("10px");
        Style style = new Style();
        style.setBorder(border);
        style.setMargin(margin);
        res.setStyle(style);
        // The label text is the panel's only child.
        LabelAp labelAp = createLabelText(num, prodCommentLabel);
        res.getItems().add(labelAp);
        return res;
    }

    /**
     * Label type "1" gets the darker #666666; any other type, including null, gets #999999.
     */
    private String getColor(ProdCommentLabel prodCommentLabel) {
        String labelType = prodCommentLabel.getLabelType();
        String color = "";
        if ("1".equals(labelType)) {
            color = "#666666";
        } else {
            color = "#999999";
        }
        return color;
    }

    /**
     * @描述 视图：图片（查看时展示图片地址，新增时设置上传图片最大张数）
     * @param contentDetail 评价模板内容
     * @param openStyle 打开方式
     */
    private void pictureViewDeal(ProdCommentContentDetail contentDetail, String openStyle) {
        // 展示图片容器
        this.getView().setVisible(Boolean.TRUE, new String[] {PICTURE + CONTAINER});
        if (OPENSTYLE_VIEW.equals(openStyle)) {
            // In view mode the image list is disabled, and its URLs come from the space-separated
            // value, e.g. "u1 u2" yields two images.
            this.getView().setEnable(Boolean.FALSE, new String[] {PICTURE});
            // 图片url 以空格分割
            String urls = contentDetail.getValue();
            ImageList imageList = this.getView().getControl(PICTURE);
            if (StringUtils.isNotBlank(urls)) {
                // 以空格分割url
                String[] imageUrls = urls.split(PICTURE_URL_SPLIT);
                imageList.setImageUrls(imageUrls);
            } else {
                // With no URLs, the picture container shown above is hidden again.
                this.getView().setVisible(Boolean.FALSE, new String[] {PICTURE + CONTAINER});
            }
            // 隐藏标题
            this.getView().setVisible(Boolean.FALSE,
                new String[] {PICTURE + "title" + CONTAINER});
        } else if (OPENSTYLE_NEW.equals(openStyle)) {
            // In new mode the value is the maximum number of uploadable images, passed on
            // unchanged as maximgsize.
            String num = contentDetail.getValue();
            Map<String, Object> map = new HashMap<>();
            map.put("id", PICTURE);
            // 上传图片最大张数
            map.put("maximgsize", num);
            this.getView().updateControlMetadata(PICTURE, map);
        }
    }

    /**
     * @desc 隐藏临时展示的后几个控件容器
     * @param typeNum
     */
    private void hideExtraControl(Map<String, Integer> typeNum) {
        // Each counter holds the next unused slot, so slots from there up to 5 are hidden.
        // Example: two text entries leave text at 3, hiding textcontainer3 to textcontainer5; with
        // no text entries, 1 to 5 are hidden. This must run after every handler so that the
        // counters are final.
        for (Map.Entry<String, Integer> entry : typeNum.entrySet()) {
            String moduleType = entry.getKey();
            Integer index = entry.getValue();
            // 最多展示5个项，隐藏多余项
            for (int i = index; i < 6; i++) {
                this.getView().setVisible(Boolean.FALSE, new String[] {
                    ProdCommentTypeEnum.getEnumKey(moduleType).toLowerCase() + CONTAINER + i});
            }
        }
    }

    /**
     * @描述 星级更新
     * @param rateEvent
     */
    @Override
    public void update(RateEvent rateEvent) {
        // The score is written to a model field named after the rate control's key plus "value",
        // e.g. stars2 writes "stars2value".
        Number rateScore = rateEvent.getRateScore();
        Rate source = (Rate) rateEvent.getSource();
        String key = source.getKey();
        this.getModel().setValue(key + "value", rateScore);
    }

    /**
     * @desc 注册页面事件
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 文件列表监听器
        ImageList imageList = this.getControl(PICTURE);
        imageList.addUploadListener(this);
        // 标签选择器监听
        MulBasedataEdit label = this.getControl("labelbasedata");
        label.addBeforeF7SelectListener(this);
        // 星级监听
        for (int index = 1; index < 6; index++) {
            Rate stars = this.getControl(STARS + index);
            stars.addRateListener(this);
        }
    }

    /**
     * Appends newly uploaded picture URLs to the "pictureurl" field; uploads from other controls
     * are ignored.
     */
    @Override
    public void upload(UploadEvent evt) {
        // 获取文件url
        String fileUrls = parseFileUrls(evt);
        // 判断事件来源控件
        Control source = (Control)evt.getSource();
        if (StringUtils.equals(source.getKey(), PICTURE)) {
            String reurl = (String) this.getModel().getValue("pictureurl");
            log.info("上传图片url：" + fileUrls);
            if (StringUtils.isNotBlank(fileUrls)) {
                // Earlier uploads leave the text ending in a space, so plain concatenation keeps
                // the URLs separated.
                reurl = reurl + fileUrls;
            }
            this.getModel().setValue("pictureurl", reurl);
            log.info("上传后图片大文本：" + reurl);
        }
    }

    /**
     * Each URL is followed by a space, e.g. "a" and "b" give "a b ". It returns null when the
     * event has no URLs, and upload then leaves the field unchanged.
     */
    private String parseFileUrls(UploadEvent evt) {
        // 获取文件url
        Object[] urls = evt.getUrls();
        if (urls == null) {
            return null;
        }
        StringBuilder urlsbuf = new StringBuilder();
        for (Object url : urls) {
            urlsbuf.append(url);
            urlsbuf.append(PICTURE_URL_SPLIT);
        }
        return urlsbuf.toString();
    }

    /**
     * Removes the URL at the first reported index from the space-separated list by shifting later
     * entries left and rebuilding the text.
     */
    @Override
    public void remove(UploadEvent evt) {
        UploadListener.super.remove(evt);

        Control source = (Control)evt.getSource();
        if (StringUtils.equals(source.getKey(), PICTURE)) {
            Object[] dele = evt.getIndexes();
            // Only the first index is used, so each event is handled as a single removal.
            Integer deleteIndex = (Integer) dele[0];
            // 获取页面数据 大文本字段存储url
            String fileUrls = (String) this.getModel().getValue("pictureurl");
            // 以空格分割url
            String[] reUrlList = fileUrls.split(PICTURE_URL_SPLIT);
            // 被删除项之后的url依次前移
            for (int i = deleteIndex; i < reUrlList.length - 1; i++) {
                // Example: "a b c " splits to [a, b, c]; deleting index 1 gives [a, c, ""], and
                // only the first two entries are rebuilt, giving "a c ".
                reUrlList[i] = reUrlList[i + 1];
            }
            reUrlList[reUrlList.length - 1] = "";
            StringBuffer reurl = new StringBuffer();
            for (int i = 0; i < reUrlList.length - 1; i++) {
                reurl.append(reUrlList[i]);
                reurl.append(PICTURE_URL_SPLIT);
            }
            log.info("删除图片后图片大文本：" + fileUrls);
            this.getModel().setValue("pictureurl", reurl);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        // 分数控件改变 动态获取数值
        if (name.startsWith(SCORE + ADD)) {
            String max = this.getPageCache().get(name);
            // 新值
            ChangeData changeData = e.getChangeSet()[0];
            BigDecimal newValue = (BigDecimal)changeData.getNewValue();
            // A value above the cached maximum, or below zero, is reverted to the old value with a
            // tip. Example: with max "50", entering 60 shows "分值不能大于50。" and restores the previous
            // value.
            if (newValue.compareTo(new BigDecimal(max)) > 0) {
                this.getView().showTipNotification(ResManager
                    .loadKDString("分值不能大于{0}。", "PbdProdCommentEdit_4", "scm-pbd-formplugin", max));
                this.getModel().setValue(name, changeData.getOldValue());
            }
            if (newValue.compareTo(BigDecimal.ZERO) < 0) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("分值不能小于0。", "PbdProdCommentEdit_5", "scm-pbd-formplugin", max));
                this.getModel().setValue(name, changeData.getOldValue());
            }
        } else if ("radiogroup".equals(name)) {
            // 评价等级改变
            ChangeData changeData = e.getChangeSet()[0];
            // The selected radio value is copied into the level field, which is hidden in new
            // mode.
            String newValue = (String)changeData.getNewValue();
            this.getModel().setValue(LEVEL, newValue);
        } else if ("labelbasedata".equals(name)) {
            StringBuilder labelIds = new StringBuilder();
            ChangeData changeData = e.getChangeSet()[0];
            MulBasedataDynamicObjectCollection newValue =
                (MulBasedataDynamicObjectCollection)changeData.getNewValue();
            MulBasedataDynamicObjectCollection oldValue =
                (MulBasedataDynamicObjectCollection)changeData.getOldValue();
            // More than 10 labels are rejected and the old selection is restored; the return skips
            // the label id update.
            if (newValue.size() > 10) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("标签不能多于10个。", "PbdProdCommentEdit_7", "scm-pbd-formplugin"));
                this.getModel().setValue("labelbasedata", oldValue);
                return;
            }
            for (DynamicObject dynamicObject : newValue) {
                // Ids are joined with a trailing comma, e.g. ids 7 and 9 give "7,9,".
                labelIds.append(dynamicObject.getLong("fbasedataid_id")).append(',');
            }
            this.getModel().setValue("labelid", labelIds.toString());
        }
    }

    /**
     * @描述 商品标签字段选择字段
     * @param evt
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only labelbasedata is handled; its F7 list is limited to ids from the
        // "prodCommentLabels" parameter.
        String key = evt.getProperty().getName();
        switch (key) {
            case "labelbasedata":
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                List<ProdCommentLabel> prodCommentLabels = new ArrayList<>();
                if (StringUtils.isNotBlank(customParams.get("prodCommentLabels"))) {
                    prodCommentLabels =
                        SerializationUtils.fromJsonStringToList(
                            (String) customParams.get("prodCommentLabels"),
                            ProdCommentLabel.class);
                }
                // When that parameter is blank, the id list is empty and the filter is built on an
                // empty list.
                List<Long> ids = new ArrayList<>(prodCommentLabels.size());
                for (ProdCommentLabel prodCommentLabel : prodCommentLabels) {
                    ids.add(prodCommentLabel.getId());
                }
                QFilter qFilter = new QFilter("id", "in", ids);
                ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
                listShowParameter.getListFilterParameter().setFilter(qFilter);
                break;
            default:
                break;
        }
    }
}
