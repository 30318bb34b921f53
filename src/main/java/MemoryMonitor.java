/**
 * 内存检查：低内存模式下切换时回收内存
 */
public final class MemoryMonitor
{
  public static void check()
  {
    // Only a garbage-collection request; the VM decides what is freed.
    System.gc();
  }
}
