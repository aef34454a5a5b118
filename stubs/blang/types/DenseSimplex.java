// Stand-in for the blang library, which no registry reached here serves.
package blang.types;

/** Mixture weights. */
public class DenseSimplex {
  private final double[] weights;

  public DenseSimplex(final double[] weights) {
    this.weights = weights;
  }

  public double get(final int index) {
    return weights[index];
  }
}
