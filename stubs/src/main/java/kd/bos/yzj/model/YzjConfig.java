// Stand-in for the host platform's external directory sync configuration: its sync mode.
package kd.bos.yzj.model;

public class YzjConfig {
    private int syncMode;

    public int getSyncMode() {
        return syncMode;
    }

    public void setSyncMode(int syncMode) {
        this.syncMode = syncMode;
    }
}
