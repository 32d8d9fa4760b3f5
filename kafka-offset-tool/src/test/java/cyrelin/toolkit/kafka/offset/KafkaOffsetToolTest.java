/*
 * Starts one ZooKeeper server and one Kafka broker in this JVM on ports the OS picks, then checks
 * each public KafkaOffsetTool operation against them. Setup creates four single-replica topics and
 * fills them with messages. Each test uses its own group id, so the offset nodes it writes under
 * /consumers/<group>/offsets/<topic>/<partition> do not mix with another test's nodes. Tests read
 * those nodes straight from the server's in-memory database. The static fields are set in start
 * and used by every test and helper, and stop closes them in the reverse order of creation.
 */
package cyrelin.toolkit.kafka.offset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kafka.common.TopicAndPartition;
import kafka.server.KafkaConfig;
import kafka.server.KafkaServer;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.admin.RecordsToDelete;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.common.utils.Time;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.apache.zookeeper.data.Stat;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import scala.Option;
import scala.collection.JavaConverters;

/**
 * Runs every job against a ZooKeeper server and a Kafka broker started in this JVM on 127.0.0.1.
 * t1 holds 3 and 5 messages in its two partitions, t2 holds 2, t3 holds 4 and t4 holds 6 of which
 * the first 2 are deleted.
 */
@Timeout(60)
class KafkaOffsetToolTest {
  /**
   * One directory shared by all tests holds both the ZooKeeper data and the broker's log
   * directory.
   */
  @TempDir
  static Path dir;

  static ZooKeeperServer zkServer;
  static ServerCnxnFactory zkFactory;
  static KafkaServer kafkaServer;
  static AdminClient admin;
  static String zookeeperAddress, kafkaAddress;
  static int kafkaPort;

  @BeforeAll
  static void start() throws Exception {
    File zkDir = dir.resolve("zookeeper").toFile();
    zkServer = new ZooKeeperServer(zkDir, zkDir, 2000);
    // Port 0 lets the OS choose a free port; getLocalPort reads back the real one for the connect
    // string.
    zkFactory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
    zkFactory.startup(zkServer);
    zookeeperAddress = "127.0.0.1:" + zkFactory.getLocalPort();

    Properties broker = new Properties();
    broker.put("broker.id", "0");
    broker.put("zookeeper.connect", zookeeperAddress);
    broker.put("listeners", "PLAINTEXT://127.0.0.1:0");
    broker.put("log.dirs", dir.resolve("kafka").toString());
    // With a single broker, the internal offsets topic can only be created with one replica.
    broker.put("offsets.topic.replication.factor", "1");
    kafkaServer = new KafkaServer(new KafkaConfig(broker), Time.SYSTEM, Option.empty(),
        JavaConverters.asScalaBuffer(Collections.emptyList()));
    kafkaServer.startup();
    // The listener's port is known only after startup, because it was configured as 0.
    kafkaPort = kafkaServer.boundPort(ListenerName.forSecurityProtocol(SecurityProtocol.PLAINTEXT));
    kafkaAddress = "127.0.0.1:" + kafkaPort;

    Properties clients = new Properties();
    clients.put("bootstrap.servers", kafkaAddress);
    admin = AdminClient.create(clients);
    // all().get() blocks until the topics exist, so the producer below does not race their
    // creation.
    admin.createTopics(Arrays.asList(new NewTopic("t1", 2, (short) 1), new NewTopic("t2", 1, (short) 1),
        new NewTopic("t3", 1, (short) 1), new NewTopic("t4", 1, (short) 1))).all().get();
    // Closing the producer waits for outstanding sends, so every message is stored before the
    // records are deleted and before any test runs.
    try (KafkaProducer<String, String> producer = new KafkaProducer<>(clients, new StringSerializer(), new StringSerializer())) {
      // Row t fills topic "t"+(t+1), column p is the partition and the value is the message count.
      // For example, {3, 5} puts 3 messages in t1-0 and 5 in t1-1, so their latest offsets are 3
      // and 5.
      int[][] messages = {{3, 5}, {2}, {4}, {6}};
      for (int t = 0; t < messages.length; t++) {
        for (int partition = 0; partition < messages[t].length; partition++) {
          for (int i = 0; i < messages[t][partition]; i++) {
            // The explicit partition fixes where each message lands, independent of the
            // partitioner.
            producer.send(new ProducerRecord<>("t" + (t + 1), partition, null, "m" + i));
          }
        }
      }
    }
    // Moves t4's earliest offset to 2 while its latest stays 6, which gives the clamp test a lower
    // bound above zero.
    deleteRecords("t4", 2);
  }

  @AfterAll
  static void stop() {
    admin.close();
    kafkaServer.shutdown();
    kafkaServer.awaitShutdown();
    zkFactory.shutdown();
    zkServer.shutdown();
  }

  @Test
  void writeOffsetCreatesTheNodeWithItsParentsThenOverwritesIt() throws Exception {
    // The first write returns true and creates the node along with its missing parents; the second
    // write replaces its data.
    try (KafkaOffsetTool tool = tool("write", "t1")) {
      assertTrue(tool.writeOffset("t1", 1, 7L));
      assertEquals("7", zkData("write", "t1", 1));
      tool.writeOffset("t1", 1, 9L);
      assertEquals("9", zkData("write", "t1", 1));
    }
  }

  @Test
  void getCurrentGroupOffsetReadsCommittedPartitionsAndSeedsTheRestFromTheEarliest() throws Exception {
    // t1-1 keeps its committed 4, while t1-0 and t2-0 have no node and get their earliest offset
    // 0, which is also written back, as shown for t2-0.
    try (KafkaOffsetTool tool = tool("current", "t1", "t2")) {
      tool.writeOffset("t1", 1, 4L);
      assertEquals(offsets("t1", 0, 0, "t1", 1, 4, "t2", 0, 0), tool.getCurrentGroupOffset());
      assertEquals("0", zkData("current", "t2", 0));
      assertEquals("4", zkData("current", "t1", 1));
    }
  }

  @Test
  void getLatestOffsetCountsTheMessagesOfEachPartition() {
    // Uses the comma-separated topic string constructor; with nothing deleted, the latest offsets
    // equal the message counts.
    try (KafkaOffsetTool tool = new KafkaOffsetTool(zookeeperAddress, kafkaAddress, "t1,t2", "latest")) {
      assertEquals(offsets("t1", 0, 3, "t1", 1, 5, "t2", 0, 2), tool.getLatestOffset());
    }
  }

  @Test
  void getEarliestOffsetFollowsDeletedRecords() throws Exception {
    try (KafkaOffsetTool tool = tool("earliest", "t3")) {
      assertEquals(offsets("t3", 0, 0), tool.getEarliestOffset());
      // Only this test touches t3, so moving its log start to 3 cannot disturb the other tests.
      deleteRecords("t3", 3);
      assertEquals(offsets("t3", 0, 3), tool.getEarliestOffset());
    }
  }

  @Test
  void fixToopicAndPartitionOffsetsClampsIntoEarliestAndLatest() throws Exception {
    try (KafkaOffsetTool tool = tool("fix", "t1", "t4")) {
      // t1-0 at 10 is above its latest 3 and drops to 3; t1-1 at 2 lies within [0, 5] and stays;
      // t4-0 at 1 is below its earliest 2 and rises to 2.
      Map<TopicAndPartition, Long> current = offsets("t1", 0, 10, "t1", 1, 2, "t4", 0, 1);
      // Storing the unclamped values first means the ZooKeeper checks below prove that the fix
      // rewrote the nodes.
      current.forEach((topicAndPartition, offset) -> tool.writeOffset(topicAndPartition.topic(), topicAndPartition.partition(), offset));
      tool.fixToopicAndPartitionOffsets(current);
      assertEquals(offsets("t1", 0, 3, "t1", 1, 2, "t4", 0, 2), current);
      assertEquals("3", zkData("fix", "t1", 0));
      assertEquals("2", zkData("fix", "t1", 1));
      assertEquals("2", zkData("fix", "t4", 0));
    }
  }

  @Test
  void progressLogsCommittedLatestAndLagOfEachPartition() {
    StringWriter out = new StringWriter();
    // The message-only layout makes each logged line appear verbatim in the writer.
    WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), out);
    Logger logger = Logger.getLogger(KafkaOffsetTool.class);
    logger.addAppender(appender);
    try (KafkaOffsetTool tool = tool("progress", "t2")) {
      tool.writeOffset("t2", 0, 1L);
      tool.progress();
    } finally {
      // Removing the appender in finally keeps it from collecting later logs even if the tool
      // throws.
      logger.removeAppender(appender);
    }
    // "t2 0 1 2 1" is topic, partition, committed 1, latest 2 and lag 2 − 1 = 1; the captured
    // output is the failure message.
    assertTrue(out.toString().contains("t2 0 1 2 1"), out.toString());
  }

  @Test
  void aBrokerWithoutAPortIsSkippedForTheNext() {
    // "nohost" has no port, so the tool must go on to the next address to return t2's latest
    // offset.
    try (KafkaOffsetTool tool = new KafkaOffsetTool(zookeeperAddress, "nohost," + kafkaAddress, Arrays.asList("t2"), "brokers")) {
      assertEquals(offsets("t2", 0, 2), tool.getLatestOffset());
    }
  }

  private static KafkaOffsetTool tool(String groupId, String... topics) {
    return new KafkaOffsetTool(zookeeperAddress, kafkaAddress, Arrays.asList(topics), groupId);
  }

  private static void deleteRecords(String topic, long beforeOffset) throws Exception {
    // Always targets partition 0, which covers t3 and t4 because each has one partition; records
    // below beforeOffset go and the earliest offset becomes beforeOffset.
    admin.deleteRecords(Collections.singletonMap(new TopicPartition(topic, 0), RecordsToDelete.beforeOffset(beforeOffset))).all().get();
  }

  private static String zkData(String groupId, String topic, int partition) throws Exception {
    String path = "/consumers/" + groupId + "/offsets/" + topic + "/" + partition;
    // Reads the node from the server's database with no client and no watcher; offsets are stored
    // as decimal text, such as "7".
    return new String(zkServer.getZKDatabase().getData(path, new Stat(), null), StandardCharsets.UTF_8);
  }

  /** topic, partition, offset, topic, partition, offset, ... */
  private static Map<TopicAndPartition, Long> offsets(Object... topicPartitionOffsets) {
    Map<TopicAndPartition, Long> offsets = new HashMap<>();
    // Reads the arguments as triples, so offsets("t2", 0, 2) yields {t2-0 → 2L}; numbers must be
    // int literals because they are cast to Integer before being widened to Long.
    for (int i = 0; i < topicPartitionOffsets.length; i += 3) {
      offsets.put(new TopicAndPartition((String) topicPartitionOffsets[i], (Integer) topicPartitionOffsets[i + 1]),
          ((Integer) topicPartitionOffsets[i + 2]).longValue());
    }
    return offsets;
  }
}
