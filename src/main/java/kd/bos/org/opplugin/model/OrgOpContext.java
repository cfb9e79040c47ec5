/*
 * Gives each operation one change-data provider, created with the context, which the comparator
 * fills and the save then reads.
 */
package kd.bos.org.opplugin.model;

/**
 * 组织操作上下文：持有本次操作的组织变更数据
 */
public class OrgOpContext {

    private final OrgChangeDataProvider changeDataProvider = new OrgChangeDataProvider();

    public OrgChangeDataProvider getChangeDataProvider() {
        return changeDataProvider;
    }
}
