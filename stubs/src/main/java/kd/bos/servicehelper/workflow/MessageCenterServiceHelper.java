// Stand-in for the host platform's message center: keeps sent messages in memory and writes them to the log.
package kd.bos.servicehelper.workflow;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    private static final Log logger = LogFactory.getLog(MessageCenterServiceHelper.class);
    private static final List<MessageInfo> SENT = new CopyOnWriteArrayList<>();

    public static void sendMessage(MessageInfo message) {
        SENT.add(message);
        logger.info("Message sent: {}", message);
    }

    /** The messages sent so far, oldest first; a test may clear it. */
    public static List<MessageInfo> getSentMessages() {
        return SENT;
    }
}
