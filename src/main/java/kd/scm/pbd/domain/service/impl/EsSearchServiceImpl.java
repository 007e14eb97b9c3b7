/*
 * Turns an EsSearchParam into a request for EsEngine, and the engine's answer into an EsResultVo.
 * toQuery turns each filter field into one query, all of the queries go into the filter list, and
 * paging becomes from and size. The hits become the data list. fill copies the first hit onto a
 * new object of the index entity, recursing into lists as entry rows.
 */
package kd.scm.pbd.domain.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.es.EsEngine;
import kd.scm.common.es.storage.EsFilterField;
import kd.scm.common.es.storage.EsResultVo;
import kd.scm.common.es.storage.EsSearchParam;
import kd.scm.pbd.domain.model.esconfig.EsConfig;
import kd.scm.pbd.domain.service.EsSearchService;

/**
 * Searches the index that a search configuration names: every filter must hold, one page (from 0) comes back, and
 * the first document found is also given as an object of the index entity.
 */
public class EsSearchServiceImpl implements EsSearchService {
	private static final int DEFAULT_PAGE_SIZE = 10;

	/** The operators of a filter and the query of the search engine each becomes; a range bound for the others. */
	private static final Map<String, String> QUERIES = new HashMap<>();
	/**
	 * An operator found here produces a range query with that bound; an operator found in neither
	 * map is rejected by toQuery.
	 */
	private static final Map<String, String> RANGES = new HashMap<>();

	static {
		QUERIES.put("match", "match");
		QUERIES.put("=", "term");
		RANGES.put(">", "gt");
		RANGES.put(">=", "gte");
		RANGES.put("<", "lt");
		RANGES.put("<=", "lte");
	}

	@SuppressWarnings("unchecked")
	@Override
	public EsResultVo search(EsSearchParam esSearchParam, EsConfig esConfig) {
		// A missing page number defaults to 0 and a missing size to 10; the offset is pageNum
		// times pageSize, so page 2 with size 10 starts at 20.
		int pageNum = esSearchParam.getPageNum() == null ? 0 : esSearchParam.getPageNum();
		int pageSize = esSearchParam.getPageSize() == null ? DEFAULT_PAGE_SIZE : esSearchParam.getPageSize();
		List<Map<String, Object>> filter = new ArrayList<>();
		for (EsFilterField field : esSearchParam.getEsFilterFields()) {
			filter.add(toQuery(field));
		}
		Map<String, Object> request = new HashMap<>();
		request.put("filter", filter);
		request.put("from", pageNum * pageSize);
		request.put("size", pageSize);
		Map<String, Object> answer = EsEngine.search(esConfig.getIndexEntityNumber(), request);

		List<Map<String, Object>> hits = (List<Map<String, Object>>) answer.get("hits");
		EsResultVo result = new EsResultVo();
		// The answer must hold a numeric total and a hits list; when hits is empty, the target is
		// still a new, empty object of the index entity.
		result.setTotal(((Number) answer.get("total")).longValue());
		result.setPageNum(pageNum);
		result.setPageSize(pageSize);
		result.setDataList(hits);
		DynamicObject target = BusinessDataServiceHelper.newDynamicObject(esConfig.getIndexEntityNumber());
		result.setTargetDyn(hits.isEmpty() ? target : fill(target, hits.get(0)));
		return result;
	}

	private static Map<String, Object> toQuery(EsFilterField field) {
		String range = RANGES.get(field.getQcp());
		// Range operators are checked first. Example: field price with >= and value 5 gives
		// {range: {price: {gte: 5}}}, while = gives {term: {price: 5}}.
		String query = range != null ? "range" : QUERIES.get(field.getQcp());
		if (query == null) {
			throw new KDBizException(ResManager.loadKDString("不支持的比较符：{0}", "EsSearchServiceImpl_0",
					"scm-pbd-formplugin", field.getQcp()));
		}
		// Only the first value is used; an empty values array throws.
		Object value = field.getValues()[0];
		return Collections.<String, Object>singletonMap(query, Collections.singletonMap(field.getField(),
				range != null ? Collections.singletonMap(range, value) : value));
	}

	/** Sets the document's values on the object; a list of objects becomes the rows of an entry. */
	@SuppressWarnings("unchecked")
	private static DynamicObject fill(DynamicObject obj, Map<String, Object> document) {
		for (Map.Entry<String, Object> e : document.entrySet()) {
			if (e.getValue() instanceof List) {
				// An existing entry collection is reused and the new rows are appended to it;
				// otherwise a new collection is made.
				Object entry = obj.get(e.getKey());
				DynamicObjectCollection rows = entry instanceof DynamicObjectCollection ? (DynamicObjectCollection) entry
						: new DynamicObjectCollection();
				for (Object row : (List<Object>) e.getValue()) {
					// Each list item must be a map; it fills a new row the same way, so nested
					// entries work at any depth.
					fill(rows.addNew(), (Map<String, Object>) row);
				}
				obj.set(e.getKey(), rows);
			} else {
				obj.set(e.getKey(), e.getValue());
			}
		}
		return obj;
	}
}
