/*
 * Reads, writes and corrects Kafka consumer-group offsets kept in ZooKeeper, and asks partition
 * leaders for each partition's earliest and latest log offsets. The Curator client started in the
 * constructor serves every ZooKeeper read and write until close() is called. Broker queries first
 * send a metadata request to the configured brokers to find each partition's leader, then open a
 * short-lived SimpleConsumer per partition for one offset request. The read and write methods
 * retry every second until they succeed or produce a non-empty map, so they can block for as long
 * as ZooKeeper or Kafka stays unreachable.
 */
package cyrelin.toolkit.kafka.offset;

import cn.hutool.core.map.MapUtil;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.io.Closeable;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kafka.api.OffsetRequest;
import kafka.api.PartitionOffsetRequestInfo;
import kafka.common.TopicAndPartition;
import kafka.javaapi.OffsetResponse;
import kafka.javaapi.PartitionMetadata;
import kafka.javaapi.TopicMetadata;
import kafka.javaapi.TopicMetadataRequest;
import kafka.javaapi.TopicMetadataResponse;
import kafka.javaapi.consumer.SimpleConsumer;
import kafka.offset.org.apache.curator.RetryPolicy;
import kafka.offset.org.apache.curator.framework.CuratorFramework;
import kafka.offset.org.apache.curator.framework.CuratorFrameworkFactory;
import kafka.offset.org.apache.curator.retry.RetryUntilElapsed;
import kafka.utils.ZKGroupTopicDirs;

import org.apache.zookeeper.data.Stat;

import cyrelin.toolkit.kafka.offset.pojo.BrokerInfo;

public class KafkaOffsetTool implements Serializable, Closeable {
  private static final long serialVersionUID = 1L;

  Log log = LogFactory.get();

  /**
   * Curator keeps retrying a failed ZooKeeper operation for up to 24 * 60 * 60 * 1000 = 86,400,000
   * ms (one day), sleeping 100 ms between attempts.
   */
  RetryPolicy retryPolicy = new RetryUntilElapsed(24 * 60 * 60 * 1000, 100);

  private CuratorFramework curatorFramework;

  public final String zookeeperAddress;
  public final String kafkaAddress;
  public final List<String> topics;
  public final String groupId;

  /**
   * Every SimpleConsumer made here gets a 60,000 ms socket timeout and a 64 * 1024 = 65,536 byte
   * buffer.
   */
  private final int TIMEOUT = 60000, BUFFER_SIZE = 64 * 1024;

  /**
   * @param zookeeperAddress zookeeper 的地址
   * @param kafkaAddress kafka的地址
   * @param topics topic列表
   * @param groupId 正确的groupID
   */
  public KafkaOffsetTool(String zookeeperAddress, String kafkaAddress, String topics, String groupId) {
    // Splits on commas without trimming, so "a, b" gives the topics "a" and " b". The list from
    // Arrays.asList has a fixed size.
    this.topics = Arrays.asList(topics.split(","));
    this.zookeeperAddress = zookeeperAddress;
    this.kafkaAddress = kafkaAddress;
    this.groupId = groupId;

    // The client must be started before any ZooKeeper call, and close() is what releases it.
    curatorFramework = CuratorFrameworkFactory.builder().connectString(zookeeperAddress).retryPolicy(retryPolicy).build();
    curatorFramework.start();
    // Here "topics" is the raw comma-separated parameter, not the split list.
    log.info("初始化 KafkaOffsetTool 成功\n{}", JSONUtil.toJsonPrettyStr(new HashMap<String, String>() {
      private static final long serialVersionUID = 1L;

      {
        put("zookeeper", zookeeperAddress);
        put("kafka", kafkaAddress);
        put("topics", topics);
        put("groupId", groupId);
      }
    }));
  }

  public KafkaOffsetTool(String zookeeperAddress, String kafkaAddress, List<String> topics, String groupId) {
    // Keeps the caller's list object itself, so later changes to that list affect metadata
    // requests and group offset reads.
    this.topics = topics;
    this.zookeeperAddress = zookeeperAddress;
    this.kafkaAddress = kafkaAddress;
    this.groupId = groupId;

    curatorFramework = CuratorFrameworkFactory.builder().connectString(zookeeperAddress).retryPolicy(retryPolicy).build();
    curatorFramework.start();
    log.info("初始化 KafkaOffsetTool 成功\n{}", JSONUtil.toJsonPrettyStr(new HashMap<String, Object>() {
      private static final long serialVersionUID = 1L;

      {
        put("zookeeper", zookeeperAddress);
        put("kafka", kafkaAddress);
        put("topics", topics);
        put("groupId", groupId);
      }
    }));
  }

  @Override
  public void close() {
    curatorFramework.close();
    log.info("销毁 KafkaOffsetTool 成功");
  }

  /**
   * 将Offset写入Zookeeper
   * 1.如果想要做到仅消费数据一次，则在读到数据前提交offset
   * 2.如果想要做到不丢数据， 则在读到数据后提交offset
   */
  public boolean writeOffset(String topic, int partition, Long untilOffset) {
    // Loops until the write succeeds, so the method only ever returns true and can block
    // indefinitely.
    while (true) {
      try {
        // The consumer offset directory is /consumers/<group>/offsets/<topic>. For example, group
        // g, topic t and partition 3 give /consumers/g/offsets/t/3.
        String path = new ZKGroupTopicDirs(groupId, topic).consumerOffsetDir() + "/" + partition;
        // The offset is stored as decimal text. A null untilOffset throws here, and the catch
        // below retries it like any other failure.
        String data = String.valueOf(untilOffset.longValue());
        Stat stat = curatorFramework.checkExists().forPath(path);
        if (stat != null) {
          curatorFramework.setData().forPath(path, StrUtil.bytes(data));
        } else {
          // Creates any missing group and topic directories on the first write for a partition.
          curatorFramework.create().creatingParentsIfNeeded().forPath(path, StrUtil.bytes(data));
        }
        return true;
      } catch (Exception e) {
        log.error("写入zookeeper失败，一秒后重试 {}", e);
        ThreadUtil.sleep(1000);
      }
    }
  }

  /**
   * 获得当前用户的offset
   */
  public Map<TopicAndPartition, Long> getCurrentGroupOffset() {
    // Declared outside the retry loop, like the map below: once any topic has needed a fix, later
    // passes still run it, and entries read on earlier passes are kept.
    boolean needFix = false;
    Map<TopicAndPartition, Long> topicAndPartitionOffsets = new HashMap<>();
    while (true) {
      try {
        for (String topic : topics) {
          String consumerOffsetDir = new ZKGroupTopicDirs(groupId, topic).consumerOffsetDir();
          // A listing that fails, for example because the directory does not exist, leaves this
          // empty list, so that topic counts as having no children.
          List<String> children = Collections.emptyList();
          try {
            children = curatorFramework.getChildren().forPath(consumerOffsetDir);
          } catch (Exception e) {
            log.warn("{} 没有子节点", consumerOffsetDir);
          }
          if (children.size() > 0) {
            // Child nodes are named by partition number, and are read by the names from the listing.
            for (String child : children) {
              try {
                byte[] data = curatorFramework.getData().forPath(consumerOffsetDir + "/" + child);
                // A child name that is not an integer throws here. That child is skipped with a
                // warning and is not counted as missing.
                TopicAndPartition topicAndPartition = new TopicAndPartition(topic, Integer.parseInt(child));
                topicAndPartitionOffsets.put(topicAndPartition, Long.parseLong(StrUtil.utf8Str(data)));
              } catch (Exception e) {
                log.warn("{} 没有数据", consumerOffsetDir);
              }
            }
          } else {
            needFix = true;
          }
        }
        if (needFix) {
          log.info("进行修复");
          // Fills every partition the brokers report that has no stored offset with its earliest
          // offset and writes it to ZooKeeper. This covers all configured topics, not only those
          // that lacked child nodes.
          getEarliestOffset().forEach((topicAndPartition, earliestOffset) -> {
            if (!topicAndPartitionOffsets.containsKey(topicAndPartition)) {
              topicAndPartitionOffsets.put(topicAndPartition, earliestOffset);
              writeOffset(topicAndPartition.topic(), topicAndPartition.partition(), earliestOffset);
            } else if (topicAndPartitionOffsets.get(topicAndPartition) == null) {
              topicAndPartitionOffsets.put(topicAndPartition, earliestOffset);
              writeOffset(topicAndPartition.topic(), topicAndPartition.partition(), earliestOffset);
            }
          });
          log.info("修复后 {}", topicAndPartitionOffsets);
        }
        // Exits only when at least one partition has an offset. If the offset directory is empty
        // and no broker returns earliest offsets, the method retries every second.
        if (MapUtil.isNotEmpty(topicAndPartitionOffsets)) {
          break;
        } else {
          log.error("topicAndPartitionOffsets为空，一秒后重试");
          ThreadUtil.sleep(1000);
        }
      } catch (Exception e) {
        log.error("获得当前用户的offset失败，一秒后重试 {}", e);
        ThreadUtil.sleep(1000);
      }
    }
    return topicAndPartitionOffsets;
  }

  /**
   * 获得最后的Offset
   */
  public Map<TopicAndPartition, Long> getLatestOffset() {
    Map<TopicAndPartition, Long> topicAndPartitionOffsets = new HashMap<>();
    while (true) {
      try {
        // Leaders are looked up again on each pass, so a pass after a failure uses the current
        // leadership.
        Map<TopicAndPartition, BrokerInfo> topicAndPartitionBrokers = findTopicAndPartitionBrokers();
        topicAndPartitionBrokers.forEach((topicAndPartition, brokerInfo) -> {
          // A fresh client id is used for each partition's consumer.
          String clientId = IdUtil.fastSimpleUUID();
          SimpleConsumer simpleConsumer = new SimpleConsumer(brokerInfo.getHost(), brokerInfo.getPort(), TIMEOUT, BUFFER_SIZE, clientId);
          long readOffset = getTopicAndPartitionLastOffset(simpleConsumer, topicAndPartition, clientId);
          // -1 marks a failed request. That partition is left out and the rest are still returned.
          if (readOffset != -1) {
            topicAndPartitionOffsets.put(topicAndPartition, readOffset);
          }
          if (simpleConsumer != null) {
            simpleConsumer.close();
          }
        });
        // A partial result is accepted. One partition with an offset is enough to return, and
        // entries from earlier passes stay in the map.
        if (MapUtil.isNotEmpty(topicAndPartitionOffsets)) {
          break;
        } else {
          log.error("topicAndPartitionOffsets为空，一秒后重试");
          ThreadUtil.sleep(1000);
        }
      } catch (Exception e) {
        log.error("获得最后的offset失败，一秒后重试 {}", e);
        ThreadUtil.sleep(1000);
      }
    }
    return topicAndPartitionOffsets;
  }

  /**
   * 获得最开始的Offset
   */
  public Map<TopicAndPartition, Long> getEarliestOffset() {
    Map<TopicAndPartition, Long> topicAndPartitionLongMap = new HashMap<>();
    while (true) {
      try {
        Map<TopicAndPartition, BrokerInfo> topicAndPartitionBrokerMap = findTopicAndPartitionBrokers();
        // Same per-partition flow as getLatestOffset, but it asks for the earliest offset.
        topicAndPartitionBrokerMap.forEach((topicAndPartition, brokerInfo) -> {
          String clientId = IdUtil.fastSimpleUUID();
          SimpleConsumer simpleConsumer = new SimpleConsumer(brokerInfo.getHost(), brokerInfo.getPort(), TIMEOUT, BUFFER_SIZE, clientId);
          long readOffset = getTopicAndPartitionEarliestOffset(simpleConsumer, topicAndPartition, clientId);
          if (readOffset != -1) {
            topicAndPartitionLongMap.put(topicAndPartition, readOffset);
          }
          if (simpleConsumer != null) {
            simpleConsumer.close();
          }
        });
        if (MapUtil.isNotEmpty(topicAndPartitionLongMap)) {
          break;
        } else {
          log.error("topicAndPartitionLongMap为空，一秒后重试");
          ThreadUtil.sleep(1000);
        }
      } catch (Exception e) {
        log.error("获得最开始的offset出错，一秒后重试 {}", e);
        ThreadUtil.sleep(1000);
      }
    }
    return topicAndPartitionLongMap;
  }

  private long getTopicAndPartitionLastOffset(SimpleConsumer consumer, TopicAndPartition topicAndPartition, String clientId) {
    Map<TopicAndPartition, PartitionOffsetRequestInfo> requestInfo = new HashMap<>();
    while (true) {
      try {
        // OffsetRequest.LatestTime() asks for the next offset to be written, and maxNumOffsets 1
        // keeps the answer to a single value.
        requestInfo.put(topicAndPartition, new PartitionOffsetRequestInfo(OffsetRequest.LatestTime(), 1));
      } catch (Exception e) {
        log.error("PartitionOffsetRequestInfo创建失败，一秒后重试 {}", e);
      }
      if (MapUtil.isNotEmpty(requestInfo)) {
        break;
      } else {
        ThreadUtil.sleep(1000);
      }
    }
    return getTopicAndPartitionOffset(consumer, topicAndPartition, clientId, requestInfo);
  }

  private long getTopicAndPartitionEarliestOffset(SimpleConsumer consumer, TopicAndPartition topicAndPartition, String clientId) {
    Map<TopicAndPartition, PartitionOffsetRequestInfo> requestInfo = new HashMap<>();
    while (true) {
      try {
        // OffsetRequest.EarliestTime() asks for the oldest offset still held by the broker.
        requestInfo.put(topicAndPartition, new PartitionOffsetRequestInfo(OffsetRequest.EarliestTime(), 1));
      } catch (Exception e) {
        log.error("PartitionOffsetRequestInfo创建失败，一秒后重试 {}", e);
      }
      if (MapUtil.isNotEmpty(requestInfo)) {
        break;
      } else {
        ThreadUtil.sleep(1000);
      }
    }
    return getTopicAndPartitionOffset(consumer, topicAndPartition, clientId, requestInfo);
  }

  private long getTopicAndPartitionOffset(SimpleConsumer consumer, TopicAndPartition topicAndPartition, String clientId, Map<TopicAndPartition, PartitionOffsetRequestInfo> requestInfo) {
    try {
      // The request map holds only this one partition, so the response is read for it alone.
      kafka.javaapi.OffsetRequest request = new kafka.javaapi.OffsetRequest(requestInfo, OffsetRequest.CurrentVersion(), clientId);
      OffsetResponse response = consumer.getOffsetsBefore(request);

      // hasError covers the whole response. The logged code is this partition's error code.
      if (response.hasError()) {
        log.error("从代理获取数据偏移量数据时出错 {}", response.errorCode(topicAndPartition.topic(), topicAndPartition.partition()));
        return -1;
      }
      long[] offsets = response.offsets(topicAndPartition.topic(), topicAndPartition.partition());
      // With one offset requested there is at most one element. An empty array throws, and the
      // catch below turns that into -1.
      return offsets[0];
    } catch (Exception ex) {
      log.error("OffsetRequest创建出错 {} {} \n {}", topicAndPartition.topic(), topicAndPartition.partition(), ex);
      return -1;
    }
  }

  /**
   * 修复偏移量
   *
   * @param topicAndPartitionOffsets currentOffsets
   */
  public void fixToopicAndPartitionOffsets(Map<TopicAndPartition, Long> topicAndPartitionOffsets) {
    // Clamps each current offset into the range from earliest to latest, changes the caller's map
    // in place and writes each correction to ZooKeeper. For example, with earliest 100 and latest
    // 500, a current offset of 600 becomes 500 and 50 becomes 100.
    try {
      Map<TopicAndPartition, Long> lastestTopicAndPartitionOffsets = getLatestOffset();
      Map<TopicAndPartition, Long> earliestTopicAndPartitionOffsets = getEarliestOffset();
      // Replacing the value of a key that already exists is not a structural change to a HashMap,
      // so the put calls inside this forEach do not break the iteration.
      topicAndPartitionOffsets.forEach((topicAndPartition, currentOffset) -> {
        Long lastestOffset = lastestTopicAndPartitionOffsets.get(topicAndPartition);
        Long earliestoffset = earliestTopicAndPartitionOffsets.get(topicAndPartition);
        // A bound missing from its offset map is not applied to this entry.
        if (lastestOffset != null && currentOffset > lastestOffset) {
          log.warn("[ {} {} ] 的currentOffset 大于 lastestOffset，进行矫正offset: {} -> {}", topicAndPartition.topic(), topicAndPartition.partition(), currentOffset, lastestOffset);
          topicAndPartitionOffsets.put(topicAndPartition, lastestOffset);
          writeOffset(topicAndPartition.topic(), topicAndPartition.partition(), lastestOffset);
        } else if (earliestoffset != null && currentOffset < earliestoffset) {
          log.warn("[ {} {} ] 的currentOffset 小于 earliestoffset，进行矫正offset: {} -> {}", topicAndPartition.topic(), topicAndPartition.partition(), currentOffset, earliestoffset);
          topicAndPartitionOffsets.put(topicAndPartition, earliestoffset);
          writeOffset(topicAndPartition.topic(), topicAndPartition.partition(), earliestoffset);
        }
      });
    } catch (Exception e) {
      // Failures are only logged, so the map may be left partly corrected.
      log.error("修复offset偏移量失败 {}", e);
    }
  }

  private String[] getBorkerUrlFromBrokerList() {
    String[] brokers = kafkaAddress.split(",");
    for (int i = 0; i < brokers.length; i++) {
      // Keeps only the host part, so "h1:9092,h2:9093" gives ["h1", "h2"].
      brokers[i] = brokers[i].split(":")[0];
    }
    return brokers;
  }

  private Map<String, Integer> getPortFromBrokerList() {
    Map<String, Integer> map = new HashMap<>();
    String[] brokers = kafkaAddress.split(",");
    for (String item : brokers) {
      String[] itemArr = item.split(":");
      // An entry with no port is left out, so brokerPorts.get returns null for that host. Unboxing
      // that null then throws in the SimpleConsumer constructor, and that broker is skipped. If a
      // host is listed twice, its last port wins.
      if (itemArr.length > 1) {
        map.put(itemArr[0], Integer.parseInt(itemArr[1]));
      }
    }
    return map;
  }

  private Map<TopicAndPartition, BrokerInfo> findTopicAndPartitionBrokers() {
    String[] brokerUrls = getBorkerUrlFromBrokerList();
    Map<String, Integer> brokerPorts = getPortFromBrokerList();

    Map<TopicAndPartition, BrokerInfo> topicAndPartitionBrokers = new HashMap<>();
    while (true) {
      // try each broker in turn until one answers the metadata request
      for (String borker : brokerUrls) {
        SimpleConsumer simpleConsumer = null;
        try {
          simpleConsumer = new SimpleConsumer(borker
              , brokerPorts.get(borker)
              , TIMEOUT
              , BUFFER_SIZE
              , IdUtil.fastSimpleUUID());
          // One request asks about every configured topic at once.
          TopicMetadataRequest request = new TopicMetadataRequest(topics);
          TopicMetadataResponse response = simpleConsumer.send(request);
          List<TopicMetadata> metaData = response.topicsMetadata();
          for (TopicMetadata item : metaData) {
            for (PartitionMetadata part : item.partitionsMetadata()) {
              TopicAndPartition topicAndPartition = new TopicAndPartition(item.topic(), part.partitionId());
              String info = part.toString();
              // Leader presence is judged from the metadata's text form, and partitions without a
              // leader get no entry.
              if (!info.contains("leader: none")) {
                if (info.contains("BrokerEndPoint")) {
                  topicAndPartitionBrokers.put(topicAndPartition, new BrokerInfo(part.leader().host(), part.leader().port()));
                } else {
                  // The leader's host and port come from the third tab-separated field, between
                  // its first pair of parentheses. For example, "(h1:9092)" gives host h1 and port
                  // 9092.
                  String leaderInfo = info.split("\t")[2];

                  String[] hostAndPort = leaderInfo.substring(leaderInfo.indexOf("(") + 1, leaderInfo.indexOf(")")).split(":");
                  topicAndPartitionBrokers.put(topicAndPartition, new BrokerInfo(hostAndPort[0], Integer.parseInt(hostAndPort[1])));
                }
              }
            }
          }
          // Stops after the first broker that answers, even if its answer yields no leaders. In
          // that case the map stays empty and the outer loop retries after one second.
          break;
        } catch (Exception e) {
          log.error("findTopicAndPartitionBrokers失败 {}", e);
        } finally {
          // Closes each broker's consumer, whether or not it answered.
          if (simpleConsumer != null) {
            simpleConsumer.close();
          }
        }
      }
      if (MapUtil.isNotEmpty(topicAndPartitionBrokers)) {
        break;
      } else {
        log.error("topicAndPartitionBrokers为空，一秒后重试");
        ThreadUtil.sleep(1000);
      }
    }

    return topicAndPartitionBrokers;
  }

  /**
   * 展示消费情况
   */
  public void progress() {
    // 获得最后的offset
    Map<TopicAndPartition, Long> latestOffset = getLatestOffset();
    // Reading the group offsets can write earliest offsets to ZooKeeper for partitions that have
    // none, so this report can change stored state.
    Map<TopicAndPartition, Long> currentGroupOffset = getCurrentGroupOffset();
    // 打印 当前组中topic的offset情况
    currentGroupOffset.forEach((topicAndPartition, currentOffset) -> {
      Long partitionLatestOffset = latestOffset.get(topicAndPartition);
      // The last value is the lag: latest minus committed, e.g. 1500 - 1200 = 300. Without a latest
      // offset for the partition, latest and lag are logged as null.
      log.info("{} {} {} {} {}",
              topicAndPartition.topic(),
              topicAndPartition.partition(),
              currentOffset,
              partitionLatestOffset,
              partitionLatestOffset == null ? null : partitionLatestOffset - currentOffset);
    });
  }
}
