/*
 * Supplies the ReportManager by delegating each get() to the injected HowlerService rather than
 * creating a new manager.
 */
package com.obletec.howler.provider;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.obletec.howler.HowlerService;
import com.obletec.howler.ReportManager;

public class ReportManagerProvider implements Provider<ReportManager> {
    @Inject
    HowlerService howlerService;

    @Override
    public ReportManager get() {
        return howlerService.getReportManager();
    }
}
