package expo.modules.umeng

/**
 * Body of the thread triggerTestCrash starts: the crash is raised there, off the caller's
 * thread, so it reaches the uncaught-exception handler the crash SDK watches.
 */
internal object ThreadTaskRunnable : Runnable {
  override fun run() = ApmTestCrashRunnable.run()
}
