/*
 * Builds the mall type combo items from the emaltype combo field of the mall address entity,
 * keeping each item's name and value in metadata order.
 */
package kd.scm.pbd.formplugin.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.field.ComboItem;

/**
 * 商城工具类
 */
public class PbdMalUtil {
	/** 商城地址 */
	private static final String MAL_ADDRESS = "pbd_emaladdress";

	/**
	 * 商城类型下拉项：商城地址上的商城类型
	 */
	public static List<ComboItem> getComboItemList() {
		// The cast requires emaltype to be a combo property, otherwise it throws
		// ClassCastException.
		ComboProp emalType = (ComboProp) EntityMetadataCache.getDataEntityType(MAL_ADDRESS).getProperty("emaltype");
		List<ComboItem> items = new ArrayList<>(emalType.getComboItems().size());
		for (ValueMapItem item : emalType.getComboItems()) {
			items.add(new ComboItem(item.getName(), item.getValue()));
		}
		return items;
	}
}
