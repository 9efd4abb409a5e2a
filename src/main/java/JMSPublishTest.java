/*
 * Publishes one bodiless text message, tagged with a "Type" string property, to a named JMS topic
 * on a SwiftMQ router given on the command line, and reports the outcome through the exit status.
 * main starts a watchdog thread, then publishMessage builds connection properties with
 * createJmsPropertiesMap, creates a factory, opens a connection, session and publisher, and sends.
 * Success prints "OK" and interrupts the watchdog. A failure prints a stack trace and exits with
 * 5, and a two-minute timeout exits with 6.
 */
import com.swiftmq.jms.SwiftMQConnectionFactory;

import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

/**
 * A command line utility to publish a message on a topic using JMS
 *
 */
public class JMSPublishTest {
    private static final int SECURE_JMS_PORT = 4002;
    private static final int PLAIN_JMS_PORT = 4001;

    /**
     * @param args <jmsHostName> <topic>
     */
    public static void main(String[] args) {
        // Exactly two arguments are required; any other count prints usage and exits with status 1
        // before any connection attempt.
        if (args.length != 2)
        {
            System.out.println("Usage: java JMSPublishTest <jmsrouter-dns-name> <topic>");
            System.exit(1);
        }

        String hostName = new String(args[0]);
        String topicName = new String(args[1]);

        // Started before connecting so a hung connect or publish still ends the process; the
        // interrupt in finally cuts its sleep short so it returns without exiting.
        Thread killThread = new Thread(new KillTimer(), "killThread");
        killThread.start();
        try {
            // Always passes false, so the plain port 4001 is used and the secure branch is never
            // taken from here.
            publishMessage(hostName, false, topicName);
            System.out.println("OK");
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(5);
        } finally {
            killThread.interrupt();
        }
    }

    /**
     * Creates the JMS properties map with the correct host name
     */
    public static Map<String, String> createJmsPropertiesMap(String broker, boolean useSecurePort) {
        // Create properties map
        Map<String, String> props = new HashMap<String, String>();
        // The secure option changes the socket factory class and the port together; they must stay
        // paired.
        if (useSecurePort) {
            props.put("socketfactory", "com.vmware.vdi.messagesecurity.swiftmq.ClientSSLSocketFactory");
            props.put("port", String.valueOf(SECURE_JMS_PORT));
        } else {
            props.put("socketfactory", "com.swiftmq.net.PlainSocketFactory");
            props.put("port", String.valueOf(PLAIN_JMS_PORT));
        }

        props.put("hostname", broker);
        props.put("keepaliveinterval", "20000");

        return props;
    }

    /**
     * Connect to the Message broker specified by hostname and port and publish a message.
     * This function uses to JMS API.
     */
    private static void publishMessage(String hostName, boolean useSecurePort, String topicName) throws Exception {

        TopicConnectionFactory tcf = null;
        TopicConnection topicConnection = null;
        TopicSession topicSession = null;
        Topic topic = null;
        TopicPublisher topicPublisher = null;
        TextMessage message = null;
        final String msgType = "SDCTToolTestingJMSIgnoreMe";

       int port;
       // Only used for the progress line; the factory takes its port from the properties map
       // instead.
       if (useSecurePort) {// secure message bus
          port = SECURE_JMS_PORT;
       } else { // non-secure message bus
          port = PLAIN_JMS_PORT;
       }
       System.out.println("Connecting to server " + hostName + ":" + port + " on topic " + topicName + "...");

       try {
           Map<String, String> props = createJmsPropertiesMap(hostName, useSecurePort);
           // Any failure while building the factory is rethrown with its own message, so main
           // exits with 5.
           tcf = (TopicConnectionFactory) SwiftMQConnectionFactory.create(props);
       } catch (Exception e) {
           throw new Exception("Could not create topic connection factory!", e);
       }

       try {
           topicConnection = tcf.createTopicConnection();
           // Non-transacted with auto-acknowledge, so publish sends without a commit step.
           topicSession = topicConnection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
           topic = topicSession.createTopic(topicName);
           topicPublisher = topicSession.createPublisher(topic);

           // act as a jms client to publish a test message to the topic which receivers can ignore
           message = topicSession.createTextMessage();
           // The message has no body; this property alone lets receivers recognise the test
           // message.
           message.setStringProperty("Type", msgType);
           System.out.print("Publishing message of type " + msgType + "...");
           topicPublisher.publish(message);

      } catch (JMSException e) {
          // Only JMSException is wrapped here; other exceptions reach main unwrapped and get the
          // same exit status 5.
          throw new Exception("Publish test failed", e);
      } finally{
          // Null if createTopicConnection itself failed; close errors are swallowed so they don't
          // replace the publish outcome.
          if(topicConnection != null){
              try {
                  topicConnection.close();
              } catch (JMSException e) {
                  // Ignore close failures
              }
          }
      }
    }

   /**
    * A kill timer.
    */
   protected static class KillTimer implements Runnable {
      static final long TIMEOUT_MS = 120000;

      public void run() {
         try {
            // Reaching the next line means nothing interrupted the sleep within 120000 ms, so the
            // process is forced to exit with 6.
            Thread.sleep(TIMEOUT_MS);
            System.out.print("Timeout during connect!");
            System.exit(6);
         } catch (InterruptedException e) {}
      }
   }
}
