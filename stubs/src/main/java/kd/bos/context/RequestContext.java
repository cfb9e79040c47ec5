// Stand-in for the host platform's request context: current user and language per thread.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();

    private String userId = "0";
    private final Lang lang = Lang.zh_CN;

    /**
     * The context of this thread; a default one (user "0", zh_CN) when none was set.
     */
    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new RequestContext();
            CURRENT.set(ctx);
        }
        return ctx;
    }

    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public Lang getLang() {
        return lang;
    }
}
