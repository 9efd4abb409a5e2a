// Stand-in for a SwiftMQ router, serving the plain JMS port 4001: it answers the requests of one
// publish and prints each message published, delivering nothing. Not a broker.
import com.swiftmq.auth.ChallengeResponseFactoryImpl;
import com.swiftmq.jms.MessageImpl;
import com.swiftmq.jms.smqp.SMQPFactory;
import com.swiftmq.jms.smqp.v750.*;
import com.swiftmq.net.client.BlockingConnection;
import com.swiftmq.net.client.ExceptionHandler;
import com.swiftmq.net.client.InboundHandler;
import com.swiftmq.tools.dump.Dumpalizer;
import com.swiftmq.tools.requestreply.Reply;
import com.swiftmq.tools.requestreply.Request;
import com.swiftmq.tools.util.DataStreamOutputStream;
import com.swiftmq.tools.util.LengthCaptureDataInput;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class SwiftMQRouter {
    private static final int PLAIN_JMS_PORT = 4001;
    private static final AtomicInteger connectionCount = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(PLAIN_JMS_PORT);
        System.out.println("SwiftMQ router stand-in listening on port " + PLAIN_JMS_PORT);
        while (true) {
            new ClientConnection(server.accept());
        }
    }

    static class ClientConnection implements InboundHandler, ExceptionHandler {
        private final SMQPFactory factory = new SMQPFactory(new com.swiftmq.jms.smqp.v750.SMQPFactory());
        private final ChallengeResponseFactoryImpl challengeResponse = new ChallengeResponseFactoryImpl();
        private final String clientId = "client-" + connectionCount.incrementAndGet();
        private final Map<Integer, String> publisherTopics = new HashMap<Integer, String>();
        private final BlockingConnection connection;
        private final DataStreamOutputStream out;
        private byte[] challenge;
        private int sessionCount;

        ClientConnection(Socket socket) throws IOException {
            connection = new BlockingConnection(socket, this, this);
            out = new DataStreamOutputStream(connection.getOutputStream());
            connection.start();
        }

        public void onException(IOException e) {
            connection.close();
        }

        public void dataAvailable(LengthCaptureDataInput in) {
            try {
                Request request = (Request) Dumpalizer.construct(in, factory);
                Reply reply = request.isReplyRequired() ? request.createReply() : null;
                boolean ok = true;
                if (request instanceof GetAuthChallengeRequest) {
                    challenge = challengeResponse.createBytesChallenge(null);
                    ((GetAuthChallengeReply) reply).setChallenge(challenge);
                    ((GetAuthChallengeReply) reply).setFactoryClass(ChallengeResponseFactoryImpl.class.getName());
                } else if (request instanceof AuthResponseRequest) {
                    ok = challengeResponse.verifyBytesResponse(challenge, ((AuthResponseRequest) request).getResponse(), null);
                } else if (request instanceof GetClientIdRequest) {
                    ((GetClientIdReply) reply).setClientId(clientId);
                } else if (request instanceof CreateSessionRequest) {
                    ((CreateSessionReply) reply).setSessionDispatchId(sessionCount++);
                } else if (request instanceof CreatePublisherRequest) {
                    int publisherId = publisherTopics.size();
                    publisherTopics.put(publisherId, ((CreatePublisherRequest) request).getTopic().getTopicName());
                    ((CreatePublisherReply) reply).setTopicPublisherId(publisherId);
                } else if (request instanceof ProduceMessageRequest) {
                    ProduceMessageRequest produce = (ProduceMessageRequest) request;
                    MessageImpl message = produce.getSingleMessage();
                    System.out.println(publisherTopics.get(produce.getQueueProducerId()) + ": Type=" + message.getStringProperty("Type"));
                }
                if (reply != null) {
                    reply.setOk(ok);
                    Dumpalizer.dump(out, reply);
                    out.flush();
                }
            } catch (Exception e) {
                e.printStackTrace();
                connection.close();
            }
        }
    }
}
