// Stand-in for the supply-chain library's check write data: quantities by order entry and source entry.
package kd.scm.common.util.check;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CheckWriteDataEntity {
    private final Map<String, Map<String, BigDecimal>> writeDataMap = new LinkedHashMap<>();
    private final Map<String, String> entryIdBillIdMap = new HashMap<>();
    private String srcEntityKey;
    private String tarEntityKey;

    /** Order entry id -> (source entry id -> quantity). */
    public Map<String, Map<String, BigDecimal>> getWriteDataMap() {
        return writeDataMap;
    }

    /** Source entry id -> quantity of one order entry; null when it has none. */
    public Map<String, BigDecimal> getWriteDataMap(String poEntryId) {
        return writeDataMap.get(poEntryId);
    }

    public void setWriteData(String poEntryId, String entryId, BigDecimal qty) {
        writeDataMap.computeIfAbsent(poEntryId, k -> new LinkedHashMap<>()).put(entryId, qty);
    }

    public String getBillId(String entryId) {
        return entryIdBillIdMap.get(entryId);
    }

    public void setEntryIdBillIdMap(String entryId, String billId) {
        entryIdBillIdMap.put(entryId, billId);
    }

    public String getSrcEntityKey() {
        return srcEntityKey;
    }

    public void setSrcEntityKey(String srcEntityKey) {
        this.srcEntityKey = srcEntityKey;
    }

    public String getTarEntityKey() {
        return tarEntityKey;
    }

    public void setTarEntityKey(String tarEntityKey) {
        this.tarEntityKey = tarEntityKey;
    }
}
