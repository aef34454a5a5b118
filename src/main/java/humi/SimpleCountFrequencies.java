/*
 * Holds a mutable count-to-frequency table. The TreeMap keeps the counts in ascending order.
 */
package humi;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class SimpleCountFrequencies implements CountFrequencies {
  
  private final Map<Integer, Integer> frequencies = new TreeMap<Integer, Integer>();
  
  public void setFrequency(final int count, final int frequency) {
    // A repeated count overwrites its earlier frequency. A frequency of 0 still puts the count
    // into counts().
    frequencies.put(count, frequency);
  }
  
  @Override
  public Set<Integer> counts() {
    // This is the map's live key set, so later setFrequency calls show in it.
    return frequencies.keySet();
  }
  
  @Override
  public int frequency(final int count) {
    return frequencies.getOrDefault(count, 0);
  }
}
