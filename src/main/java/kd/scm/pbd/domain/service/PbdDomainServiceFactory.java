package kd.scm.pbd.domain.service;

import kd.scm.pbd.domain.service.impl.EsConfigServiceImpl;
import kd.scm.pbd.domain.service.impl.EsSearchServiceImpl;

/**
 * Hands back the implementation of a domain service for a region; every region is served by the same ones.
 */
public class PbdDomainServiceFactory {
	/**
	 * The region only appears in the error message. A new instance is made on each call; any other
	 * type throws.
	 */
	public static <T> T serviceOf(Class<T> serviceType, String region) {
		if (serviceType == EsConfigService.class) {
			return serviceType.cast(new EsConfigServiceImpl());
		}
		if (serviceType == EsSearchService.class) {
			return serviceType.cast(new EsSearchServiceImpl());
		}
		throw new IllegalArgumentException("no " + serviceType.getName() + " for region " + region);
	}
}
