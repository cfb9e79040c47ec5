// Stand-in for the host platform's external directory user service: gives the sync configuration.
package kd.bos.yzj.interfaces;

import kd.bos.yzj.model.YzjConfig;

public interface IYzjUserService {
    YzjConfig getConfig();
}
