// Stand-in for the host message center's message: title, content, receivers and link.
package kd.bos.workflow.engine.msg.info;

import java.util.List;

public class MessageInfo {
    private String title;
    private String content;
    private List<Long> userIds;
    private String type;
    private String tag;
    private String operation;
    private String entityNumber;
    private String source;
    private String contentUrl;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    @Override
    public String toString() {
        return "MessageInfo{title=" + title + ", content=" + content + ", userIds=" + userIds + ", type=" + type
                + ", tag=" + tag + ", operation=" + operation + ", entityNumber=" + entityNumber + ", source="
                + source + ", contentUrl=" + contentUrl + "}";
    }
}
