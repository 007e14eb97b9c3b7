// Stand-in for the supply-chain library's search result: the page of documents, the paging, and the target object.
package kd.scm.common.es.storage;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class EsResultVo {
    private long total;
    private int pageNum;
    private int pageSize;
    private List<Map<String, Object>> dataList;
    private DynamicObject targetDyn;

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public List<Map<String, Object>> getDataList() {
        return dataList;
    }

    public void setDataList(List<Map<String, Object>> dataList) {
        this.dataList = dataList;
    }

    public DynamicObject getTargetDyn() {
        return targetDyn;
    }

    public void setTargetDyn(DynamicObject targetDyn) {
        this.targetDyn = targetDyn;
    }
}
