// Stand-in for the blang library, which no registry reached here serves.
package blang.distributions;

import blang.core.LogScaleFactor;
import blang.core.RealVar;
import java.util.function.Supplier;

/** Exponential prior with the given rate; the rate is read at each call. */
public class Exponential implements LogScaleFactor {
  private final RealVar realization;
  private final Supplier<RealVar> rate;

  public Exponential(final RealVar realization, final Supplier<RealVar> rate) {
    this.realization = realization;
    this.rate = rate;
  }

  @Override
  public double logDensity() {
    final double x = realization.doubleValue();
    final double r = rate.get().doubleValue();
    return x < 0.0 ? Double.NEGATIVE_INFINITY : Math.log(r) - r * x;
  }
}
