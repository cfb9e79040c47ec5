package kd.bos.org.utils;

/**
 * 组织变更任务的执行状态（变更申请单的 executionstatus 及分录的 detailstatus 取值）
 */
public final class TaskStatus {
    /**
     * 未执行：调度任务只选取此状态的变更申请单
     */
    public static final String A = "A";
    /**
     * 已取出执行
     */
    public static final String B = "B";
    /**
     * 执行异常
     */
    public static final String E = "E";
    /**
     * 分录执行失败
     */
    public static final String F = "F";
}
