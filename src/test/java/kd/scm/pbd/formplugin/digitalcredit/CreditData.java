/*
 * Builds one linked set of credit test records when constructed: an org tree, a platform API, a
 * running connection, a scene, and a standard API whose input and output rows map to that API's
 * fields. Field initializers run in declaration order before the constructor body, so link can
 * read api, and the constructor can read all of them. programme then reads link, scene and
 * standardApi, so it is only usable on a fully constructed instance. A test class that holds it as
 * a field gets a new set for each test under JUnit's default per-method lifecycle.
 */
package kd.scm.pbd.formplugin.digitalcredit;

import static kd.scm.pbd.formplugin.apiconfig.ApiData.record;
import static kd.scm.pbd.formplugin.apiconfig.ApiData.row;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pbd.formplugin.apiconfig.ApiData;

/**
 * The orgs (group > east > shanghai, group > west), a running connection of east with its subordinates and west
 * alone, a standard API mapped to the connection's platform API, and programmes on them, as the credit tests make
 * them.
 */
final class CreditData {
	final DynamicObject group = record("bos_org", "name", "集团");
	final DynamicObject east = record("bos_org", "name", "华东", "parent", group.getPkValue());
	final DynamicObject shanghai = record("bos_org", "name", "上海", "parent", east.getPkValue());
	final DynamicObject west = record("bos_org", "name", "华西", "parent", group.getPkValue());
	final DynamicObject api = ApiData.creditApi("天眼查", "keyword");
	/**
	 * The org pairs are (east, include subordinates) and (west, alone), and the connection is not
	 * group-wide. It must be declared after api because link reads api's group.
	 */
	final DynamicObject link = link(false, east, true, west, false);
	final DynamicObject scene = record("pbd_service_scene", "name", "供应商准入");
	final DynamicObject standardApi;

	CreditData() {
		ApiData.entityObject("pbd_business_info", "企业信息");
		// The struct's source is the business-info entity registered just above, and the standard
		// API takes its fields from that struct.
		DynamicObject struct = record("pbd_struct", "type", "1", "source", "pbd_business_info");
		DynamicObject std = BusinessDataServiceHelper.newDynamicObject("pbd_standard_api");
		std.set("name", "企业查询");
		std.set("source", struct);
		// row returns the row it adds, and its pk becomes apiRow. Every input and output row below
		// points back to this platform-API row through its entryentityid field.
		Object apiRow = row(std.getDynamicObjectCollection("entryentity"), null, "platformapi", api).getPkValue();
		DynamicObjectCollection inputs = std.getDynamicObjectCollection("inputsentity");
		row(inputs, null, "inputsfieldid", "suppliername", "inputsfieldname", "供应商名称", "inputsthirdfieldname",
				"keyword", "inputsentryentityid", apiRow);
		// The second argument of row is a parent row's pk, and null gives a top-level row. Here
		// holder nests under shareholder, which nests under company, so the rule tests see the
		// paths company, company.shareholder and company.shareholder.holder.
		Object company = row(inputs, null, "inputsfieldid", "company", "inputsentryentityid", apiRow).getPkValue();
		Object holders = row(inputs, company, "inputsfieldid", "shareholder", "inputsentryentityid", apiRow).getPkValue();
		row(inputs, holders, "inputsfieldid", "holder", "inputsfieldname", "股东", "inputsthirdfieldname", "holdername",
				"inputsentryentityid", apiRow);
		row(std.getDynamicObjectCollection("outputsentity"), null, "outputsfieldid", "regcapital", "outputsfieldname",
				"注册资本", "outputsthirdfieldname", "capital", "outputsentryentityid", apiRow);
		// The record is saved before it is assigned, so standardApi always holds a stored record
		// with a pk.
		SaveServiceHelper.save(new DynamicObject[] {std});
		standardApi = std;
	}

	/** A running connection of the API's platform with the given org, include-subordinates pairs. */
	DynamicObject link(boolean wholegroup, Object... orgs) {
		DynamicObject link = BusinessDataServiceHelper.newDynamicObject("pbd_credit_link");
		// The platform is taken from the API's group, so the connection's platform is the same one
		// the standard API's mapped API belongs to.
		link.set("platform", api.getDynamicObject("group"));
		// "2" is the running status: the list tests reach it after a successful open, and enable
		// requires it.
		link.set("openstatus", "2");
		link.set("wholegroup", wholegroup);
		// orgs is read in pairs, org then include-subordinates flag. For example, (east, true,
		// west, false) gives two rows.
		for (int i = 0; i < orgs.length; i += 2) {
			row(link.getDynamicObjectCollection("orgentity"), null, "companyorg", orgs[i], "includesuborg", orgs[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] {link});
		return link;
	}

	/** A stored programme on the connection for east with its subordinates, one API row per purpose given. */
	DynamicObject programme(boolean preset, String... purposes) {
		DynamicObject programme = BusinessDataServiceHelper.newDynamicObject("pbd_service_programme");
		programme.set("name", "准入校验");
		programme.set("group", scene);
		programme.set("link", link);
		programme.set("billentity", "pbd_business_info");
		programme.set("operator", "audit");
		programme.set("operatorname", "audit");
		programme.set("ispreinsdata", preset);
		// Each programme covers only east with its subordinates, which lies inside the
		// connection's orgs. The enable test widens it to group to step outside them.
		row(programme.getDynamicObjectCollection("orgentity"), null, "companyorg", east, "includesuborg", true);
		// One API row is added per purpose, in the order given. For example, programme(false, "B",
		// "A") gives row 0 with purpose B and row 1 with purpose A, and the rule tests address
		// these rows by index.
		for (String purpose : purposes) {
			row(programme.getDynamicObjectCollection("apiassosettingentity"), null, "standardapi", standardApi,
					"platformapi", api, "apipurpose", purpose);
		}
		SaveServiceHelper.save(new DynamicObject[] {programme});
		return programme;
	}
}
