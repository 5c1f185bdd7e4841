// Stand-in for Expo modules core: where an AsyncFunction body runs.
package expo.modules.kotlin.functions

enum class Queues {
  /** The module queue, one background thread. */
  DEFAULT,

  /** The Android main (UI) thread. */
  MAIN,
}
