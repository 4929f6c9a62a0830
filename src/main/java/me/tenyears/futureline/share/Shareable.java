package me.tenyears.futureline.share;

/**
 * Something that can share the data it is given, e.g. a feed row sharing its feed.
 */
public interface Shareable {
    void share(Object shareData);
}
