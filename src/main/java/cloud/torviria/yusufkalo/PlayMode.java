/*
 * Two modes: play from the network, or download first.
 */
package cloud.torviria.yusufkalo;

/**
 * How an episode is played: streamed, or downloaded into the cache first. The names are the
 * values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
  STREAM,
  DOWNLOAD
}
