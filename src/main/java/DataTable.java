/**
 * Growable list of ints. Callers read and write data directly; only the first size entries are in
 * use, and the array is replaced by a larger one when it runs out of room.
 */
public class DataTable {

  public int[] data;
  public int size;

  public DataTable() {
    data = new int[16];
    size = 0;
  }

  public final void append(int v) {
    insertGap(1, size);
    data[size - 1] = v;
  }

  /**
   * Appends n zeroed entries, for a record whose values the caller writes later at the old size.
   */
  public final void reserve(int n) {
    int start = size;
    insertGap(n, start);
    for (int i = start; i < size; i++) {
      data[i] = 0;
    }
  }

  /**
   * Opens a gap of n entries at index at: data[at..size) moves up by n and size grows by n, so at
   * equal to size appends. The gap keeps stale values until the caller writes its n values from
   * data[at]. A full array is replaced by one at least twice as long.
   */
  public final void insertGap(int n, int at) {
    if (size + n > data.length) {
      int[] bigger = new int[Math.max(data.length * 2, size + n)];
      System.arraycopy(data, 0, bigger, 0, size);
      data = bigger;
    }
    System.arraycopy(data, at, data, at + n, size - at);
    size += n;
  }

  // The array is kept, so the next appends reuse it.
  public final void clear() {
    size = 0;
  }

  public final boolean hasEntry(int v) {
    for (int i = 0; i < size; i++) {
      if (data[i] == v) {
        return true;
      }
    }
    return false;
  }

  /**
   * Records v once: it is appended only if the table does not hold it yet.
   */
  public final void release(int v) {
    if (!hasEntry(v)) {
      append(v);
    }
  }

}
