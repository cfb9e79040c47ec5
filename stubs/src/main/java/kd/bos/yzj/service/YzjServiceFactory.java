// Stand-in for the host platform's external directory service factory: the user service returns the configuration put here, or null.
package kd.bos.yzj.service;

import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.YzjConfig;

public class YzjServiceFactory {
    private static volatile YzjConfig config;

    public static IYzjUserService getUserService() {
        return () -> config;
    }

    /** Puts the sync configuration; null means none is configured. */
    public static void setConfig(YzjConfig yzjConfig) {
        config = yzjConfig;
    }
}
