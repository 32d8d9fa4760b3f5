/*
 * Holds a partition leader's host and port as fixed values set once by the constructor.
 */
package cyrelin.toolkit.kafka.offset.pojo;

/**
 * The leader broker of a partition.
 */
public class BrokerInfo {
  private final String host;
  private final int port;

  public BrokerInfo(String host, int port) {
    this.host = host;
    this.port = port;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }
}
