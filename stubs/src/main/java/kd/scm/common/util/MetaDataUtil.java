// Stand-in for the supply-chain library's metadata helper: the operations of an entity, read from its design.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.field.ComboItem;

public class MetaDataUtil {
    /** One item an operation of the entity, its key as value and caption. */
    public static List<ComboItem> getOpreateComboItemList(String entityNumber) {
        List<ComboItem> items = new ArrayList<>();
        JSONObject operations = EntityMetadataCache.getDesign(entityNumber).getJSONObject("operations");
        if (operations != null) {
            for (String key : operations.keySet()) {
                items.add(new ComboItem(new LocaleString(key), key));
            }
        }
        return items;
    }
}
