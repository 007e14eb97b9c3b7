package kd.scm.pbd.service.address;

import java.util.Arrays;
import java.util.List;

/**
 * 地址匹配
 */
public abstract class AbstractAddressMatcher {
	/** 直辖市（北京、天津、上海、重庆）的地址编码 */
	public static final List<String> DIRECT_PROVINCE_NUM_LIST = Arrays.asList("110000", "120000", "310000", "500000");
}
