// Stand-in for the supply-chain library's search request: the filters and the page (from 0) asked for.
package kd.scm.common.es.storage;

import java.util.ArrayList;
import java.util.List;

public class EsSearchParam {
    private List<EsFilterField> esFilterFields = new ArrayList<>();
    private Integer pageNum;
    private Integer pageSize;

    public List<EsFilterField> getEsFilterFields() {
        return esFilterFields;
    }

    public void setEsFilterFields(List<EsFilterField> esFilterFields) {
        this.esFilterFields = esFilterFields;
    }

    public Integer getPageNum() {
        return pageNum;
    }

    public void setPageNum(Integer pageNum) {
        this.pageNum = pageNum;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }
}
