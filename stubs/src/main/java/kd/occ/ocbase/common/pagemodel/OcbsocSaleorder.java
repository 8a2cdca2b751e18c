/*
 * Replacement of the base library's OcbsocSaleorder, written from its callers.
 */
package kd.occ.ocbase.common.pagemodel;

/**
 * Property paths of the sale order ({@code ocbsoc_saleorder}) for queries and filters.
 */
public class OcbsocSaleorder {

	/** The id of an item entry row. */
	public static final String E_itementry_id = "itementry.id";

	/** The id of a detail row ({@code subentryentity}) under an item entry row. */
	public static final String EF_subentryentity_id = "itementry.subentryentity.id";
}
