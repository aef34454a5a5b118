// Stand-in for the blang library, which no registry reached here serves.
package blang.types;

import blang.types.internals.RealScalar;

public class StaticUtils {
  /** Thrown for a parameter outside its range; the runner reads it as density zero. */
  public static class InvalidParameter extends RuntimeException {
  }

  /** A new latent real at 1.0, inside every support used here, so sampling starts at a finite density. */
  public static RealScalar latentReal() {
    return new RealScalar(1.0);
  }

  public static DenseSimplex fixedSimplex(final double... weights) {
    return new DenseSimplex(weights);
  }

  public static void invalidParameter() {
    throw new InvalidParameter();
  }
}
