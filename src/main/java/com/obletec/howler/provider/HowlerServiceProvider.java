/*
 * Builds a HowlerService from the injected SystemServiceProvider and a product flavor chosen from
 * the build's flavor name.
 */
package com.obletec.howler.provider;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.obletec.howler.BuildConfig;
import com.obletec.howler.HowlerService;
import com.obletec.howler.service.SystemServiceProvider;

public class HowlerServiceProvider implements Provider<HowlerService> {
    @Inject
    SystemServiceProvider provider;

    @Override
    public HowlerService get() {
        // Setup production flavors
        HowlerService.ProductFlavors productFlavors;
        String productNameFlavor = BuildConfig.FLAVOR;

        // Only the exact name production selects PRODUCTION; any other flavor falls back to ALPHA,
        // and calling equals on the literal also covers a null name.
        if("production".equals(productNameFlavor)) {
            productFlavors = HowlerService.ProductFlavors.PRODUCTION;

        } else {
            productFlavors = HowlerService.ProductFlavors.ALPHA;
        }

        return new HowlerService(provider, productFlavors);
    }
}
