// Stand-in for the blang library, which no registry reached here serves.
package blang.types.internals;

import blang.core.RealVar;

/** A writable real; in a model it marks a latent variable, which the runner sets. */
public class RealScalar implements RealVar {
  private double value;

  public RealScalar(final double value) {
    this.value = value;
  }

  public void set(final double value) {
    this.value = value;
  }

  @Override
  public double doubleValue() {
    return value;
  }
}
