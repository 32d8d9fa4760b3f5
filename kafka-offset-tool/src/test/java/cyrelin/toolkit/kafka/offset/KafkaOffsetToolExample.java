/*
 * Opens the tool from the first four arguments and writes one group offset when at least seven are
 * given. It then prints the earliest offsets, the latest offsets and the clamped group offsets,
 * and calls progress; try-with-resources closes the tool.
 */
package cyrelin.toolkit.kafka.offset;

import java.util.Map;

import kafka.common.TopicAndPartition;

/**
 * Runs the tool once: zookeeperAddress kafkaAddress topics groupId [topic partition offset]
 */
public class KafkaOffsetToolExample {
  public static void main(String[] args) {
    try (KafkaOffsetTool tool = new KafkaOffsetTool(args[0], args[1], args[2], args[3])) {
      if (args.length >= 7) {
        tool.writeOffset(args[4], Integer.parseInt(args[5]), Long.parseLong(args[6]));
      }
      System.out.println("earliest " + tool.getEarliestOffset());
      System.out.println("latest " + tool.getLatestOffset());
      Map<TopicAndPartition, Long> offsets = tool.getCurrentGroupOffset();
      // Clamps the map in place, so the printed group offsets are the adjusted values.
      tool.fixToopicAndPartitionOffsets(offsets);
      System.out.println("group " + offsets);
      tool.progress();
    }
  }
}
