package kafka.offset.org.apache.curator.framework.api;

import org.apache.zookeeper.Watcher;

/**
 * Builder step for removing watches; the final path call returns Void.
 */
public interface RemoveWatchesType extends RemoveWatchesLocal, Guaranteeable<BackgroundPathableQuietlyable<Void>>
{
    /**
     * Set the type of watchers to remove.
     *
     * @param watcherType type
     * @return this
     */
    RemoveWatchesLocal ofType(Watcher.WatcherType watcherType);
}
