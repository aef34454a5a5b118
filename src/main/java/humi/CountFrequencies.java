/*
 * Gives read access to an observed count table and a file reader that fills a
 * SimpleCountFrequencies from one count,frequency pair per line.
 */
package humi;

import blang.inits.DesignatedConstructor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;

/**
 * The observed data: for each count k >= 1 that an item showed, how many items showed it.
 */
public interface CountFrequencies {
  Set<Integer> counts();
  
  /**
   * How many items showed count; 0 when none did.
   */
  int frequency(final int count);
  
  /**
   * Reads a text file with one count,frequency pair a line; the command-line runner calls it.
   */
  @DesignatedConstructor
  public static CountFrequencies fromFile(final String path) throws IOException {
    final SimpleCountFrequencies result = new SimpleCountFrequencies();
    for (final String line : Files.readAllLines(Paths.get(path))) {
      // Lines holding only whitespace are skipped.
      if (!line.isBlank()) {
        // Fields after the second are ignored. A line without a comma throws
        // ArrayIndexOutOfBoundsException, and non-integer fields throw NumberFormatException. For
        // a repeated count, the later line wins, so "30,4" then "30,1" leaves 1.
        final String[] fields = line.split(",");
        result.setFrequency(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()));
      }
    }
    return result;
  }
}
