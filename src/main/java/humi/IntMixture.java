/*
 * Builds a mixture IntDistribution as a lambda over the given weights and components. It computes
 * nothing up front: each logDensity call evaluates every component at the point and combines them.
 */
package humi;

import blang.core.IntDistribution;
import blang.types.DenseSimplex;

import java.util.List;

public class IntMixture {
  
  /**
   * The mixture with weight probabilities.get(i) on components.get(i), summed in log space so
   * that it does not underflow.
   */
  public static IntDistribution distribution(final DenseSimplex probabilities, final List<IntDistribution> components) {
    return point -> {
      final double[] terms = new double[components.size()];
      double max = Double.NEGATIVE_INFINITY;
      for (int i = 0; i < terms.length; i++) {
        // A zero weight gives a term of negative infinity, which drops out after exponentiation.
        // The weights are read only at indices below components.size().
        terms[i] = Math.log(probabilities.get(i)) + components.get(i).logDensity(point);
        max = Math.max(max, terms[i]);
      }
      // If every term is negative infinity, term - max would be NaN, so this returns density zero
      // directly.
      if (max == Double.NEGATIVE_INFINITY) {
        return max;
      }
      double sum = 0.0;
      for (final double term : terms) {
        // Subtracting max makes the largest exponent 0, which avoids underflow. For terms log 0.2
        // and negative infinity, the sum is 1, and the result is log 0.2.
        sum += Math.exp(term - max);
      }
      return max + Math.log(sum);
    };
  }
}
