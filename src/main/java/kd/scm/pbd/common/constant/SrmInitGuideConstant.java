package kd.scm.pbd.common.constant;

/**
 * Ids of the supply modules' init-guide data for the three systems (XH constellation, EAS kdeascloud, XK
 * kdcloudxk): each system's initial scheme (imic_initialscheme) and its steps (the scheme's itemgroup rows) for
 * SRM, SRC, SOU, SCC, MAL, PUR, MCM and JD.
 */
public final class SrmInitGuideConstant {
	/**
	 * Each id is 19000000000000 followed by a system digit (1 XH, 2 EAS, 3 XK), a 0, and a step
	 * number 01–08 in the order SRM, SRC, SOU, SCC, MAL, PUR, MCM, JD. For example, the EAS MAL
	 * step is 190000000000000205.
	 */
	public static final Long XH_STEP_SRM_ID = 190000000000000101L;
	public static final Long XH_STEP_SRC_ID = 190000000000000102L;
	public static final Long XH_STEP_SOU_ID = 190000000000000103L;
	public static final Long XH_STEP_SCC_ID = 190000000000000104L;
	public static final Long XH_STEP_MAL_ID = 190000000000000105L;
	public static final Long XH_STEP_PUR_ID = 190000000000000106L;
	public static final Long XH_STEP_MCM_ID = 190000000000000107L;
	public static final Long XH_STEP_JD_ID = 190000000000000108L;

	/**
	 * The EAS steps follow the same pattern with system digit 2.
	 */
	public static final Long EAS_STEP_SRM_ID = 190000000000000201L;
	public static final Long EAS_STEP_SRC_ID = 190000000000000202L;
	public static final Long EAS_STEP_SOU_ID = 190000000000000203L;
	public static final Long EAS_STEP_SCC_ID = 190000000000000204L;
	public static final Long EAS_STEP_MAL_ID = 190000000000000205L;
	public static final Long EAS_STEP_PUR_ID = 190000000000000206L;
	public static final Long EAS_STEP_MCM_ID = 190000000000000207L;
	public static final Long EAS_STEP_JD_ID = 190000000000000208L;

	/**
	 * The XK steps follow the same pattern with system digit 3.
	 */
	public static final Long XK_STEP_SRM_ID = 190000000000000301L;
	public static final Long XK_STEP_SRC_ID = 190000000000000302L;
	public static final Long XK_STEP_SOU_ID = 190000000000000303L;
	public static final Long XK_STEP_SCC_ID = 190000000000000304L;
	public static final Long XK_STEP_MAL_ID = 190000000000000305L;
	public static final Long XK_STEP_PUR_ID = 190000000000000306L;
	public static final Long XK_STEP_MCM_ID = 190000000000000307L;
	public static final Long XK_STEP_JD_ID = 190000000000000308L;

	/**
	 * A scheme's id is its steps' prefix followed by 00. These ids point at stored records, so
	 * changing one points at a different record.
	 */
	public static final Long XH_INITIALSCHEME_ID = 190000000000000100L;
	public static final Long EAS_INITIALSCHEME_ID = 190000000000000200L;
	public static final Long XK_INITIALSCHEME_ID = 190000000000000300L;

	private SrmInitGuideConstant() {
	}
}
