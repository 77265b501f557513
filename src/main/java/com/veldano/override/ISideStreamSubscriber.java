package com.veldano.override;

/**
 * Marks a subscriber that receives its media from an {@link ISideStream}.
 */
public interface ISideStreamSubscriber {

}
